/*
 * Gives detail screens an image strip under their header, filled from hooks that subclasses
 * override (names, captions, versions, local file, remote base). The strip is built once after
 * onCreateView marks a fresh layout and the preload succeeds. It is rebuilt on each resume when
 * autoLoad is set. Each image loads remotely through Glide when a base URL is given, falls back to
 * the local file on failure, and is hidden when neither is available. The hooks all return null
 * here, so a subclass that overrides none gets no strip.
 */
package app.details;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import org.json.JSONException;

import java.io.File;

/**
 * Base of the detail screens of entities with an image strip (company, product / vehicle, press
 * info). The images named by the entity (BILDER) are shown below the header, the first one in
 * logoContainerFirst and the others in logoContainer, each with its caption (BILDER_TEXTE). An
 * image comes from the remote image base URL with its version as "?ts=" when the subclass names
 * one, else from the local file.
 */
public abstract class BaseProductFragment extends DetailFragment {

    protected LinearLayout logoContainer;
    protected LinearLayout logoContainerFirst;
    /** Set when the layout was inflated; the image strip is built once for it. */
    protected boolean contentInflated;
    /** When set, the image strip is built again each time the screen resumes. */
    protected boolean autoLoad;

    /** Captions of the images, matched by position; null when there are none. */
    String[] getImageTextParts() {
        return null;
    }

    /** Image file names; null when there are none. */
    String[] getImageParts() {
        return null;
    }

    /** Image versions for the remote URL, matched by position; null when there are none. */
    String[] getImageDescriptionParts() {
        return null;
    }

    /** The local file of an image name. */
    File resolveFile(String image) {
        return null;
    }

    /** Base URL of the remote images; null or empty uses the local files only. */
    protected String getImageBaseUrl() {
        return null;
    }

    /** Title the host shows for this screen when {@link #isTitleEnabled()}. */
    protected String getHeaderTitle() {
        return null;
    }

    /**
     * When false, onPreloadSuccess leaves the host's title unchanged.
     */
    protected boolean isTitleEnabled() {
        return false;
    }

    /** When true, tapping an image of the strip opens it full size. */
    protected boolean isSelectable() {
        return false;
    }

    /**
     * The content is loaded in the background (loadInBackground) before the views are filled.
     */
    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    /**
     * Shows or hides the info web view.
     */
    protected void setInfoVisible(boolean visible) {
        if (webView != null) {
            webView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPreloadSuccess() throws JSONException {
        super.onPreloadSuccess();
        // The title is pushed to the host only when the title is enabled, the header title is
        // non-empty and a listener is attached.
        if (isTitleEnabled() && !TextUtils.isEmpty(getHeaderTitle()) && listener != null) {
            listener.setFragmentTitle(this, getHeaderTitle());
        }
        // contentInflated is cleared before building, so one inflated layout gets exactly one
        // strip from the preload, even if the preload succeeds again.
        if (contentInflated) {
            contentInflated = false;
            populateImageStrip();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Marks the fresh layout; the strip is built later in onPreloadSuccess, once the content
        // has loaded.
        contentInflated = true;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check needs logoContainer and the image names; populateImageStrip itself also
        // checks logoContainerFirst.
        if (autoLoad && logoContainer != null && getImageParts() != null) {
            populateImageStrip();
        }
    }

    protected void populateImageStrip() {
        if (logoContainer == null || logoContainerFirst == null) {
            return;
        }
        // Both containers are emptied first, so a rebuild on resume does not add the images twice.
        logoContainer.removeAllViews();
        logoContainerFirst.removeAllViews();
        String[] images = getImageParts();
        if (images == null || images.length == 0) {
            logoContainer.setVisibility(View.GONE);
            logoContainerFirst.setVisibility(View.GONE);
            return;
        }
        String[] captions = getImageTextParts();
        String[] versions = getImageDescriptionParts();
        for (int i = 0; i < images.length; i++) {
            String name = images[i];
            // Empty names and placeholder.png are skipped without shifting positions, so captions
            // and versions stay matched by the original index. For images placeholder.png and
            // a.jpg, a.jpg takes caption 1 and goes to logoContainer, leaving logoContainerFirst
            // empty.
            if (TextUtils.isEmpty(name) || "placeholder.png".equals(name)) {
                continue;
            }
            LinearLayout container = i == 0 ? logoContainerFirst : logoContainer;
            String caption = captions != null && i < captions.length ? captions[i] : null;
            String version = versions != null && i < versions.length ? versions[i] : null;
            container.addView(createImageView(name, caption, version));
            // A container becomes visible only once it receives an image; a container left empty
            // keeps its earlier visibility.
            container.setVisibility(View.VISIBLE);
        }
    }

    private View createImageView(String name, String caption, String version) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        final ImageView imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!TextUtils.isEmpty(caption)) {
            TextView captionView = new TextView(getContext());
            captionView.setText(caption);
            item.addView(captionView);
        }
        // The local file is resolved up front for both the remote fallback and the full-size
        // click, even when a remote URL is used.
        final File localFile = resolveFile(name);
        String baseUrl = getImageBaseUrl();
        if (!TextUtils.isEmpty(baseUrl)) {
            Glide.with(this).load(buildLogoUrl(name, baseUrl, version))
                    .into(new CustomViewTarget<ImageView, Drawable>(imageView) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            imageView.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failed remote load falls back to the local file, and hides the
                            // image when that file is missing too.
                            showLocalImage(imageView, localFile);
                        }

                        @Override
                        protected void onResourceCleared(Drawable placeholder) {
                            // Glide calls this when the request is cleared, for example as the
                            // fragment goes away. Swapping in the placeholder stops the view from
                            // holding a drawable Glide may recycle.
                            imageView.setImageDrawable(placeholder);
                        }
                    });
        } else {
            showLocalImage(imageView, localFile);
        }
        // A tap opens the local file, so an image with no local file gets no click, even when it
        // is shown from the remote URL.
        if (isSelectable() && localFile != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new app.gallery.GalleryItemClickListener().openImage(v.getContext(), localFile);
                }
            });
        }
        return item;
    }

    private void showLocalImage(ImageView imageView, File file) {
        if (file != null && file.exists()) {
            setLogoFromFile(imageView, file, true);
        } else {
            // Only the image is hidden; its caption stays visible.
            imageView.setVisibility(View.GONE);
        }
    }
}
