/*
 * Builds SQL for the KARTEN table and reads each row into a Stand. Rows are limited either to the
 * children of parentId or to rows whose PARENT_ELEMENT_ID refers to any of the "|"-separated ids
 * in parentElementIds. When parentId is set, parentElementIds is not used. buildDetailQuery adds
 * an ID match to the parent query.
 */
package app.data;

import android.database.Cursor;
import android.text.TextUtils;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

public class MapQuery extends CursorRepository {

    protected final String parentId;
    protected final String parentElementIds;

    public MapQuery(String parentId, String parentElementIds) {
        this.parentId = parentId;
        this.parentElementIds = parentElementIds;
    }

    public MapQuery() {
        this(null, null);
    }

    @Override
    public Class getEntityClass() {
        return Stand.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new Stand().fillFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return buildParentQuery().build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode,  String key) {
        SqlBuilder builder = buildParentQuery();

        // With a parent filter present the ID match is joined by AND; in every other case
        // whereClause is called before the ID match.
        if (!TextUtils.isEmpty(parentId)) {
            builder.and();
        } else {
            builder.whereClause();
        }

        return builder
                .whereColumnEquals("KARTEN", "ID", key)
                .build();
    }

    protected SqlBuilder buildParentQuery() {
        SqlBuilder builder = new SqlBuilder()
                .selectColumn("*")
                .fromTable("KARTEN");

        if (!TextUtils.isEmpty(parentId)) {
            builder.whereClause()
                    .whereColumnEquals("KARTEN", "PARENT_ID", parentId);
        } else if (!TextUtils.isEmpty(parentElementIds)) {
            if (!TextUtils.isEmpty(parentId)) {
                builder.and();
            } else {
                builder.whereClause();
            }

            // parentElementIds kann mehrere IDs enthalten -- "|"-separiert
            String[] ids = parentElementIds.split("\\|");
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                // The four ORed tests match a stored value that equals id, holds it between pipes,
                // starts with it or ends with it; for id "7" they match "7", "3|7|9", "7|9" and
                // "3|7", but not "17|9".
                builder.whereColumnEquals("KARTEN", "PARENT_ELEMENT_ID", id)
                        .or()
                        .whereLike("KARTEN", "PARENT_ELEMENT_ID", "%|" + id + "|%")
                        .or()
                        .whereLike("KARTEN", "PARENT_ELEMENT_ID", id + "|%")
                        .or()
                        .whereLike("KARTEN", "PARENT_ELEMENT_ID", "%|" + id);
                // An OR goes between the groups of different ids and none after the last one;
                // there are no parentheses, so all the tests form one flat OR chain.
                if (i < ids.length - 1) {
                    builder.or();
                }
            }

        }

        return builder;
    }


}
