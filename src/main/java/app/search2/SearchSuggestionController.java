/*
 * Offers word suggestions as one unsorted section. createLoader adds a WordListQuery for the
 * trimmed typed text, and a chosen row opens the search URI of its word. SortOrder.NONE is both
 * the starting order given to the base class and the only order offered.
 */
package app.search2;

import android.net.Uri;
import android.text.TextUtils;

import app.model2.Item;
import app.ordering.SortOrder;
import app.provider.WordCountEntity;
import app.provider.WordListQuery;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;
import sections.SortedSectionBuilder;

/**
 * Word suggestions for the full-text search: the WORDLIST words starting with the typed text;
 * nothing while no text is typed. Each keystroke reloads from the database.
 */
final class SearchSuggestionController extends BaseSearch {

    public SearchSuggestionController(Uri uri, NavigationHost host) {
        super(uri, host, SortOrder.NONE);
    }

    @Override
    protected boolean supportsAlphaFilter() {
        return true;
    }

    @Override
    public SortOrder[] getSortOrders() {
        return new SortOrder[]{SortOrder.NONE};
    }

    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder sortOrder, String text) throws Exception {
        SortedSectionBuilder builder = new SortedSectionBuilder(false);
        // The second check drops whitespace-only input: "  " trims to "", so the builder is
        // returned with no section and the list stays empty.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            // Trimmed so that " pu" and "pu" run the same query.
            builder.addSection(new WordListQuery(text.trim()), SortOrder.NONE, false);
        }
        return builder;
    }

    @Override
    public Class getItemClass() {
        return WordCountEntity.class;
    }

    @Override
    public Uri getRowUri(Item item) {
        // Any other item type yields null.
        if (item instanceof WordCountEntity) {
            return UriUtils.searchUri(((WordCountEntity) item).getWord());
        }
        return null;
    }
}
