package app.matchmaking;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;

import java.io.ByteArrayOutputStream;

import y2.g_2;

import z2.b_2;

/**
 * Adds the loaded bitmap to the vCard as its photo and saves the contact. Both methods hop to the
 * UI thread, and if no activity is attached the contact is not saved.
 */
class PhotoTarget extends g_2<Bitmap> {
    final MatchmakingFragment fragment;
    final VCard card;
    final boolean flag;
    final String source;

    /**
     * Saves the contact without a photo.
     */
    @Override
    public void f(Drawable errorDrawable) {
        super.f(errorDrawable);

        PhotoTarget target = PhotoTarget.this;
        if (target.fragment.S() != null) {
            target.fragment.S().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PhotoTarget target = PhotoTarget.this;
                    target.fragment.saveContact(target.card, target.flag, target.source);
                }
            });
        }
    }

    @Override
    public void g(final Bitmap bitmap, b_2<? super Bitmap> transition) {
        if (fragment.S() != null) {
            fragment.S().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 100, matching the photo type set on the card below.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] imageData = stream.toByteArray();

                    PhotoTarget target = PhotoTarget.this;
                    target.card.h(new Photo(imageData, ImageType.f));
                    target.fragment.saveContact(target.card, target.flag, target.source);
                }
            });
        }
    }

    PhotoTarget(MatchmakingFragment fragment, VCard card, boolean flag, String source) {
        super();
        this.fragment = fragment;
        this.card = card;
        this.flag = flag;
        this.source = source;
    }
}
