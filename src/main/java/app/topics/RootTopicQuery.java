/*
 * Supplies SQL for FavouritesRepository. Both queries join THEMEN with FAVOURITES by listing both
 * tables. The base class's appendDefaultFavouriteStates, given THEMEN and ID, finishes each
 * statement. readItem turns each row into a Topic.
 */
package app.topics;

import android.database.Cursor;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.FavouritesRepository;
import app.model2.Item;
import app.model2.LoadMode;

/**
 * The user's favourite topics (FAVOURITES state 4 or 8) below one root topic (THEMEN.ROOT_ID), in
 * favourites order; a null root gives all favourite topics.
 */
public class RootTopicQuery extends FavouritesRepository {

    private final String rootId;

    public RootTopicQuery(String rootId) {
        this.rootId = rootId;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new Topic().readFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        SqlBuilder qb = new SqlBuilder().selectColumn(TopicQuery.COLUMNS).fromTable("THEMEN")
                .appendToken(",").appendToken("FAVOURITES").whereClause();
        // The trailing and() leaves the where clause open for the conditions
        // appendDefaultFavouriteStates adds.
        if (rootId != null) {
            qb.whereColumnEquals("THEMEN", "ROOT_ID", rootId).and();
        }
        return appendDefaultFavouriteStates(qb, "THEMEN", "ID").build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String objectId) {
        // The detail query ignores rootId, so a favourite topic is found by id whatever root it
        // belongs to.
        SqlBuilder qb = new SqlBuilder().selectColumn(TopicQuery.COLUMNS).fromTable("THEMEN")
                .appendToken(",").appendToken("FAVOURITES").whereClause()
                .whereColumnEquals("THEMEN", "ID", objectId).and();
        return appendDefaultFavouriteStates(qb, "THEMEN", "ID").build();
    }

    @Override
    public Class getEntityClass() {
        return Topic.class;
    }
}
