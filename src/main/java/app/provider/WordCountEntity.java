/*
 * Holds one row of word statistics read from the WORD, CODE and NUM_DISTINCT columns, with "" and
 * 0 passed as fallbacks. Each new instance gets a random UUID as its id. The copy constructor
 * duplicates all three fields, and the title is always empty.
 */
package app.provider;

import android.database.Cursor;

import app.database.CursorHelper;
import app.model2.BaseItem;
import app.model2.Item;

import java.util.UUID;

public final class WordCountEntity extends BaseItem {

	private Integer numDistinct;
	
	private String word;
	
	private String code;

	public WordCountEntity populateFromCursor(Cursor c) {
		code = CursorHelper.getString(c, "CODE", "");
		numDistinct = CursorHelper.getInteger(c, "NUM_DISTINCT", 0);
		word = CursorHelper.getString(c, "WORD", "");
		return this;
	}

	public WordCountEntity() {
		super();
		this.itemId = UUID.randomUUID().toString();
		this.word = "";
		this.numDistinct = 0;
		this.code = "";
	}

	public WordCountEntity(WordCountEntity source) {
		super(source);
		this.word = source.word;
		this.numDistinct = source.numDistinct;
		this.code = source.code;
	}

	@Override
	public Item copy() {
		return new WordCountEntity(this);
	}

	public Integer getNumDistinct() {
		return numDistinct;
	}

	public String getWord() {
		return word;
	}

	@Override
	public String getTitle() {
		return "";
	}
}
