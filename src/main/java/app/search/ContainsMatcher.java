/*
 * Case-insensitive substring test of the term against an item's label; unlabeled items never
 * match.
 */
package app.search;

import app.model2.Item;
import app.model2.Labeled;

final class ContainsMatcher implements EntityMatcher {

	public boolean matches(String term, Item item) {
		return (item instanceof Labeled) && ((Labeled)item).getLabel().toLowerCase().contains(term.toLowerCase());
	}
}
