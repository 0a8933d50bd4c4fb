/*
 * Declares one creation method that turns a handler, an item list, a layout id, texts and values
 * into a BaseRowAdapter; each implementation picks the concrete adapter class.
 */
package d6;

import java.util.ArrayList;

import app.ui.components.DisplayText;

import app.adapter.BaseRowAdapter;

import app.model2.Item;

import app.listitem.ItemTypeHandler;

public interface ObjectFactory {
   BaseRowAdapter create(ItemTypeHandler handler, ArrayList<Item> items, int layoutId, DisplayText[] texts, Integer[] values);
}
