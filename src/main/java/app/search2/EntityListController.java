/*
 * Shows every enabled entity of one class, chosen at construction, as one sorted list.
 * createLoader builds a single section from RequestFactory.enabledLoaderFor and registers this
 * controller on it. When that section's items arrive, onSectionItemsReady pins each BaseItem among
 * them. Whether a labeler was supplied decides between a limited, labeled section and a plain
 * listener section. Rows return no URI.
 */
package app.search2;

import android.net.Uri;
import android.view.View;

import app.listitem.ItemTypeHandler;
import app.listitem.ItemViewHolder;
import app.lookup.RequestFactory;
import app.model2.BaseItem;
import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.SortOrder;
import app.search.FilterSet;
import sections.SectionLabeler;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

import java.util.List;

public class EntityListController extends BaseSearch implements SectionListener,
        ItemTypeHandler.OnItemBoundListener {
    /**
     * These are fixed at construction. entityClass is queried and reported by getItemClass,
     * multiple is passed to the SortedSectionBuilder, and labeler picks the section form in
     * createLoader.
     */
    private Class entityClass;
    private boolean multiple;
    private SectionLabeler labeler;

    public EntityListController(Uri uri, NavigationHost callback, Class entityClassImpl,
            boolean firstMatch, SortOrder sortUse, SectionLabeler labeler) {
        super(uri, callback, sortUse);

        entityClass = entityClassImpl;
        multiple = firstMatch;
        this.labeler = labeler;
    }

    @Override
    public void onSearchStart() {
    }

    @Override
    public void onItemsReady(List<Item> list) {
    }

    @Override
    public void onSectionItemsReady(ItemRepository itemRepository, List<Item> list) {
        // A null list is ignored, and items that are not BaseItem are left as they are.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Item item = list.get(i);
                if (item instanceof BaseItem) {
                    ((BaseItem)item).setPinned(true);
                }
            }
        }
    }

    @Override
    protected SortedSectionBuilder createLoader(FilterSet filter, SortOrder sortMode,
            String searchPhrase) throws Exception {
        SortedSectionBuilder loader = new SortedSectionBuilder(multiple);
        // With a labeler the section goes through addSectionWithLimit with a limit of 1.
        // ViewControllerFactory's navigation dialog passes its comparators here as the labeler.
        if (labeler != null) {
            loader.addSectionWithLimit(RequestFactory.enabledLoaderFor(entityClass),
                    sortMode, 1, this, labeler);
        } else {
            loader.addSectionWithListener(RequestFactory.enabledLoaderFor(entityClass),
                    sortMode, true, this);
        }
        return loader;
    }

    @Override
    public void onSectionsPrepared(List<SortSection> sortSections) {
    }

    @Override
    public Uri getRowUri(Item item) {
        return null;
    }

    @Override
    public void onItemBound(ItemViewHolder holder, View view, Item item) {
    }

    @Override
    public Class getItemClass() {
        return entityClass;
    }
}
