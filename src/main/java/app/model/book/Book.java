/*
 * Holds one book record (id, title, author, publisher, ISBN and cover image bytes), built either
 * from explicit values or from a database cursor row. In the cursor row the cover is stored as
 * Base64 text. The copy constructor backs copy(), and getLabel puts the non-empty text fields
 * after the id for display. readFromCursor overwrites every field on the instance it is called on
 * and returns that same instance, so it can be chained after new Book().
 */
package app.model.book;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import app.database.CursorHelper;

import app.model2.BaseItem;
import app.model2.Labeled;

public class Book extends BaseItem implements Labeled {
    private String title;
    private String author;
    private String publisher;
    private String isbn;
    private byte[] cover;

    protected Book(Book source) {
        super(source);
        title = source.title;
        author = source.author;
        publisher = source.publisher;
        isbn = source.isbn;
        // Only the array reference is assigned, so the copy and the source share one cover byte
        // array.
        cover = source.cover;
    }

    @Override
    public app.model2.Item copy() {
        return new Book(this);
    }

    public Book() { }
    public Book(String id, String title, String author, String publisher,
                String isbn, byte[] cover) {
        this.itemId = id;
        this.title = title;
        this.author = author;
        this.publisher = publisher;
        this.isbn = isbn;
        this.cover = cover;
    }

    public String getAuthor() { return author; }
    public byte[] getCover() { return cover; }
    public String getIsbn() { return isbn; }
    public String getPublisher() { return publisher; }
    @Override
    public String getTitle() { return title; }

    public Book readFromCursor(Cursor c) {
        this.itemId = CursorHelper.getString(c, "ID", "");
        this.title = CursorHelper.getString(c, "TITLE", "");
        this.author = CursorHelper.getString(c, "AUTHOR", "");
        this.publisher = CursorHelper.getString(c, "PUBLISHER", "");
        this.isbn = CursorHelper.getString(c, "ISBN", "");
        // The cover column holds Base64 text and is decoded with Base64.DEFAULT flags.
        String encodedCover = CursorHelper.getString(c, "COVER", "");
        // An empty or absent encoded cover sets cover to null rather than an empty array, so
        // callers of getCover must handle null.
        if (!TextUtils.isEmpty(encodedCover)) {
            this.cover = Base64.decode(encodedCover, Base64.DEFAULT);
        } else {
            this.cover = null;
        }
        return this;
    }

    @Override
    public String getLabel() {
        // The label starts with the id, and each non-empty field is appended in the fixed order
        // title, author, publisher, ISBN. For example, an id "7" with only title and ISBN set
        // gives joinWithNewline(joinWithNewline("7", title), isbn).
        String label = itemId;
        if (!TextUtils.isEmpty(title)) {
            label = joinWithNewline(label,title);
        }
        if (!TextUtils.isEmpty(author)) {
            label = joinWithNewline(label,author);
        }
        if (!TextUtils.isEmpty(publisher)) {
            label = joinWithNewline(label,publisher);
        }
        if (!TextUtils.isEmpty(isbn)) {
            label = joinWithNewline(label,isbn);
        }

        return label;
    }
}
