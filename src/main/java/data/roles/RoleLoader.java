/*
 * CursorRepository for role rows: it builds the query for one role by id and turns each cursor row
 * into a RoleRecord filled from that row's columns.
 */
package data.roles;

import android.database.Cursor;

import app.database.SqlBuilder;
import app.database.SqlStatement;

import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class RoleLoader extends CursorRepository {

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return null;
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        // Selects every column of the ROLLEN rows whose ID column equals the given id.
        return new SqlBuilder()
                .select().appendToken("*")
                .fromTable("ROLLEN")
                .whereClause().whereEquals("ID", id)
                .build();
    }

    @Override
    public Class getEntityClass() {
        return RoleRecord.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        // A fresh RoleRecord is filled from the current cursor row; loadFromCursor returns the
        // same record, so it can be the result.
        return new RoleRecord().loadFromCursor(cursor);
    }

}
