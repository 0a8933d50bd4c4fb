package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.data.MapQuery;
import app.data.Stand;
import app.dialog2.LocationSelectionDialog;
import app.model2.LoadMode;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import map.model.MapArea;

/** M1 on the sample content, from the app's start: a stand link opens the hall plan with the stand marked. */
@RunWith(RobolectricTestRunner.class)
public class HallPlanScreenTest {
    private AppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    private static HallPlanFragment plan(EgcfFragmentActivity shell) {
        for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (f instanceof HallPlanFragment && f.getView() != null && f.isResumed()) {
                return (HallPlanFragment) f;
            }
        }
        return null;
    }

    private static TouchImageView map(EgcfFragmentActivity shell) {
        HallPlanFragment plan = plan(shell);
        return plan == null ? null : plan.getView().findViewById(R.id.hall_plan_map);
    }

    @Test
    public void standLinkShowsThePlanMarksTheStandSwitchesLevelsAndOpensATappedStand() throws Exception {
        run = AppRun.launch("egcf://hall?stand_id=SA102");
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
        boolean shown = AppRun.waitFor(() -> map(shell) != null && map(shell).getTileBitmapDrawable() != null, 30_000);
        if (!shown) {
            AppRun.printLogs();
            for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
                System.out.println("=== " + f + " resumed=" + f.isResumed() + " view=" + (f.getView() == null ? null
                        : f.getView().getVisibility() + " " + f.getView().getWidth() + "x" + f.getView().getHeight()));
            }
        }
        assertTrue(shell.getSupportFragmentManager().getFragments().toString(), shown);
        HallPlanFragment plan = plan(shell);
        TouchImageView map = map(shell);

        // hall A ground floor (map 1, 1024 x 768 px) with stand A 102 marked and labelled
        assertEquals("1", map.getCurrentMapId());
        assertEquals(1024, map.getTileBitmapDrawable().getIntrinsicWidth());
        List<MapArea> marked = map.getMarkedAreasFor("1");
        assertEquals("E_A102", marked.get(0).getId());
        assertTrue(marked.get(0).getLabel(), marked.get(0).getLabel().contains("102"));
        assertEquals(View.VISIBLE, plan.getView().findViewById(R.id.hall_plan_levels).getVisibility());

        // the upper floor from the level list
        plan.onHallSelected((Stand) new MapQuery().loadItem(LoadMode.LIST, "2"));
        assertTrue(AppRun.waitFor(() -> "2".equals(map.getCurrentMapId()), 10_000));

        // a tap on stand A 102 opens its exhibitor
        plan.onHallSelected((Stand) new MapQuery().loadItem(LoadMode.LIST, "1"));
        assertTrue(AppRun.waitFor(() -> "1".equals(map.getCurrentMapId()), 10_000));
        plan.onAreaSelected(map.getMarkedAreasFor("1"));
        assertTrue(AppRun.texts(shell).toString(),
                AppRun.waitFor(() -> AppRun.texts(shell).contains("Borealis Logistics AG"), 10_000));
    }

    @Test
    public void nearestToiletLinkTargetsAToiletAndAsksForTheStart() throws Exception {
        run = AppRun.launch("egcf://hall?id=1&toiletType=16");
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
        assertTrue(AppRun.waitFor(() -> plan(shell) instanceof ShowCfinderFragment
                && map(shell).getTileBitmapDrawable() != null, 30_000));
        // the nearest toilet is the route target; without a known position the start is asked for
        app.api.RouteMapManager rmm = app.api.RouteMapManager.getInstance();
        assertNotNull(rmm.getDestination());
        boolean asked = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            asked |= d instanceof LocationSelectionDialog && d.isShowing();
        }
        assertTrue(ShadowDialog.getShownDialogs().toString(), asked);
    }
}
