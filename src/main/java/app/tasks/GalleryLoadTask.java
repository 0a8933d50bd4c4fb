/*
 * doInBackground asks ExhibitorSync for the attachment file names of the first FlaggedItem, keyed
 * by its favourite key and item class. onPostExecute passes them to showPictures on the UI thread.
 * showPictures is package-visible so that BookmarkGalleryTask reuses the same rule.
 */
package app.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import app.api.ExhibitorSync;
import app.model2.FlaggedItem;
import app.ui.ImageGalleryAdapter;
import de.teldatix.android.eyeguidecf.views.SymeVexCFGallery;

/**
 * Loads the picture notes of an item (FAVOURITES_PIC_NOTES) in the background and puts them into
 * the gallery of a detail screen. The container is shown only when there is at least one picture.
 */
public abstract class GalleryLoadTask extends AsyncTask<FlaggedItem, Void, String[]> {

    public abstract ViewGroup getContainer();

    public abstract SymeVexCFGallery getGallery();

    @Override
    protected String[] doInBackground(FlaggedItem... items) {
        FlaggedItem item = items[0];
        return ExhibitorSync.getInstance().getAttachmentFiles(item.getFavouriteKey(), item.getItemClass());
    }

    @Override
    protected void onPostExecute(String[] files) {
        showPictures(getContainer(), getGallery(), files);
    }

    static void showPictures(ViewGroup container, SymeVexCFGallery gallery, String[] files) {
        // If either view is missing, nothing changes, not even the container's visibility.
        if (container == null || gallery == null) {
            return;
        }
        // Null and empty arrays are treated alike. With one file name, the gallery gets a new
        // adapter and the container becomes visible.
        if (files == null || files.length == 0) {
            container.setVisibility(View.GONE);
        } else {
            gallery.setAdapter(new ImageGalleryAdapter(files));
            container.setVisibility(View.VISIBLE);
        }
    }
}
