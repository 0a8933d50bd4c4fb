/*
 * Stand list whose company rows start map routing instead of opening a detail page. For a company
 * with a stand, the first stand becomes the selected route point, the route map is flagged to
 * restart and the bookmark URI of the map's root node is returned. With no stand, a long toast is
 * shown and null is returned.
 */
package app.search2;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.ArrayList;

import app.api.RouteMapManager;
import app.data.StandFilterQuery;
import app.data.Stand2;
import app.exhibitor.Company;
import app.model2.BaseItem;
import app.model2.Item;
import app.model2.LoadMode;
import app.util.UriUtils;

public class RouteToStandScreen extends StandListScreen {

    public RouteToStandScreen(Uri uri, NavigationHost host) {
        super(uri, host);
    }

    @Override public Uri getRowUri(Item item) {
        if (item instanceof Company) {
            Company c = (Company) item;
            // The company's stands are loaded when the row is resolved, and only the first one is
            // used.
            ArrayList<Item> stands = new StandFilterQuery(c).loadItems(LoadMode.LIST);
            if (stands.size() > 0) {
                BaseItem s = (Stand2) stands.get(0);
                RouteMapManager.getInstance().setNeedsRestart();
                RouteMapManager.getInstance().selectPoint(s.getId(), c);
                return UriUtils.bookmarkUri(RouteMapManager
						.getInstance().getRootNode().getId(),
						RouteMapManager.getInstance().getRootNode().getTitle());
            }
            // The application context is used for the toast, because this method has no view
            // context.
            Context context = SymeVexCFApp.getInstance().getApplicationContext();
            Toast.makeText(context, context.getResources().getString(R.string.route_no_stand),
                    Toast.LENGTH_LONG).show();
        }
        return null;
    }

}
