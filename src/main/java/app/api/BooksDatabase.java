/*
 * Keeps books in a BOOKS table inside the file books_db, which is attached to the shared
 * SqlDatabase connection as BOOKS_DB. attachDatabase has to run first. Afterwards insertBook and
 * deleteBook address BOOKS_DB.BOOKS through parameterised statements, and insertBookRecord unpacks
 * a Book into insertBook.
 */
package app.api;

import android.util.Base64;

import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.database.SqlStatementBuilder;
import app.model.book.Book;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

/**
 * Provides access to application books.
 */
public final class BooksDatabase {

	/**
	 * Created lazily by getInstance and reused afterwards.
	 */
	private static BooksDatabase instance;

	/**
	 * INSERT OR IGNORE leaves an existing row with the same ID untouched. The cover bytes are
	 * stored as a Base64 string in a TEXT column, and a null cover stays null.
	 */
	private SqlStatement buildBookInsert(String id, String title, String author,
	                                     String publisher, String isbn, byte[] cover) {
		return new SqlStatementBuilder()
				.insert().or().ignore().intoTable(getTableName())
				.columnList(new String[]{
						"ID", "TITLE", "AUTHOR",
						"PUBLISHER", "ISBN", "COVER"})
				.valuesParams(new String[]{
						id, title, author,
						publisher, isbn, (cover != null) ? Base64.encodeToString(cover, Base64.DEFAULT) : null})
				.build();
	}

	/**
	 * Despite its name, this builds a DELETE limited to the row whose ID equals the given id; an
	 * unknown id deletes nothing.
	 */
	private SqlStatement buildBookQuery(String id) {
		return new SqlStatementBuilder()
				.delete()
				.getSqlBuilder()
				.fromTable(BooksDatabase.getTableName())
				.whereClause()
				.whereColumnEquals(BooksDatabase.getTableName(), "ID", id)
				.build();
	}

	/**
	 * Get the books database instance.
	 *
	 * @return {@link BooksDatabase}
	 */
	public static BooksDatabase getInstance() {
		if (instance == null) {
			instance = new BooksDatabase();
		}
		return instance;
	}

	public void insertBook(final String id, final String title, final String author,
	                       final String publisher, final String isbn, final byte[] cover) {

		SqlStatement st = buildBookInsert(id, title, author, publisher, isbn, cover);
		SqlDatabase.getInstance().execSqlWithArgs(st.getSql(), st.getArgs());
	}

	/**
	 * Removes only the table row. item must not be null, since its id is read directly.
	 */
	public void deleteBook(Book item) {
		SqlStatement st = buildBookQuery(item.getId());
		SqlDatabase.getInstance().execSqlWithArgs(st.getSql(), st.getArgs());
	}

	/**
	 * Get the database table name.
	 *
	 * @return table name (BOOKS_DB.BOOKS)
	 */
	public static String getTableName() {
		return "BOOKS_DB.BOOKS";
	}

	/**
	 * Creates the BOOKS table in its own file if missing (on a separate connection, as the downloads do), then
	 * attaches the file as BOOKS_DB, the prefix of getTableName.
	 */
	public void attachDatabase() {
		SqlDatabase newDB = new SqlDatabase();
		newDB.open("books_db");
		newDB.execSql("CREATE TABLE IF NOT EXISTS \"BOOKS\"(\"ID\" TEXT PRIMARY KEY, \"TITLE\" TEXT, \"AUTHOR\" TEXT, "
				+ "\"PUBLISHER\" TEXT, \"ISBN\" TEXT, \"COVER\" TEXT);");
		newDB.close();
		String path = SymeVexCFApp.getInstance().getApplicationContext().getDatabasePath("books_db").getAbsolutePath();
		SqlDatabase.getInstance().execSqlWithArgs("attach database ? as BOOKS_DB KEY ?;", new String[]{ path, "DATABASE_KEY_PLACEHOLDER" });
	}

	public void insertBookRecord(final Book book) {
		insertBook(
				book.getId(), book.getTitle(), book.getAuthor(),
				book.getPublisher(), book.getIsbn(), book.getCover());
	}

}
