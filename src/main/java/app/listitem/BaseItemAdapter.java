/*
 * Turns a list entity into a bound row. getView asks the subclass for the entity's type number and
 * inflates and fonts a row only when no recycled view is passed. It then gets that type's holder
 * from createViewHolder, tells the optional bound listener, tints pinned rows and finally binds.
 * Subclasses supply the type, layout and holder mappings.
 */
package app.listitem;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.model2.BaseItem;
import app.model2.Item;
import app.util.FontUtils;

public abstract class BaseItemAdapter implements ItemTypeHandler {
	protected LayoutInflater inflater;
	protected OnItemBoundListener itemBoundListener = null;

	@Override
	public ItemViewHolder getView(Item item, View view, ViewGroup parent) {
		int type;
		ItemViewHolder holder = null;
		
		type = getItemType(item);

		if (type == -1) {
			throw new RuntimeException("Undefined entity type " + item.getClass().toString());
		}
		
		if (view == null) {
			view = inflate(getLayoutRes(type), parent);
			FontUtils.applyFont(view);
		}
		
		holder = createViewHolder(type, view);
		
		// createViewHolder gives null for a type it has no case for.
		if (holder == null) {
			throw new RuntimeException("item is null probably Undefined entity type");
		}

		// The listener runs before bind, so it sees the holder before this item's data is set on
		// it.
		if (this.itemBoundListener != null) {
			this.itemBoundListener.onItemBound(holder, view, item);
		}

		//background color change will be applied to list item regarding list mode
		if(view instanceof LinearLayout) {
			// Only pinned BaseItem rows are recoloured. Checked ones get the premium list colour,
			// or light gray when that setting is 0; unchecked ones go transparent. Other rows keep
			// the background the recycled view already had.
			if(item instanceof BaseItem && ((BaseItem) item).isPinned()) {
				if (((BaseItem) item).isChecked()) {
					int color = holder.getCachedMode() != 0 ? holder.getCachedMode() : Color.LTGRAY;
					view.setBackgroundColor(color);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		holder.bind(item);
		
		return holder;
	}

	protected abstract ItemViewHolder createViewHolder(int type, View view);

	protected View inflate(int layout, ViewGroup parent) {
		// The inflater is fetched once from the first parent's context and then reused.
		if (inflater == null) {
			inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		// the view is not attached to the parent here
		return inflater.inflate(layout, parent, false);
	}
	
	@Override
	public void setOnItemBoundListener(OnItemBoundListener listener) {
		this.itemBoundListener = listener;
	}
}
