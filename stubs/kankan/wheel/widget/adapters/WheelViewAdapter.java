// Stand-in for kankan android-wheel (kankan.wheel.widget.adapters.WheelViewAdapter), not served by any registry.
package kankan.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The library's interface also declares getEmptyItem(View, ViewGroup), for the blank rows of a
 * wheel; this stub leaves it out.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
