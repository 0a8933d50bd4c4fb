/*
 * Fetches the note text for the first BookmarkItem off the UI thread, keyed by its catalog key and
 * its type's entity class. It then shows the text through ItemImageTask.showNote, using the two
 * views given at construction.
 */
package app.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import app.api.ExhibitorSync;
import app.model3.BookmarkItem;

/**
 * The detail-entity variant of {@link ItemImageTask}: reads the text note stored under the
 * entity's catalog key and shows it in the note views.
 */
public class BookmarkImageTask extends AsyncTask<BookmarkItem, Void, String> {

    private final TextView noteView;
    private final View noteContainer;

    public BookmarkImageTask(TextView noteView, View noteContainer) {
        this.noteView = noteView;
        this.noteContainer = noteContainer;
    }

    @Override
    protected String doInBackground(BookmarkItem... items) {
        // Extra items are ignored; an empty argument list fails here.
        BookmarkItem item = items[0];
        return ExhibitorSync.getInstance().getNoteText(item.getCatalogKey(), item.getType().getEntityClass());
    }

    @Override
    protected void onPostExecute(String note) {
        // A null or empty note hides the container.
        ItemImageTask.showNote(noteView, noteContainer, note);
    }
}
