/*
 * Handles taps in a gallery by opening the tapped picture file in an external image viewer through
 * an ACTION_VIEW intent.
 */
package app.gallery;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import app.settings.AppLogger;
import app.util.FileIntents;

/**
 * Opens the picture note that was tapped in a SymeVexCFGallery with the device's image viewer.
 * The gallery's image views carry the picture path as their tag.
 */
public class GalleryItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Views without a String tag carry no picture path, so the tap is ignored.
        if (view == null || !(view.getTag() instanceof String)) {
            return;
        }
        openImage(parent.getContext(), new File((String) view.getTag()));
    }

    public void openImage(Context context, File imageFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        FileIntents.setFileDataAndType(intent, context, "image/*", imageFile,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting the viewer can fail, for example when no app handles images. The error is
        // logged and the tap does nothing.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }
}
