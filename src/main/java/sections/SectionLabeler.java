/*
 * Comparator that also gives each item a header title, a grouping key and a description.
 */
package sections;

import app.model2.Item;

import java.util.Comparator;
import java.util.List;

public interface SectionLabeler extends Comparator<Item> {
	String getSectionTitle(List<Item> items, Item item);

	String getKey(List<Item> items, Item item);

	String getDescription(List<Item> items, Item item);
}
