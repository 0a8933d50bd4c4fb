/*
 * Lists books from the table named by BooksDatabase. buildListQuery selects the qualified columns
 * in columns, and readItem turns each cursor row into a Book through readFromCursor. The same
 * query is built for every LoadMode, and buildDetailQuery returns null for any key.
 */
package app.model.book;

import android.database.Cursor;

import app.api.BooksDatabase;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;

import app.model2.Item;
import app.model2.CursorRepository;
import app.model2.LoadMode;

public class BookTable extends CursorRepository {

    @Override public Class getEntityClass() {
        return Book.class;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode loadMode) {
        SqlBuilder builder = new SqlBuilder();

        builder.selectColumn(columns)
               .fromTable(BooksDatabase.getTableName());

        return builder.build();
    }

    @Override
    protected Item readItem(LoadMode loadMode, Cursor cursor) {
        // A fresh Book is made for each row, because readFromCursor fills and returns the instance
        // it is called on.
        return new Book().readFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode loadMode, String key) {
        return null;
    }

    /**
     * Each column is qualified with the table name and joined by commas, in the order ID, TITLE,
     * AUTHOR, PUBLISHER, ISBN, COVER. These are the names Book.readFromCursor reads. The static
     * initializer calls getTableName when the class loads.
     */
    public static final String columns =
            CursorHelper.qualifyColumn(BooksDatabase.getTableName(), "ID") + "," +
            CursorHelper.qualifyColumn(BooksDatabase.getTableName(), "TITLE") + "," +
            CursorHelper.qualifyColumn(BooksDatabase.getTableName(), "AUTHOR") + "," +
            CursorHelper.qualifyColumn(BooksDatabase.getTableName(), "PUBLISHER") + "," +
            CursorHelper.qualifyColumn(BooksDatabase.getTableName(), "ISBN") + "," +
            CursorHelper.qualifyColumn(BooksDatabase.getTableName(), "COVER");
}
