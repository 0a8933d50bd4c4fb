/*
 * Merges two company queries into one list: a company from the theme query is kept only when its
 * parent id equals the key of some item from the filter query. The theme query runs only if the
 * filter query returned items. toQuery answers with the size of that result as a constant SQL
 * value.
 */
package app.exhibitor;

import java.util.ArrayList;
import java.util.HashSet;

import app.database.SqlStatement;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.QueryProvider;
import app.model2.RepositoryBase;

public class IntersectingFirmLoader extends RepositoryBase implements QueryProvider {
    final CompanyFilterQuery firstSource;
    final ThemeCompanyQuery secondSource;

    public IntersectingFirmLoader(CompanyFilterQuery filterQuery, ThemeCompanyQuery themeQuery) {
        this.firstSource = filterQuery;
        this.secondSource = themeQuery;
    }

    @Override
    public ArrayList<Item> loadItems(LoadMode mode) {
        ArrayList<Item> result = new ArrayList<>();

        // If either source is null or empty, the result is an empty list, and an empty first
        // source skips the second load entirely.
        ArrayList<Item> sourceA = firstSource.loadItems(mode);
        if ((sourceA != null) && (!sourceA.isEmpty())) {
            ArrayList<Item> sourceB = secondSource.loadItems(mode);
            if ((sourceB != null) && (!sourceB.isEmpty())) {
                HashSet<String> keysA = new HashSet<>();
                for (Item item : sourceA) {
                    keysA.add(item.getKey());
                }

                for (Item item : sourceB) {
                    // Kept items preserve the second source's order. Every item there must be a
                    // Company, or the cast throws.
                    if (keysA.contains(((Company) item).getParentId())) {
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public SqlStatement toQuery() {
        // Performs the full load on every call; for example, 3 matches produce "SELECT 3 AS
        // count;".
        ArrayList<Item> items = loadItems(LoadMode.LIST);
        return new SqlStatement("SELECT " + items.size() + " AS count;", new String[0]);
    }

    @Override
    public Item loadItem(LoadMode mode, String key) {
        // Single-item lookup always returns null.
        return null;
    }

    @Override
    public Class getEntityClass() {
        return Company.class;
    }
}
