/*
 * Restricts the map-element query of MapElementQuery2 to rows whose TYPE equals the type reported
 * by the given PoiItem, read each time the filters are applied.
 */
package app.data;

import app.database.SqlBuilder;
import app.poi.PoiItem;

public class TypeFilterQuery extends MapElementQuery2 {

    final PoiItem typeProvider;

    public TypeFilterQuery(PoiItem typeProvider) {
        this.typeProvider = typeProvider;
    }

    @Override
    protected SqlBuilder applyFilters(SqlBuilder builder) {
        return builder.whereEquals("TYPE", Integer.toString(typeProvider.getType()));
    }
}
