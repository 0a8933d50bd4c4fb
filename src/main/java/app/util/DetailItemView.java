/*
 * Builds and fills one row of a detail screen: the constructor inflates a layout (the default
 * detail list item unless another is given) and looks up the title and left image, then chained
 * setters show and fill the images and texts, each returning this so calls can be strung together.
 * Views keep the visibility the layout gives them until a setter shows them, and the caller places
 * the row by adding getView() to its own parent.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public class DetailItemView {
    LayoutInflater inflater;
    Resources resources;
    View itemView;

    TextView titleView;
    ImageView leftImage;
    ImageView rightImage;
    TextView subtitle;
    TextView subsubtitle;

    public DetailItemView(LayoutInflater inflater, ViewGroup root, Resources resources, Boolean showSeparator) {
        this(R.layout.detail_view_list_item, inflater, root, resources, showSeparator);
    }

    public DetailItemView(int layout, LayoutInflater inflater, ViewGroup root, Resources resources, Boolean showSeparator) {
        this.inflater = inflater;
        this.resources = resources;

        // Inflated with attachToRoot false, so root only supplies layout parameters and the row is
        // not added to root here.
        itemView = inflater.inflate(layout, root, false);
        titleView = (TextView) itemView.findViewById(R.id.detail_view_item_title);
        leftImage = (ImageView) itemView.findViewById(R.id.detail_view_item_image_left);

        // The separator is only ever switched on here; false leaves it as the layout defines it.
        if (showSeparator) {
            itemView.findViewById(R.id.detail_view_item_separator).setVisibility(View.VISIBLE);
        }
    }

    public DetailItemView(LayoutInflater inflater, ViewGroup root, Resources resources) {
        this(inflater, root, resources, false);
    }

    public View getView() {
        return itemView;
    }

    public ImageView getLeftImage() {
        return leftImage;
    }

    public DetailItemView setLeftScaleType(ImageView.ScaleType scaleType) {
        leftImage.setScaleType(scaleType);
        return this;
    }

    public DetailItemView setLeftImageResource(int resId) {
        leftImage = (ImageView) itemView.findViewById(R.id.detail_view_item_image_left);
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setImageResource(resId);
        return this;
    }

    public DetailItemView setLeftImageDrawable(Drawable drawable) {
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setImageDrawable(drawable);
        // A color filter of color 0 is fully transparent, so an earlier tint no longer shows on
        // the new drawable.
        leftImage.setColorFilter(0);
        return this;
    }

    public DetailItemView setLeftImageFile(File image) {
        // A null file, or a file the bitmap cache cannot load, leaves the left image as it was.
        if (image != null) {
            Bitmap detailImage = SymeVexCFApp.getInstance().getBitmapCache().loadBitmap(image);
            if (detailImage != null) {
                setLeftImageDrawable(new BitmapDrawable(resources, detailImage));
			}
		}
		return this;
	}

	public DetailItemView setRightImageDrawable(Drawable drawable) {
		rightImage = (ImageView) itemView.findViewById(R.id.detail_view_item_image_right);
		// A drawable both shows the right image and makes the whole row clickable; null hides the
		// image as GONE, so it takes no space, and makes the row unclickable again.
		if (drawable != null) {
			rightImage.setVisibility(View.VISIBLE);
			rightImage.setImageDrawable(drawable);
			itemView.setClickable(true);
		} else {
			rightImage.setVisibility(View.GONE);
			itemView.setClickable(false);
		}
		return this;
	}

	public DetailItemView setTexts(String... texts) {
		subtitle = (TextView) itemView.findViewById(R.id.detail_view_item_subtitle);
		subsubtitle = (TextView) itemView.findViewById(R.id.detail_view_item_subsubtitle);
		// Each case falls through to the next, so three texts fill subsubtitle, subtitle and
		// title, two fill subtitle and title, and one fills only the title; no texts, or four or
		// more, reach default and change nothing. A null or empty text leaves its view untouched
		// rather than hiding it, so a view shown by an earlier call keeps its old text.
		switch (texts.length) {

		case 3:
			if (!TextUtils.isEmpty(texts[2])) {
				subsubtitle.setVisibility(View.VISIBLE);
				subsubtitle.setText(texts[2]);
			}
		case 2:
			if (!TextUtils.isEmpty(texts[1])) {
				subtitle.setVisibility(View.VISIBLE);
				subtitle.setText(texts[1]);
			}
		case 1:
			if (!TextUtils.isEmpty(texts[0])) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(texts[0]);
			}
		default:
			break;
		}
		return this;
	}
}
