/*
 * Builds SQL over the MARKEN table and maps each row to a Brand: the list query returns every
 * brand ordered by S_ORDER, and the detail query one brand whose ID matches a bound parameter. The
 * selected columns depend on the load mode, and readItem picks the matching Brand reader.
 */
package app.model.brand;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;

import app.model2.Item;
import app.model2.LoadMode;
import app.model2.CursorRepository;

public class BrandQuery extends CursorRepository
{
    /**
     * Holds exactly the columns readSummary reads; DETAIL_COLUMNS adds those readDetail reads, so
     * these lists must change together with Brand's readers.
     */
    public static final String LIST_COLUMNS
            = CursorHelper.qualifyColumn("MARKEN", "ID")
            + "," + CursorHelper.qualifyColumn("MARKEN", "LOGO")
            + "," + CursorHelper.qualifyColumn("MARKEN", "NAME")
            + "," + CursorHelper.qualifyColumn("MARKEN", "S_ORDER")
            + "," + CursorHelper.qualifyColumn("MARKEN", "FIRMA_ID")
            + "," + CursorHelper.qualifyColumn("MARKEN", "FIRMA")
            + "," + CursorHelper.qualifyColumn("MARKEN", "FLAGS");

    public static final String DETAIL_COLUMNS
            = LIST_COLUMNS
            + "," + CursorHelper.qualifyColumn("MARKEN", "ADRESSE")
            + "," + CursorHelper.qualifyColumn("MARKEN", "STADT")
            + "," + CursorHelper.qualifyColumn("MARKEN", "LAND")
            + "," + CursorHelper.qualifyColumn("MARKEN", "FAX")
            + "," + CursorHelper.qualifyColumn("MARKEN", "INFO")
            + "," + CursorHelper.qualifyColumn("MARKEN", "TELEFON")
            + "," + CursorHelper.qualifyColumn("MARKEN", "MOBILTELEFON")
            + "," + CursorHelper.qualifyColumn("MARKEN", "SPLASH_ID")
            + "," + CursorHelper.qualifyColumn("MARKEN", "WEB")
            + "," + CursorHelper.qualifyColumn("MARKEN", "EMAIL")
            + "," + CursorHelper.qualifyColumn("MARKEN", "PLZ");


    @Override
    protected Item readItem(LoadMode mode, Cursor cursor)
    {
        // Only DETAIL reads detail fields here, while columnsFor selects DETAIL_COLUMNS for every
        // mode but LIST; for LIST and DETAIL the two agree.
        return (mode == LoadMode.DETAIL) ?
            new Brand().readDetail(cursor) :
            new Brand().readSummary(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode)
    {
        SqlBuilder sql = new SqlBuilder("select")
                .appendToken(columnsFor(mode))
                .appendToken("from")
                .appendToken("MARKEN")
                .appendToken("order by")
                .appendToken(CursorHelper.qualifyColumn("MARKEN", "S_ORDER"));

        return sql.build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String itemId)
    {
        // The id is bound through param rather than spliced into the SQL text.
        SqlBuilder sql = new SqlBuilder("select")
                .appendToken(columnsFor(mode))
                .appendToken("from")
                .appendToken("MARKEN")
                .appendToken("where")
                .appendToken(CursorHelper.qualifyColumn("MARKEN", "ID"))
                .appendToken("=")
                .param(itemId)
                .appendToken("order by")
                .appendToken(CursorHelper.qualifyColumn("MARKEN", "S_ORDER"));

        return sql.build();
    }

    /**
     * Any mode other than LIST gets the wider detail column list.
     */
    protected String columnsFor(LoadMode mode)
    {
        return (mode == LoadMode.LIST) ? LIST_COLUMNS : DETAIL_COLUMNS;
    }

    @Override
    public Class getEntityClass()
    {
        return Brand.class;
    }
}
