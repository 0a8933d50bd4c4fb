/*
 * ObjectFactory that builds an EditModeAdapter rather than a plain BaseRowAdapter, passing all
 * five arguments through unchanged.
 */
package d6;

import java.util.ArrayList;

import app.ui.components.DisplayText;

import app.adapter.BaseRowAdapter;
import app.adapter.EditModeAdapter;

import app.model2.Item;

import app.listitem.ItemTypeHandler;

public final class AlternateFactory implements ObjectFactory {
	@Override
	public BaseRowAdapter create(ItemTypeHandler handler, ArrayList<Item> items, int layoutId, DisplayText[] texts, Integer[] values) {
		return new EditModeAdapter(handler, items, layoutId, texts, values);
	}
}
