/*
 * Favourites list for an entity class and repository chosen by the caller. The sort is read from
 * ExhibitorSync both when the list is built and on every load, so a changed favourite sort takes
 * effect on the next load.
 */
package app.search2;

import android.net.Uri;

import app.api.ExhibitorSync;
import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.SortOrder;
import app.ordering.TimeSectionLabeler;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;

/**
 * The favourites of one entity class that have no list screen of their own (companies, brands,
 * jobs, licences, vehicles, bookmarks, downloads, books), in the stored favourite sort.
 */
final class FavouriteItemsList extends FavoriteListScreen {

    private final Class itemClass;
    private final ItemRepository repository;

    FavouriteItemsList(Uri uri, NavigationHost host, Class itemClass, ItemRepository repository) {
        super(uri, host, ExhibitorSync.getInstance().getFavoriteSort(itemClass));
        this.itemClass = itemClass;
        this.repository = repository;
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder order, String text) throws Exception {
        // The order argument is ignored in favour of the stored sort. Only CUSTOM gets time
        // section headers; every other sort gets none.
        SortOrder sort = ExhibitorSync.getInstance().getFavoriteSort(itemClass);
        return createLoader(repository, sort, SectionBuilderBase.DEFAULT_LIMIT, null,
                sort == SortOrder.CUSTOM ? new TimeSectionLabeler(false) : null);
    }

    @Override
    public Uri getRowUri(Item item) {
        // The generic UriUtils.uriForItem is used because itemClass varies, so no single
        // type-specific URI would fit every row.
        return UriUtils.uriForItem(item);
    }

    @Override
    public Class getItemClass() {
        return itemClass;
    }
}
