/*
 * Company list whose inputs come entirely from the opening URI: the id via FragmentRouter and
 * mainId from the query string, both handed to SubExhibitorQuery. Rows open space URIs by key.
 */
package app.search2;

import android.net.Uri;

import app.exhibitor.Company;
import app.exhibitor.SubExhibitorQuery;
import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.util.FragmentRouter;
import app.util.UriUtils;
import sections.SectionBuilderBase;
import sections.SortedSectionBuilder;

/**
 * The co-exhibitors of a main exhibitor ("mainId"), without the company the list was opened from
 * ("id").
 */
final class RelatedListController extends BaseSearch {

    private final String companyId;
    private final String mainId;

    public RelatedListController(Uri uri, NavigationHost host) {
        super(uri, host);
        this.companyId = FragmentRouter.getId(uri);
        // Without a mainId parameter this value is null and is passed on to the query unchanged.
        this.mainId = uri.getQueryParameter("mainId");
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder sortOrder, String keyword) throws Exception {
        return new SortedSectionBuilder(false).addSection(new SubExhibitorQuery(companyId, mainId), sortOrder, true);
    }

    @Override
    public Class getItemClass() {
        return Company.class;
    }

    @Override
    public Uri getRowUri(Item item) {
        // Companies are addressed by getKey, whereas the product lists use getId.
        if (item instanceof Company) {
            return UriUtils.spaceUri(item.getKey());
        }
        return null;
    }
}
