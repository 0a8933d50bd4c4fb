/*
 * Shows a list of halls, each row with the hall name and an up or down arrow icon, and reports a
 * tapped hall to an OnHallSelectedListener. Rows before splitIndex get the up icon and the rest
 * get the down icon, so one list can show halls on two sides of a split. measureWidth estimates
 * how wide the list must be for its longest name, and it can be called before any row is drawn.
 */
package app.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.Stand;
import app.util.FontUtils;
import de.teldatix.android.eyeguidecf.bauma16.R;

public class HallLevelAdapter extends ArrayAdapter<Stand> {
	private final Context context;
	/**
	 * Position boundary: rows at positions below it get the up icon, and rows at or above it get
	 * the down icon.
	 */
	private final int splitIndex;
	private final Stand[] halls;
	private OnHallSelectedListener listener;

	public interface OnHallSelectedListener {
		public void onHallSelected(Stand hall);
	}

	public HallLevelAdapter(Context context, int splitIndex,
			Stand[] values, OnHallSelectedListener listener) {
		super(context, R.layout.list_item_hall_level, values);
		this.context = context;
		this.splitIndex = splitIndex;
		this.halls = values;
		this.listener = listener;
	}

	/**
	 * Adds the widest name to a 54dp icon and an 8dp margin. For example, with density and
	 * scaledDensity of 2, a 50px name gives 100 + 108 + 16 = 224px. With no halls, only the icon
	 * and margin count.
	 */
	public int measureWidth(DisplayMetrics displayMetrics) {
		int maxWidth = 0;
		int imageWidth = (int) Math.ceil(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				54, displayMetrics));
		int margin = (int) Math.ceil(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				8, displayMetrics));

		if (halls != null && halls.length > 0) {
			Paint font = new Paint();
			Rect rect = new Rect();

			font.setTypeface(FontUtils.getRegularTypeface());
			// The text size is set in raw pixels here; the sp scaling is applied once to the
			// widest result afterwards.
			font.setTextSize(14);

			for (int i = 0; i < halls.length; i++) {
				if (halls[i] != null && halls[i].getName() != null) {
					int width = (int) Math.ceil(font.measureText(halls[i].getName()));
					if (width > maxWidth)
						maxWidth = width;
				}
			}

			// could be off, since Android considers a "sp"-dimension depending on the
			// systems default text size (varying on the version, but sometimes also being a fixed value)
			maxWidth = (int) Math.ceil(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP,
					maxWidth, displayMetrics));
		}

		return maxWidth + imageWidth + margin;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int splitI= splitIndex;
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_hall_level,
					parent, false);

			holder = new ViewHolder();

			holder.label = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.image_view);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Stand hall = halls[position];

		// The listener is set again on every call because a recycled row would otherwise keep the
		// previous hall.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onHallSelected(hall);
			}
		});

		holder.label.setText(hall.getName());
		holder.icon.setImageResource(position < splitI ? R.drawable.navbarup
				: R.drawable.navbardown);

		return convertView;
	}

	static class ViewHolder {
		TextView label;
		ImageView icon;
	}
}
