/*
 * Supplies list-row views for the theme filter dialog's items. getItemType sorts each item into
 * one of four type codes, and getLayoutRes and getTagId map each code to a layout and to a
 * view-tag key. createViewHolder reads that key from the view and reuses the holder stored there,
 * or builds a new holder and stores it under the key. Unknown item classes flow through as -1 and
 * end in a null holder.
 */
package app.themefilter;

import android.view.View;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.listitem.BaseItemAdapter;
import app.listitem.ItemViewHolder;
import app.model2.Item;

/**
 * Adapter used to provide views for items in {@link ThemeFilterDialog}.
 */
final class ThemeAdapter extends BaseItemAdapter {

	/**
	 * Codes run from 0 to 3, matching the count of 4 from getItemTypeCount; a root FilterEntry
	 * gets 0 and any other FilterEntry gets 2.
	 */
	private static final int TYPE_THEME_ROOT = 0;
	private static final int TYPE_EDIT_TEXT = 1;
	private static final int TYPE_THEME_LEAF = 2;
	private static final int TYPE_THEME_CHECK = 3;

	@Override
	public int getItemType(Item item) {
		if (item instanceof FilterEntry) {
			return ((FilterEntry) item).isRoot() ? TYPE_THEME_ROOT : TYPE_THEME_LEAF;
		} else if (item instanceof FilterItem) {
			return TYPE_EDIT_TEXT;
		} else if (item instanceof ThemeItem) {
			return TYPE_THEME_CHECK;
		} else {
			return -1;
		}
	}

	@Override
	public int getLayoutRes(int type) {
		switch (type) {
		case TYPE_THEME_ROOT:
			return R.layout.list_item_theme_info;
		case TYPE_EDIT_TEXT:
			return R.layout.list_item_filter_text_input;
		case TYPE_THEME_LEAF:
		case TYPE_THEME_CHECK:
			return R.layout.list_item_theme_check;
		default:
			return -1;
		}
	}

	/**
	 * Key under which createViewHolder caches a holder on its view; the leaf and check types share
	 * one key.
	 */
	public int getTagId(int type) {
		switch (type) {
		case TYPE_THEME_ROOT:
			return R.id.list_item_theme_info_tag_id;
		case TYPE_EDIT_TEXT:
			return R.id.list_item_edit_text_tag_id;
		case TYPE_THEME_LEAF:
		case TYPE_THEME_CHECK:
			return R.id.list_item_theme_check_tag_id;
		default:
			return -1;
		}
	}

	@Override
	protected ItemViewHolder createViewHolder(int type, View convertView) {
		ItemViewHolder holder = null;
		int tagId = getTagId(type);
		Object tag = convertView.getTag(tagId);
		switch (type) {
		case TYPE_THEME_ROOT:
			// Leaf and check views share a layout and a tag key, so a view may hold the other
			// holder class; the instanceof test then fails and the new holder overwrites it.
			if (tag != null && tag instanceof ThemeInfoHolder) {
				holder = (ThemeInfoHolder) tag;
			} else {
				holder = new ThemeInfoHolder(convertView);
				convertView.setTag(tagId, holder);
			}
			break;
		case TYPE_EDIT_TEXT:
			if (tag != null && tag instanceof FilterViewHolder) {
				holder = (FilterViewHolder) tag;
			} else {
				holder = new FilterViewHolder(convertView);
				convertView.setTag(tagId, holder);
			}
			break;
		case TYPE_THEME_LEAF:
			if (tag != null && tag instanceof ThemeCheckHolder) {
				holder = (ThemeCheckHolder) tag;
			} else {
				holder = new ThemeCheckHolder(convertView);
				convertView.setTag(tagId, holder);
			}
			break;
		case TYPE_THEME_CHECK:
			if (tag != null && tag instanceof ThemeViewHolder) {
				holder = (ThemeViewHolder) tag;
			} else {
				holder = new ThemeViewHolder(convertView);
				convertView.setTag(tagId, holder);
			}
			break;
		// Unknown types, such as -1 from getItemType, yield a null holder.
		default:
			break;
		}
		return holder;
	}

	@Override
	public int getItemTypeCount() {
		return 4;
	}

	@Override
	public boolean isSeparator(int type) {
		return false;
	}

	public ThemeAdapter() {
		super();
	}

}
