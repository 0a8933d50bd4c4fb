package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.api.DownloadsDatabase;
import app.api.RouteMapManager;
import app.data.MapQuery;
import app.data.Stand;
import app.database2.AppDatabase;
import app.favourites.FavouritesDb;
import app.model2.LoadMode;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import map.model.MapArea;

/**
 * M1 / M2 on the sample content: a stand link opens the hall plan in the shell with the hall's
 * tiles and the stand marked, levels switch, and a route between two stands is drawn and stepped.
 */
@RunWith(RobolectricTestRunner.class)
public class HallPlanScreenTest {

    @Before
    public void installSampleContent() throws Exception {
        for (String name : new String[]{"config.plist", "urlconfig.plist", "en/uicustom.plist"}) {
            boolean localized = name.startsWith("en/");
            File target = StorageManager.INSTANCE.getFile(name.replace("en/", ""), true, localized);
            Files.copy(Paths.get("src/main/content/data", name), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SymeVexCFApp.getInstance().loadConfigs();
        AppDatabase.INSTANCE.close();
        File db = StorageManager.INSTANCE.getConfigFile();
        db.getParentFile().mkdirs();
        db.delete();
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        StringBuilder sql = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/content/data/en/eyec.sql"))) {
            if (line.trim().startsWith("--")) continue;
            sql.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                sqlite.execSQL(sql.toString());
                sql.setLength(0);
            }
        }
        sqlite.close();
        FavouritesDb.attachFavouriteDb();
        DownloadsDatabase.getInstance().reopenDatabase();
        for (File tile : new File("src/main/content/pics/MapTiles").listFiles()) {
            File target = StorageManager.INSTANCE.getMapTileFile(tile.getName());
            target.getParentFile().mkdirs();
            Files.copy(tile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Field instance = RouteMapManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void closeDb() {
        AppDatabase.INSTANCE.close();
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static HallPlanFragment plan(EgcfFragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HallPlanFragment && f.getView() != null) {
                return (HallPlanFragment) f;
            }
        }
        return null;
    }

    @Test
    public void standLinkShowsThePlanMarksTheStandAndRoutes() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("egcf://hall?stand_id=SA102"));
        EgcfFragmentActivity activity = Robolectric.buildActivity(EgcfFragmentActivity.class, intent).setup().get();
        boolean shown = waitFor(() -> plan(activity) != null && ((TouchImageView) plan(activity).getView()
                .findViewById(R.id.hall_plan_map)).getTileBitmapDrawable() != null);
        assertTrue(activity.getSupportFragmentManager().getFragments() + " " + (plan(activity) == null ? ""
                : plan(activity).getView().findViewById(R.id.hall_plan_empty).getVisibility()), shown);
        HallPlanFragment plan = plan(activity);
        TouchImageView map = plan.getView().findViewById(R.id.hall_plan_map);

        // Hall A ground floor (map 1, 1024 x 768 px) with stand A 102 marked and labelled
        assertEquals("1", map.getCurrentMapId());
        assertEquals(1024, map.getTileBitmapDrawable().getIntrinsicWidth());
        List<MapArea> marked = map.getMarkedAreasFor("1");
        assertEquals("E_A102", marked.get(0).getId());
        assertTrue(marked.get(0).getLabel(), marked.get(0).getLabel().contains("102"));
        assertEquals(View.VISIBLE, plan.getView().findViewById(R.id.hall_plan_levels).getVisibility());

        // route from A 101 to the marked stand: drawn, then stepped forward
        RouteMapManager rmm = RouteMapManager.getInstance();
        rmm.navigateTo("SA101");
        rmm.startNavigation();
        View panel = plan.getView().findViewById(R.id.hall_plan_route_panel);
        assertTrue(waitFor(() -> panel.getVisibility() == View.VISIBLE));
        assertNotNull(map.getEdgeNavigationPath());
        TextView step = plan.getView().findViewById(R.id.hall_plan_route_text);
        String first = step.getText().toString();
        plan.getView().findViewById(R.id.hall_plan_route_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(first, step.getText().toString());

        // the upper floor from the level list
        plan.onHallSelected((Stand) new MapQuery().loadItem(LoadMode.LIST, "2"));
        assertTrue(waitFor(() -> "2".equals(map.getCurrentMapId())));
    }
}
