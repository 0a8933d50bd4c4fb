package app.ui2;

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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.api.ExhibitorSync;
import app.api.RouteMapManager;
import app.data.MapQuery;
import app.data.Stand;
import app.dialog2.LocationSelectionDialog;
import app.dialog2.NavigationSelectionDialog;
import app.exhibitor.Company;
import app.model2.LoadMode;
import app.roundtrip.RouteNode;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import map.model.MapArea;

/**
 * The hall plan jobs on the sample content, from the app's start: a stand link opens the plan with
 * the stand marked; the navigation dialog's route per strategy, stepped; the round trip over
 * favourite exhibitors; a nearest-toilet link routes from the start chosen in the location dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class HallPlanScreenTest {
    private AppRun run;

    /** RouteMapManager is a singleton: a start or route of an earlier test must not carry over. */
    @Before
    public void forgetRoutes() {
        ReflectionHelpers.setStaticField(RouteMapManager.class, "instance", null);
    }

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

        // zoomed in with the plan's left edge at the view's left edge, the plan scrolls right only
        android.graphics.Matrix zoomed = new android.graphics.Matrix();
        zoomed.setScale(4, 4);
        map.setImageMatrix(zoomed);
        assertFalse(map.canScrollHorizontally(-1));
        assertTrue(map.canScrollHorizontally(1));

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
    public void nearestToiletLinkAsksForTheStartAndDrawsTheRouteToTheNearestToilet() throws Exception {
        run = AppRun.launch("egcf://hall?id=1&toiletType=16");
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
        assertTrue(AppRun.waitFor(() -> plan(shell) instanceof ShowCfinderFragment
                && map(shell).getTileBitmapDrawable() != null, 30_000));
        // without a known position the start is asked for
        LocationSelectionDialog asked = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LocationSelectionDialog && d.isShowing()) {
                asked = (LocationSelectionDialog) d;
            }
        }
        assertNotNull(ShadowDialog.getShownDialogs().toString(), asked);

        // OK on the wheels' first booth (hall A, 101): it is the start, and the route to the nearest
        // toilet (hall A ground floor) is drawn on the plan
        asked.getButton(Dialog.BUTTON_POSITIVE).performClick();
        RouteMapManager rmm = RouteMapManager.getInstance();
        assertNotNull(rmm.getCurrentPoint());
        assertEquals("SA101", rmm.getCurrentPoint().getPlace().getId());
        assertTrue(AppRun.waitFor(() -> map(shell).getEdgeNavigationPath() != null, 10_000));
        List<RouteNode> route = rmm.getRouteOrEmpty();
        assertEquals("E_WC_A0", route.get(route.size() - 1).getSegment().getElementId());
        assertFalse(asked.isShowing());
    }

    private static Button button(View v, String text) {
        if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button found = button(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void roundTripFromTheFavouriteExhibitorsIsShownOnThePlan() throws Exception {
        run = AppRun.launch(null);
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
        // favourite exhibitors at A 101 (ground floor), A 201 (upper floor) and B 102
        ExhibitorSync.getInstance().setStateAndNotify("F1", Company.class, "Acme Cranes GmbH");
        ExhibitorSync.getInstance().setStateAndNotify("F3", Company.class, "Contoso Robotics Ltd");
        ExhibitorSync.getInstance().setStateAndNotify("F5", Company.class, "Evergreen Energy BV");
        shell.openUri(Uri.parse("egcf://switchtab?controllerType=HTML_FAVORITES"));
        shell.openUri(Uri.parse("egcf://favorites?type=companies&title=Exhibitors"));
        String calculate = shell.getString(R.string.round_trip_calculate);
        assertTrue(AppRun.texts(shell).toString(), AppRun.waitFor(() -> AppRun.texts(shell).contains("Acme Cranes GmbH")
                && button(shell.getWindow().getDecorView(), calculate) != null, 20_000));
        button(shell.getWindow().getDecorView(), calculate).performClick();

        // the start picker lists the entrances; the round trip starts at the main gate
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> entrances = java.util.Arrays.asList(shadowOf(picker).getItems());
        assertTrue(entrances.toString(), entrances.contains("Main gate"));
        shadowOf(picker).clickOnItem(entrances.indexOf("Main gate"));

        // the calculation dialog runs, then the plan shows the tour from the gate and back
        assertTrue(AppRun.waitFor(() -> map(shell) != null && map(shell).getEdgeNavigationPath() != null, 30_000));
        List<RouteNode> tour = RouteMapManager.getInstance().getRouteOrEmpty();
        assertEquals("N_GATE", tour.get(0).getId());
        assertEquals("N_GATE", tour.get(tour.size() - 1).getId());
        List<String> stops = new java.util.ArrayList<>();
        for (map.model.Hotspot spot : map(shell).getHotspots()) {
            stops.add(spot.getLabel());
        }
        assertTrue(stops.toString(), stops.containsAll(java.util.Arrays.asList("Acme Cranes GmbH",
                "Contoso Robotics Ltd", "Evergreen Energy BV")));
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The navigation dialog's "exhibitors" page of the start (location) pager, once its list is filled. */
    private static ListView startExhibitors(NavigationSelectionDialog dialog) {
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (f instanceof NavigationListFragment && f.getView() != null && ((NavigationListFragment) f).uri
                    .getBooleanQueryParameter("navDialogCompanies", false)) {
                ListView list = listIn(f.getView());
                for (Object v = f.getView().getParent(); v instanceof View; v = ((View) v).getParent()) {
                    if (((View) v).getId() == R.id.location_view && list != null
                            && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                        return list;
                    }
                }
            }
        }
        return null;
    }

    /** Opens the navigation dialog, picks the start exhibitor and starts the route. */
    private static void requestRoute(HallPlanFragment plan, String exhibitorId, boolean barrierFree) {
        plan.getView().findViewById(R.id.hall_plan_navigate).performClick();
        NavigationSelectionDialog[] dialog = new NavigationSelectionDialog[1];
        assertTrue(AppRun.waitFor(() -> {
            Fragment f = plan.getChildFragmentManager().findFragmentByTag("navigation");
            dialog[0] = f instanceof NavigationSelectionDialog ? (NavigationSelectionDialog) f : null;
            return dialog[0] != null && startExhibitors(dialog[0]) != null;
        }, 20_000));
        ListView exhibitors = startExhibitors(dialog[0]);
        int row = -1;
        for (int i = 0; i < exhibitors.getAdapter().getCount(); i++) {
            Object item = exhibitors.getAdapter().getItem(i);
            if (item instanceof Company && exhibitorId.equals(((Company) item).getId())) {
                row = i;
            }
        }
        assertTrue(exhibitorId, row >= 0);
        exhibitors.performItemClick(null, row, row);
        View view = dialog[0].getView();
        ((android.widget.Switch) view.findViewById(R.id.barrier_free_switch)).setChecked(barrierFree);
        view.findViewById(R.id.button_start_navigation).performClick();
    }

    private static boolean passes(List<RouteNode> route, String elementId) {
        for (RouteNode node : route) {
            if (elementId.equals(node.getSegment().getElementId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void routeFromTheNavigationDialogTakesStairsOrLiftAndSteps() throws Exception {
        run = AppRun.launch("egcf://hall?stand_id=SA201");
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
        assertTrue(AppRun.waitFor(() -> map(shell) != null && map(shell).getTileBitmapDrawable() != null, 30_000));
        HallPlanFragment plan = plan(shell);
        RouteMapManager rmm = RouteMapManager.getInstance();

        // from Acme Cranes at A 101 (ground floor) to A 201 (upper floor): the standard route takes
        // the stairs, as the lift saves less than 150 m
        requestRoute(plan, "F1", false);
        assertTrue(AppRun.waitFor(() -> rmm.hasRoute() && map(shell).getEdgeNavigationPath() != null, 20_000));
        List<RouteNode> standard = rmm.getRouteOrEmpty();
        assertTrue(passes(standard, "E_STAIRS_A0") && !passes(standard, "E_LIFT_A0"));
        assertEquals("SA201", rmm.getDestination().getPlace().getId());

        // stepped forward and back along the route; the panel tells the step
        View panel = plan.getView().findViewById(R.id.hall_plan_route_panel);
        TextView step = plan.getView().findViewById(R.id.hall_plan_route_text);
        assertEquals(View.VISIBLE, panel.getVisibility());
        String first = step.getText().toString();
        // the start node and the next both count as step 1 (the entry), so two steps change the text
        plan.getView().findViewById(R.id.hall_plan_route_next).performClick();
        plan.getView().findViewById(R.id.hall_plan_route_next).performClick();
        int index = rmm.getCurrentPoint().getIndex();
        assertTrue(String.valueOf(index), index >= 2);
        assertTrue(first + " / " + step.getText(), !first.equals(step.getText().toString()));
        plan.getView().findViewById(R.id.hall_plan_route_back).performClick();
        assertTrue(rmm.getCurrentPoint().getIndex() < index);

        // barrier-free, the same trip takes the lift
        requestRoute(plan, "F1", true);
        assertTrue(AppRun.waitFor(() -> passes(rmm.getRouteOrEmpty(), "E_LIFT_A0"), 20_000));
        assertFalse(passes(rmm.getRouteOrEmpty(), "E_STAIRS_A0"));
    }
}
