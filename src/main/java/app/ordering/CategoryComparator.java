/*
 * Orders companies by country, breaking ties by name through a TitleComparator whose
 * numerics-first flag follows AppSettings.defaultSortOrder.
 */
package app.ordering;

import app.exhibitor.Company;
import app.model2.Item;
import app.settings.AppSettings;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class CategoryComparator implements Comparator<Item> {

    private TitleComparator fallbackComparator = new TitleComparator(AppSettings.defaultSortOrder
            == SortOrder.S_ORDER_NUMERICS_FIRST);
    private Collator collator = Collator.getInstance(Locale.getDefault());

    public CategoryComparator() {
        // Primary strength makes the country collation ignore case and accents.
        collator.setStrength(Collator.PRIMARY);
    }

    @Override
    public int compare(Item lhs, Item rhs) {
        // compare by country, then by name
        final Company lhsCompany = (Company) lhs;
        final Company rhsCompany = (Company) rhs;

        // Exactly equal countries fall through to the name order; any other pair is ranked by the
        // collator alone.
        if (lhsCompany.getCountry().equals(rhsCompany.getCountry())) {
            return fallbackComparator.compare(lhs, rhs);
        } else {
            return collator.compare(lhsCompany.getCountry(), rhsCompany.getCountry());
        }

    }

}
