// Stand-in for kankan android-wheel (kankan.wheel.widget.adapters.NumericWheelAdapter), not served by any registry.
package kankan.wheel.widget.adapters;

import android.content.Context;

/** The numbers minValue..maxValue as wheel items. */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // The value is always plain Integer.toString here, whereas the library's adapter can also
        // take a String.format pattern for the item text.
        return Integer.toString(minValue + index);
    }
}
