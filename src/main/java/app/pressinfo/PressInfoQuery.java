/*
 * Loads press infos from the PRESSEINFOS table through the CursorRepository base. buildListQuery
 * and buildDetailQuery build the SQL, and readItem turns each cursor row into a PressInfo. The
 * LoadMode picks both the selected columns and the reader: LIST pairs LIST_COLUMNS with readList,
 * and DETAIL pairs DETAIL_COLUMNS with readDetail. The two column constants are also used by the
 * company query and the favourites loader.
 */
package app.pressinfo;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class PressInfoQuery extends CursorRepository {
    /**
     * These are the comma-separated, table-qualified columns that PressInfo.readList reads. A
     * field added to readList needs its column here as well.
     */
    public final static String LIST_COLUMNS = CursorHelper.qualifyColumn("PRESSEINFOS","ID")+ ","+
            CursorHelper.qualifyColumn("PRESSEINFOS","LOGO") + ","+
            CursorHelper.qualifyColumn("PRESSEINFOS","BILDER") + "," +
            CursorHelper.qualifyColumn("PRESSEINFOS","UNTERTITEL")+","+
            CursorHelper.qualifyColumn("PRESSEINFOS","TITEL")+","+
            CursorHelper.qualifyColumn("PRESSEINFOS","FIRMA_ID")+","+
            CursorHelper.qualifyColumn("PRESSEINFOS","DATUMZEIT")+","+
            CursorHelper.qualifyColumn("PRESSEINFOS","FLAGS");

    /**
     * Extends LIST_COLUMNS with the six extra columns readDetail reads, so a detail row still
     * carries every list column that readDetail passes on to readList.
     */
    public final static String DETAIL_COLUMNS = LIST_COLUMNS + "," +
            CursorHelper.qualifyColumn("PRESSEINFOS","LOGO_VERSION") + ","+
            CursorHelper.qualifyColumn("PRESSEINFOS","BILDER_TEXTE") + "," +
            CursorHelper.qualifyColumn("PRESSEINFOS","BILDER_VERSIONEN")+","+
            CursorHelper.qualifyColumn("PRESSEINFOS","PERSON_ID")+","+
            CursorHelper.qualifyColumn("PRESSEINFOS","ROLLE")+","+
            CursorHelper.qualifyColumn("PRESSEINFOS","INFO");

    @Override
    protected Item readItem(LoadMode mode,Cursor cursor) {
        // Only DETAIL reads the extra fields here. The column choices below instead test for LIST,
        // so a mode that is neither would select DETAIL_COLUMNS but fill only the list fields.
        if (mode == LoadMode.DETAIL) {
            return new PressInfo().readDetail(cursor);
        } else {
            return new PressInfo().readList(cursor);
        }
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // Rows come newest first by DATUMZEIT, and rows with equal dates are ordered by TITEL. The
        // "DESC" is passed inside the column string.
        SqlBuilder builder = new SqlBuilder()
                .selectColumn(mode==LoadMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS)
                .fromTable("PRESSEINFOS")
                .orderByColumns("PRESSEINFOS", new String[]{"DATUMZEIT DESC", "TITEL"});
        return builder.build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode,String id) {
        // Selects the rows whose ID equals the given id, with columns chosen by mode just as in
        // the list query.
        SqlBuilder builder = new SqlBuilder()
                .selectColumn(mode==LoadMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS)
                    .fromTable("PRESSEINFOS")
                    .whereClause()
                    .whereColumnEquals("PRESSEINFOS", "ID", id);
        return builder.build();
    }

    @Override
    public Class getEntityClass() {
        return PressInfo.class;
    }
}
