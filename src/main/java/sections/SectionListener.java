/*
 * Callbacks for a build: sections prepared, each section's loaded items, then the finished flat
 * row list.
 */
package sections;

import app.model2.Item;
import app.model2.ItemRepository;

import java.util.List;

public interface SectionListener {
	public void onSectionsPrepared(List<SortSection> sections);

	public void onSectionItemsReady(ItemRepository source, List<Item> items);

	public void onItemsReady(List<Item> items);
}
