// Stand-in for kankan android-wheel (kankan.wheel.widget.adapters.AbstractWheelTextAdapter), not served by any registry.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Wheel adapter whose items are text rows built from {@link #getItemText(int)}. */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {

    protected final Context context;
    private int textSize = 24;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** Text size of the items, in sp. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // Only gravity, size and text are set here, whereas the library's text rows also get a
        // grey text colour, a bold sans-serif face and one line.
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setText(getItemText(index));
        return view;
    }
}
