/*
 * Loads the note for the first FlaggedItem through ExhibitorSync, using its favourite key and item
 * class, and hands it to showNote on the UI thread. showNote is package-visible so that
 * BookmarkImageTask applies the same rule.
 */
package app.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.api.ExhibitorSync;
import app.model2.FlaggedItem;

/**
 * Reads the text note stored for an item in the background and shows it in the note views of a
 * detail screen: the text goes into the note view and its container is shown, or hidden when the
 * item has no note.
 */
public class ItemImageTask extends AsyncTask<FlaggedItem, Void, String> {

    /**
     * Kept for the task's lifetime. If either view is null, showNote leaves both views untouched.
     */
    private final TextView noteView;
    private final View noteContainer;

    public ItemImageTask(TextView noteView, View noteContainer) {
        this.noteView = noteView;
        this.noteContainer = noteContainer;
    }

    @Override
    protected String doInBackground(FlaggedItem... items) {
        FlaggedItem item = items[0];
        return ExhibitorSync.getInstance().getNoteText(item.getFavouriteKey(), item.getItemClass());
    }

    @Override
    protected void onPostExecute(String note) {
        showNote(noteView, noteContainer, note);
    }

    static void showNote(TextView noteView, View noteContainer, String note) {
        // If either view is missing, nothing changes, not even the container's visibility.
        if (noteView == null || noteContainer == null) {
            return;
        }
        // TextUtils.isEmpty treats null and "" alike. A note of only spaces counts as text and is
        // shown.
        if (TextUtils.isEmpty(note)) {
            noteContainer.setVisibility(View.GONE);
        } else {
            noteView.setText(note);
            noteContainer.setVisibility(View.VISIBLE);
        }
    }
}
