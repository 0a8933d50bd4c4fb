/*
 * Finishes a contact save after Glide's photo download. On success the bitmap is encoded as JPEG
 * and added to the vCard as its photo. On failure the card is saved without a photo. Both paths
 * call saveContact on the UI thread with the stored flag and source, and nothing is saved when the
 * fragment is detached.
 */
package app.matchmaking;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;

import java.io.ByteArrayOutputStream;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class PhotoTarget extends CustomTarget<Bitmap> {
    final MatchmakingFragment fragment;
    final VCard card;
    /**
     * Passed on to saveContact as its saveTimestamp argument.
     */
    final boolean flag;
    final String source;

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);

        PhotoTarget target = PhotoTarget.this;
        // A detached fragment has no activity to run on, so the save is dropped.
        if (target.fragment.getActivity() != null) {
            target.fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PhotoTarget target = PhotoTarget.this;
                    target.fragment.saveContact(target.card, target.flag, target.source);
                }
            });
        }
    }

    @Override
    public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 100, matching the ImageType.JPEG declared on the photo.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] imageData = stream.toByteArray();

                    PhotoTarget target = PhotoTarget.this;
                    target.card.addPhoto(new Photo(imageData, ImageType.JPEG));
                    target.fragment.saveContact(target.card, target.flag, target.source);
                }
            });
        }
    }

    /**
     * Nothing to release: the bitmap is copied into the card when it arrives.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    PhotoTarget(MatchmakingFragment fragment, VCard card, boolean flag, String source) {
        super();
        this.fragment = fragment;
        this.card = card;
        this.flag = flag;
        this.source = source;
    }
}
