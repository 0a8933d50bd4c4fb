package app.matchmaking;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class MatchmakingJobsTest {
    private AppRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    static List<Fragment> fragments(FragmentActivity a) {
        List<Fragment> out = new ArrayList<>();
        collect(a.getSupportFragmentManager().getFragments(), out);
        return out;
    }

    private static void collect(List<Fragment> list, List<Fragment> out) {
        for (Fragment f : list) {
            out.add(f);
            if (f.isAdded()) collect(f.getChildFragmentManager().getFragments(), out);
        }
    }

    @Test
    public void explore() throws Exception {
        run = AppRun.launch("egcf://matchmaking");
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull(shell);
        AppRun.waitFor(() -> false, 3000);
        for (Fragment f : fragments(shell)) {
            System.out.println("FRAG " + f);
            if (f.getView() != null) {
                WebView w = find(f.getView());
                if (w != null) System.out.println("  WEB " + shadowOf(w).getLastLoadedUrl());
            }
        }
        System.out.println("TEXTS " + AppRun.texts(shell));
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
        AppRun.printLogs();
    }

    static WebView find(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
