/*
 * A button that tints itself with a background colour read from XML attributes and picks a light
 * or dark text colour to contrast with it. The constructor reads the EyeButton styleable
 * attributes and then calls updateColors once, so the colours are applied only at creation.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.util.ColorUtils;

import de.teldatix.android.eyeguidecf.bauma16.R;

public class EyeButton extends AppCompatButton {

	private int	lightTextColor	= Color.WHITE;
	private int	darkTextColor	= Color.BLACK;
	/**
	 * Boxed so that null means undecided; updateColors sets it to true only for a light
	 * background, and otherwise the light text colour is used.
	 */
	private Boolean useDarkText;
	/**
	 * Zero, the default when the attribute is missing, means no background colour, so fully
	 * transparent black cannot act as one.
	 */
	private int 	backgroundColor	= 0;

	public EyeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void updateColors() {

		if (useDarkText == null && hasBackgroundColor()) {
			if (ColorUtils.isLightColor(backgroundColor)) {
				useDarkText = true;
			}
		}

		try {
			if (hasBackgroundColor()) {

				// An existing background drawable keeps its shape and is multiplied with the
				// colour; without one, the button is filled with the plain colour.
				if (this.getBackground() != null) {
					applyColorFilter();
				}
				else {
					setBackgroundColor(backgroundColor);
				}

				if (useDarkText != null && useDarkText) {
					setTextColor(darkTextColor);
				}
				else {
					setTextColor(lightTextColor);
				}
			}
		} catch (Exception e) { }
	}

	private void applyColorFilter() {
		// Android Q and later use BlendModeColorFilter; older versions use the PorterDuff overload
		// for the same multiply tint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			BlendModeColorFilter blendModeColorFilter = new BlendModeColorFilter(backgroundColor, BlendMode.MULTIPLY);
			getBackground().setColorFilter(blendModeColorFilter);
		}
		else {
			getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {

		if (context != null && attrs != null) {
			try {
				Theme theme = context.getTheme();

				TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.EyeButton, 0, 0);

				try {

					lightTextColor = a.getColor(R.styleable.EyeButton_lightTextColor, Color.WHITE);
					darkTextColor = a.getColor(R.styleable.EyeButton_darkTextColor, Color.BLACK);

					backgroundColor = a.getColor(R.styleable.EyeButton_backgroundColor, 0);
				} finally {
					// Recycled in finally so that the TypedArray is returned even if reading a
					// colour fails.
					a.recycle();
				}
			} catch (Exception e) { }
		}

		// This runs even without attributes; backgroundColor then stays 0 and nothing is changed.
		updateColors();
	}

	protected boolean hasBackgroundColor() {
		return backgroundColor != 0;
	}

}
