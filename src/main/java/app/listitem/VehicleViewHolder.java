/*
 * Row holder that reuses product row binding but takes the picture from the vehicle's logo or
 * image list.
 */
package app.listitem;

import android.text.TextUtils;
import android.view.View;

import java.io.File;

import app.model2.Item;
import app.vehicles.NoteItem;
import de.teldatix.android.eyeguidecf.StorageManager;

/**
 * Binds a vehicle row like a product row, with the image taken from the vehicle pictures.
 */
public class VehicleViewHolder extends ProductItemHolder {

    VehicleViewHolder(final View itemView) {
        super(itemView);
    }

    @Override
    protected File resolveImageFile(final Item item) {
        // Items bound here must be NoteItem, or the cast throws ClassCastException.
        return getVehicleImageFile((NoteItem) item);
    }

    /**
     * The logo, else the first of the pipe-separated images, from the vehicle pictures.
     */
    public static File getVehicleImageFile(final NoteItem vehicle) {
        String imageName = vehicle.getLogo();
        if (TextUtils.isEmpty(imageName)) {
            String images = vehicle.getImage();
            if (!TextUtils.isEmpty(images)) {
                // The pipe is escaped because split takes a regex. Example: "a.jpg|b.jpg" gives
                // a.jpg. With both logo and images empty, imageName is passed on unchanged.
                imageName = images.split("\\|")[0];
            }
        }
        return StorageManager.INSTANCE.getVehicleFile(imageName);
    }
}
