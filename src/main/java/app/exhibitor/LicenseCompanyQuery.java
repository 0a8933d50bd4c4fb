/*
 * Selects the companies linked to one license through LIZENZEN_FIRMEN_THEMEN_REL, sorted by
 * FIRMEN.S_ORDER. buildCompanyIdsQuery builds the FROM/WHERE/ORDER part once per call, and it
 * serves both the count in toQuery and the column list in buildListQuery. Unlike
 * CompanyFilterQuery, it has no PARENT_ID restriction.
 */
package app.exhibitor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;
import app.model2.QueryProvider;

public final class LicenseCompanyQuery extends FirmListQuery implements QueryProvider {

    /**
     * Bound as a parameter in the subquery, never spliced into the SQL text.
     */
    final String licenseId;

    public LicenseCompanyQuery(final String licenseId) {
        this.licenseId = licenseId;
    }

    private SqlStatement buildCompanyIdsQuery() {
        // The license subquery is written between the "(" appended here and the ")" appended after
        // it.
        SqlBuilder subqueryBuilder = new SqlBuilder("from")
                .appendToken("FIRMEN")
                .appendToken("where").appendToken(CursorHelper.qualifyColumn("FIRMEN", "ID"))
                .appendToken("in")
                .appendRaw("(");
        appendLicenseSubquery(subqueryBuilder)
                .appendRaw(")")
                .appendToken("order by").appendToken(CursorHelper.qualifyColumn("FIRMEN", "S_ORDER"));
        return subqueryBuilder.build();
    }

    @Override
    public SqlStatement toQuery() {
        // The count query reuses the same clause, order by included.
        return new SqlBuilder("select")
                .count()
                .appendStatement(
                        buildCompanyIdsQuery()
                ).build();
    }

    @Override
    protected SqlStatement buildListQuery(final LoadMode mode) {
        return new SqlBuilder("select")
                .appendToken(columnsFor(mode))
                .appendStatement(
                        buildCompanyIdsQuery()
                ).build();
    }

    /**
     * Returns the same builder it was given, so the caller can chain the closing parenthesis onto
     * it.
     */
    protected SqlBuilder appendLicenseSubquery(final SqlBuilder b) {
        return b
                .appendRaw("select").appendToken(CursorHelper.qualifyColumn("LIZENZEN_FIRMEN_THEMEN_REL", "FIRMA_ID"))
                .appendToken("from").appendToken("LIZENZEN_FIRMEN_THEMEN_REL")
                .appendToken("where").appendToken(CursorHelper.qualifyColumn("LIZENZEN_FIRMEN_THEMEN_REL", "LIZENZ_ID"))
                .appendToken("=").param(licenseId);
    }

}
