/*
 * Looks up the attachment files for the first BookmarkItem passed to execute, using its catalog
 * key and its type's entity class. The result goes to GalleryLoadTask.showPictures on the UI
 * thread, so both tasks follow one display rule. Subclasses supply the container and the gallery.
 */
package app.tasks;

import android.os.AsyncTask;
import android.view.ViewGroup;

import app.api.ExhibitorSync;
import app.model3.BookmarkItem;
import de.teldatix.android.eyeguidecf.views.SymeVexCFGallery;

/**
 * The detail-entity variant of {@link GalleryLoadTask}: loads the picture notes stored under the
 * entity's catalog key into the gallery.
 */
public abstract class BookmarkGalleryTask extends AsyncTask<BookmarkItem, Void, String[]> {

    public abstract ViewGroup getContainer();

    public abstract SymeVexCFGallery getGallery();

    @Override
    protected String[] doInBackground(BookmarkItem... items) {
        // Only the first argument is used; execute must be given at least one item.
        BookmarkItem item = items[0];
        return ExhibitorSync.getInstance().getAttachmentFiles(item.getCatalogKey(), item.getType().getEntityClass());
    }

    @Override
    protected void onPostExecute(String[] files) {
        // The views are fetched only after loading. If either is null by then, showPictures leaves
        // everything unchanged.
        GalleryLoadTask.showPictures(getContainer(), getGallery(), files);
    }
}
