/*
 * Repository of suggestion words for one typed prefix, read into WordCountEntity rows. Only list
 * loading works, because the detail query throws.
 */
package app.provider;

import android.database.Cursor;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

/**
 * Search suggestions: the WORDLIST words that start with the typed text, the words found in the
 * most entries first.
 */
public class WordListQuery extends CursorRepository {

    /**
     * The prefix is used as the start of the word, so "ca" becomes the LIKE pattern "ca%".
     */
    private final String prefix;

    public WordListQuery(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Class getEntityClass() {
        return WordCountEntity.class;
    }

    @Override
    protected Item readItem(LoadMode mode, Cursor cursor) {
        return new WordCountEntity().populateFromCursor(cursor);
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // NUM_DISTINCT descending comes first, and WORD breaks the ties alphabetically. For
        // example, if "cat" and "car" both have a count of 5, car is listed before cat, and both
        // follow a word with a count of 6.
        return new SqlBuilder().selectColumns(new String[]{
                        CursorHelper.qualifyColumn("WORDLIST", "WORD"),
                        CursorHelper.qualifyColumn("WORDLIST", "CODE"),
                        CursorHelper.qualifyColumn("WORDLIST", "NUM_DISTINCT")})
                .fromTable("WORDLIST").whereClause()
                .whereLike("WORDLIST", "WORD", prefix + "%")
                .orderBy().appendToken(CursorHelper.qualifyColumn("WORDLIST", "NUM_DISTINCT") + " DESC")
                .appendToken(",").appendToken(CursorHelper.qualifyColumn("WORDLIST", "WORD"))
                .build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        // Any caller that asks for a single item by id gets this exception, so suggestions must
        // always be loaded in list mode.
        throw new UnsupportedOperationException("suggestions are list-only");
    }
}
