/*
 * Static helpers that find a child view by id through View.findViewById, cast it to the requested
 * widget class, and in some cases attach a listener or text watcher before returning it. A view of
 * another class causes a ClassCastException. The helpers that attach listeners call a method on
 * the result, so the id must exist in the view.
 */
package app.favorites.ui;

import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.views.CircleImageView;

public final class ViewFinders {

    @Deprecated
    public static View findView(View view, int id) {
        return view.findViewById(id);
    }

    @Deprecated
    public static Button findButton(View view, int id) {
        return (Button) findView(view, id);
    }

    @Deprecated
    public static ImageView findImageView(View view, int id) {
        return (ImageView) findView(view, id);
    }

    @Deprecated
    public static CircleImageView findCircleImageView(View view, int id) {
        return (CircleImageView) findView(view, id);
    }

    public static CheckBox findCheckBox(View view, int id) {
        return (CheckBox) findView(view, id);
    }

    @Deprecated
    public static TextView findTextView(View view, int id) {
        return (TextView) findView(view, id);
    }

    @Deprecated
    public static EditText findEditText(View view, int id) {
        return (EditText) findView(view, id);
    }

    @Deprecated
    public static LinearLayout findLinearLayout(View view, int id) {
        return (LinearLayout) findView(view, id);
    }

    /**
     * addTextChangedListener adds to the existing watchers, so calling this twice on one field
     * registers the watcher twice.
     */
    public static EditText findEditTextWithWatcher(View view, int id, TextWatcher watcher) {
        EditText editText = (EditText) findView(view, id);
        editText.addTextChangedListener(watcher);
        return editText;
    }

    /**
     * setOnCheckedChangeListener replaces any listener already set on the checkbox.
     */
    public static CheckBox findCheckBoxWithListener(View view, int id, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = findCheckBox(view, id);
        checkBox.setOnCheckedChangeListener(listener);
        return checkBox;
    }

    /**
     * Like findEditTextWithWatcher, but the result is cast to AutoCompleteTextView, so its
     * suggestion methods can be used.
     */
    public static AutoCompleteTextView findAutoCompleteTextView(View view, int id, TextWatcher watcher) {
        AutoCompleteTextView textView = (AutoCompleteTextView) findView(view, id);
        textView.addTextChangedListener(watcher);
        return textView;
    }

    /**
     * setOnClickListener replaces any earlier click listener and also makes the button clickable.
     */
    public static Button findButtonWithListener(View view, int id, View.OnClickListener listener) {
        Button button = findButton(view, id);
        button.setOnClickListener(listener);
        return button;
    }

}
