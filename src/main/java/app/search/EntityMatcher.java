/*
 * Contract for deciding whether a search term matches a given item.
 */
package app.search;

import app.model2.Item;

public interface EntityMatcher {
	public boolean matches(String term, Item item);
}
