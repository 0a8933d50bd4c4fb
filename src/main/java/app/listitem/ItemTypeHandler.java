package app.listitem;

import android.view.View;
import android.view.ViewGroup;

import app.model2.Item;

/**
 * Maps entities to view types, layouts and view holders for list rows.
 */
public interface ItemTypeHandler {
	
	/**
	 * @return The number of different view types.
	 */
	int getItemTypeCount();
	
	/**
	 * @param entity The entity to show in the view.
	 * @return A value between 0 and {@link #getItemTypeCount()}-1, that identifies 
	 * the view type of the passed entity, or -1 for an unsupported entity.
	 */
	int getItemType(Item entity);
	
	/**
	 * Returns the view holder for an entity. If {@code view} is {@code null}
	 * a new view is inflated for the entity.
	 * @see BaseItemAdapter#getView(Item, View, ViewGroup)
	 */
	ItemViewHolder getView(Item entity, View view, ViewGroup parent);
	
	/**
	 * @return {@code true} in case that the passed view type represents
	 * a separator element.
	 */
	boolean isSeparator(int viewType);
	
	/**
	 * The layout that getView inflates for a view type when no view is passed in to reuse.
	 */
	int getLayoutRes(int viewType);
	
	/**
	 * Holds a single listener, so setting one replaces the previous one. Passing null removes it.
	 */
	void setOnItemBoundListener(OnItemBoundListener listener);
	
	public interface OnItemBoundListener {
		
		/**
		 * The method is called by the handler, when an item was bound to its UI
		 */
		void onItemBound(ItemViewHolder holder, View view, Item item);
	}
}
