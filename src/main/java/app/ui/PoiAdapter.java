/*
 * Lists POI categories with a title, a count and an icon, and each row has a checkbox. The
 * checkbox states are held in a boolean array parallel to the sorted categories. Tapping either
 * the row or the checkbox flips that state and reports it through OnPoiToggledListener. checkById
 * lets callers pre-check categories before the rows are drawn.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.poi.PoiCategory;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.Arrays;

public class PoiAdapter extends ArrayAdapter<PoiCategory> {

	private final Context context;
	private final PoiCategory[] pois;
	private boolean[] checkedStates;
	private OnPoiToggledListener listener;

	public interface OnPoiToggledListener {
		public void onToggled(PoiCategory poi, boolean checked);
	}

	public PoiAdapter(Context context, PoiCategory[] values) {
		super(context, R.layout.list_item_poi, values);
		this.context = context;
		this.pois = values;
		// Sorts the caller's array in place, so positions and checkedStates follow the categories'
		// natural order.
		Arrays.sort(pois);
		checkedStates = new boolean[pois.length];
	}

	/**
	 * The array, not the CheckBox, holds the state. The box is set from the array, so a tap that
	 * toggles the box itself still ends in the array's state.
	 */
	private void toggle(int position, ViewHolder holder, PoiCategory poi) {
		checkedStates[position] = !checkedStates[position];
		holder.checkBox.setChecked(checkedStates[position]);
		listener.onToggled(poi, checkedStates[position]);
	}

	/**
	 * Only sets entries to checked and does not redraw; rows pick up the new state on their next
	 * getView.
	 */
	public void checkById(Integer id) {
		for (int i = 0; i < pois.length; i++) {
			if (pois[i].getId() == id)
				checkedStates[i] = true;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_poi, parent,
					false);

			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.text);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			holder.image = (ImageView) convertView
					.findViewById(R.id.image_view);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PoiCategory poi = pois[position];
		final ViewHolder clickedHolder = holder;

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PoiAdapter.this.toggle(position, clickedHolder, poi);
			}
		});

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PoiAdapter.this.toggle(position, clickedHolder, poi);
			}
		});

		holder.title.setText(poi.getTitle());
		// Each recycled row is reset from the array, so it does not keep another category's check
		// mark.
		holder.checkBox.setChecked(checkedStates[position]);

		// The count is shown in parentheses, so a count of 12 reads "(12)".
		holder.count.setText("(" + poi.getCount() + ")");

		Bitmap bitmap = SymeVexCFApp.getInstance().getBitmapCache().getBitmap(
				poi.getIconKey());
		holder.image.setImageBitmap(bitmap);

		return convertView;
	}

	public void setOnToggleListener(OnPoiToggledListener listener) {
		this.listener = listener;
	}

	static class ViewHolder {
		TextView title;
		CheckBox checkBox;
		ImageView image;
		TextView count;
	}
}
