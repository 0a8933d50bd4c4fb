/*
 * A Person created with a known id that also carries a bitmap photo, held in memory and assigned
 * only through setImage.
 */
package symevex.person;

import android.graphics.Bitmap;

public class PersonWithImage extends Person {

    private Bitmap image;

    public PersonWithImage(String id) {
        super();
        this.itemId = id;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
