/*
 * Sorts company search results into three sections and supplies their labels: selected companies
 * first, then expanded ones, then the rest, each section ordered by name through TitleComparator.
 * The labeler methods share needsSectionHeaders, which inspects only the first and last items of
 * the list passed in, so that list should already be in this order. When it says no headers are
 * needed, every title, key and description is the empty string.
 */
package app.ordering;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.exhibitor.Company;
import app.model2.Item;
import app.settings.AppSettings;
import java.util.List;
import sections.SectionLabeler;

/**
 * Specialized sort-tool for search-results, split's up into Sections for top search results, AdWords results and further search results
 *
 *
 */
@SuppressWarnings("rawtypes")
public final class SearchResultComparator extends TitleComparator implements SectionLabeler {

    /**
     * Headers appear when the first item is expanded or selected and the last one is not both. For
     * example, a list running from a selected company to a plain one gets headers, while one made
     * only of plain companies does not. An empty list throws on get(0).
     */
    private boolean needsSectionHeaders(List<Item> companyItems) {
        Company firstCompany = (Company) companyItems.get(0);
        Company lastCompany = (Company) companyItems.get(companyItems.size() - 1);
        return ((firstCompany.isExpanded() || firstCompany.isSelected())
                && (!lastCompany.isExpanded() || !lastCompany.isSelected()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getSectionTitle(List companyItems, Item item) {
        if (needsSectionHeaders(companyItems)) {
            final Company i = (Company) item;
            // Expanded is tested before selected, so a company that is both is labelled as a top
            // result.
            if (i.isExpanded()) {
                return SymeVexCFApp.getInstance().getString(R.string.top_search_results_text);
            } else if (i.isSelected()) {
                return SymeVexCFApp.getInstance().getString(R.string.adwords_results_text);
            } else {
                return SymeVexCFApp.getInstance().getString(R.string.further_search_results_text);
            }
        } else {
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getKey(List companyItems, Item item) {
        // Keys use the short texts, and getDescription below returns the same short texts.
        if (needsSectionHeaders(companyItems)) {
            final Company i = (Company) item;
            if (i.isExpanded()) {
                return SymeVexCFApp.getInstance().getString(R.string.top_search_results_short_text);
            } else if (i.isSelected()) {
                return SymeVexCFApp.getInstance().getString(R.string.adwords_results_short_text);
            } else {
                return SymeVexCFApp.getInstance().getString(R.string.further_search_results_short_text);
            }
        } else {
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getDescription(List companyItems, Item item) {
        if (needsSectionHeaders(companyItems)) {
            final Company i = (Company) item;
            if (i.isExpanded()) {
                return SymeVexCFApp.getInstance().getString(R.string.top_search_results_short_text);
            } else if (i.isSelected()) {
                return SymeVexCFApp.getInstance().getString(R.string.adwords_results_short_text);
            } else {
                return SymeVexCFApp.getInstance().getString(R.string.further_search_results_short_text);
            }
        } else {
            return "";
        }
    }

    @Override
    public int compare(Item lhs, Item rhs) {

        if (lhs instanceof Company && rhs instanceof Company) {
            Company lhsCompany = (Company) lhs;
            Company rhsCompany = (Company) rhs;
            // Items are grouped by section: selected items first, then expanded ones, then the
            // rest. Within a section items are ordered by name.
            int rankDiff = sectionRank(lhsCompany) - sectionRank(rhsCompany);
            // A rank difference decides across sections: selected (0) precedes expanded (1), which
            // precedes plain (2).
            if (rankDiff != 0) {
                return rankDiff;
            }
        }
        // Equal ranks, or any pair that is not two companies, are ordered by name.
        return super.compare(lhs, rhs);
    }

    public SearchResultComparator() {
        super(AppSettings.defaultSortOrder == SortOrder.S_ORDER_NUMERICS_FIRST);
    }

    private static int sectionRank(Company company) {
        // Expanded takes precedence over selected, as in getSectionTitle, getKey and getDescription.
        if (company.isExpanded()) {
            return 1;
        }
        if (company.isSelected()) {
            return 0;
        }
        return 2;
    }

}
