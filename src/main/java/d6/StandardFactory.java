/*
 * ObjectFactory that builds a plain BaseRowAdapter, passing all five arguments unchanged;
 * AlternateFactory builds the edit-mode variant from the same arguments.
 */
package d6;

import java.util.ArrayList;

import app.ui.components.DisplayText;

import app.adapter.BaseRowAdapter;

import app.model2.Item;

import app.listitem.ItemTypeHandler;

public final class StandardFactory implements ObjectFactory {
	@Override
	public BaseRowAdapter create(ItemTypeHandler handler, ArrayList<Item> items, int layoutId, DisplayText[] texts, Integer[] values) {
		return new BaseRowAdapter(handler, items, layoutId, texts, values);
	}
}
