/*
 * Base for favourite lists whose order can be set by hand. createLoader picks the builder and the
 * section limit from the sort order. onRefresh sends the adapter's current row order to
 * ExhibitorSync, and getSortOrders offers only the favourite sort that ExhibitorSync holds for the
 * item class. writeState leaves the sort mode out of saved state, and prepareMenu adds a settings
 * action that getItemUri maps to the favourites settings page.
 */
package app.search2;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ExhibitorSync;
import app.model2.FlaggedItem;
import app.model2.ItemRepository;
import app.ordering.SortOrder;
import d6.AlternateFactory;
import sections.SectionBuilderBase;
import sections.SectionLabeler;
import sections.SectionListener;
import sections.SortedSectionBuilder;
import app.util.UriUtils;
import app.adapter.BaseRowAdapter;

public abstract class FavoriteListScreen extends AbstractResultList {

    public FavoriteListScreen(Uri uri, NavigationHost host) {
        super(uri, host);
    }

    public FavoriteListScreen(Uri uri, NavigationHost host, SortOrder sortOrder) {
        super(uri, host, sortOrder);
    }

    protected SectionBuilderBase createLoader(ItemRepository repository,
                                              SortOrder sortOrder, Integer sectionLimit,
                                              SectionListener listener, SectionLabeler labeler)
            throws Exception {
        SortedSectionBuilder builder;
        // MANUAL order builds with an AlternateFactory, and every other order uses the plain
        // builder.
        if (sortOrder == app.ordering.SortOrder.MANUAL) {
            builder = new SortedSectionBuilder(false, new AlternateFactory());
        } else {
            builder = new SortedSectionBuilder(false);
        }

        // Under MANUAL order the limit becomes UNSET_LIMIT, so sectionLimit only applies to the
        // other orders.
        builder.addSectionWithLimit(repository, sortOrder,
                sortOrder == app.ordering.SortOrder.MANUAL
                ? SectionBuilderBase.UNSET_LIMIT : sectionLimit,
                listener, labeler);
        return builder;
    }

    @Override public void onRefresh() {
        ArrayList<FlaggedItem> items = new ArrayList<FlaggedItem>();
        BaseRowAdapter adapter = getSearchFilter();
        // Every row is cast to FlaggedItem in adapter position order, and a row of any other type
        // throws ClassCastException.
        for (int f = 0; f < adapter.getCount(); f++) {
            items.add((FlaggedItem) adapter.getItem(f));
        }
        ExhibitorSync.getInstance().reorderItems(items);
    }

    @Override public boolean matchesQuery(String hash) {
        // Only the exact hash "fav_sort_changed" matches, and calling equals on the literal makes
        // a null hash simply not match.
        return "fav_sort_changed".equals(hash);
    }

    @Override protected void writeState(JSONObject res) throws JSONException {
        super.writeState(res);
        // The key is removed after the superclass has written its state, so the sort mode is never
        // restored for this screen.
        res.remove("sortMode");
    }

    @Override public Uri getItemUri(int menuID) {
        if (menuID == R.id.custom_menu_show_settings) {
            return UriUtils.settingsPageUri("fav");
        }
        // Any other menu id gives null.
        return null;
    }

    @Override public SortOrder[] getSortOrders() {
        return new SortOrder[]{ExhibitorSync.getInstance().getFavoriteSort(getItemClass())};
    }

    @Override public void prepareMenu(Menu menu) {
        // The early return keeps repeated calls from adding a second settings item.
        if (menu.findItem(R.id.custom_menu_show_settings) != null) {
            return;
        }
        MenuItem item = menu.add(0, R.id.custom_menu_show_settings, 0,
                R.string.settings_text);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.navbar_settings);
        item.setVisible(true);
    }
}
