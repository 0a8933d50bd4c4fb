/*
 * Applies two loaded typefaces, regular and bold, across view hierarchies. loadFonts must run
 * first to fill the static fields. Until both fields are non-null, isInitialized is false,
 * applyFont and applyToolbarFont do nothing and the getters return system defaults. applyFontTo
 * recurses through ViewGroups and restyles each TextView, choosing bold or regular from the view's
 * current typeface.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import app.ui.components.AlignedImageView;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.CircleImageView;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

import app.settings.AppLogger;

public class FontUtils {
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;

    public static String getDefaultFontName() {
        return "";
    }

    public static void applyToolbarFont(Toolbar toolbar) {
        if (toolbar == null) return;
        if (isInitialized()) {

            // To find the title view among the toolbar's children, a marker title "x" is set and
            // the child TextView whose text equals it is styled; the original title is then
            // restored.
            CharSequence title = toolbar.getTitle();
            toolbar.setTitle("x");
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                final View view = toolbar.getChildAt(i);

                if (view instanceof TextView) {
                    final TextView title_txt = (TextView) view;
                    if (title_txt.getText().equals(toolbar.getTitle())) {
                        applyFont(title_txt);
                    }
                }
            }
            toolbar.setTitle(title);
        }
    }

    /**
     * A view already carrying one of the given typefaces is left unchanged. A bold typeface
     * switches to the bold face; any other typeface, including null, switches to regular.
     */
    private static void applyToTextView(TextView textView, Typeface regularTypeface, Typeface boldTypeface) {
        Typeface t = textView.getTypeface();

        if (t != null) {
            if (t == boldTypeface || t == regularTypeface) {
                // the textView is already styled correctly
            } else if (t.isBold()) {
                textView.setTypeface(boldTypeface);
            } else {
                textView.setTypeface(regularTypeface);
            }
        } else {
            textView.setTypeface(regularTypeface);
        }
    }

    /**
     * Recurses through applyFontTo, so nested groups are styled at any depth.
     */
    public static void applyToGroup(ViewGroup viewGroup, Typeface regularTypeface, Typeface boldTypeface) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            applyFontTo(child, regularTypeface, boldTypeface);
        }
    }


    public static void applyFontTo(View view, Typeface regularTypeface, Typeface boldTypeface) {
        if (view instanceof TextView) {
            applyToTextView((TextView) view, regularTypeface, boldTypeface);
        } else if (view instanceof ViewGroup) {
            applyToGroup((ViewGroup) view, regularTypeface, boldTypeface);
        } else if (view instanceof androidx.appcompat.widget.AppCompatImageButton
                || view instanceof androidx.appcompat.widget.AppCompatImageView
                || view instanceof TouchImageView
                || view instanceof CircleImageView
                || view instanceof AlignedImageView
                || view instanceof ProgressBar) {
            // views without text need no font
        } else if (view != null
                && view.getClass() != ImageView.class
                && view.getClass() != View.class) {
            // Other view types are only logged, never restyled; a plain ImageView, a plain View
            // and null are passed over without logging.
            AppLogger.info("class not handled in setFont: " + view.getClass().getCanonicalName());
        }
    }

    public static Typeface getRegularTypeface() {
        return isInitialized() ? regularTypeface : Typeface.DEFAULT;
    }

    public static Typeface getBoldTypeface() {
        return isInitialized() ? boldTypeface : Typeface.DEFAULT_BOLD;
    }

    public static void loadFonts(Context context) {
        // If either lookup yields null, isInitialized stays false and applying fonts remains a
        // no-op.
        regularTypeface = ResourcesCompat.getFont(context, R.font.sourcesanspro_regular);
        boldTypeface = ResourcesCompat.getFont(context, R.font.sourcesanspro_bold);
    }

    public static void applyFont(View view) {
        if (isInitialized()) {
            applyFontTo(view, regularTypeface, boldTypeface);
        }
    }

    public static boolean isInitialized() {
        return regularTypeface != null && boldTypeface != null;
    }
}
