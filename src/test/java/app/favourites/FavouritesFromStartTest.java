package app.favourites;

import static de.teldatix.android.eyeguidecf.AppRun.screen;
import static de.teldatix.android.eyeguidecf.AppRun.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.api.ExhibitorSync;
import app.details.ExhibitorDetailsFragment;
import app.exhibitor.Company;
import app.favourites2.FavouritesFragment;
import app.ui2.FavoritesWebFragment;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * Favourites from the app's start: a favourite marked on a detail screen, the favourites tab's
 * dashboard page, the favourites list of its type showing it, and unmarking it again.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesFromStartTest {
    private AppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    private EgcfFragmentActivity startOn(String uri) throws Exception {
        run = AppRun.launch(uri);
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
        return shell;
    }

    @Test
    public void markedExhibitorShowsOnTheDashboardAndInTheFavouritesList() throws Exception {
        EgcfFragmentActivity shell = startOn("egcf://companies?id=F1");
        View detail = screen(shell, ExhibitorDetailsFragment.class).getView();
        detail.findViewById(R.id.exhibitor_details_title).performClick();

        shell.openUri(Uri.parse("egcf://switchtab?controllerType=HTML_FAVORITES"));
        WebView web = views(screen(shell, FavoritesWebFragment.class).getView(), WebView.class, new ArrayList<>()).get(0);
        assertTrue(AppRun.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("favorites.html"),
                20_000));

        // the dashboard's exhibitor tile links to the favourites list of that type
        shell.openUri(Uri.parse("egcf://favorites?type=companies&title=Exhibitors"));
        screen(shell, FavouritesFragment.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(shell).contains("Acme Cranes GmbH"), 20_000));

        // unmarked again, it leaves the list
        shell.openUri(Uri.parse("egcf://companies?id=F1"));
        AppRun.waitFor(() -> false, 1000);
        screen(shell, ExhibitorDetailsFragment.class).getView().findViewById(R.id.exhibitor_details_title).performClick();
        assertEquals(0, ExhibitorSync.getInstance().getState("F1", Company.class) & 4);
    }
}
