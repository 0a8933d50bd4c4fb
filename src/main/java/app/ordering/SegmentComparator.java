/*
 * Orders multi-value items by the name of their first value group through RankedKeyComparator, and
 * breaks ties with a natural string compare of the item name or title.
 */
package app.ordering;

import app.model2.Item;
import app.model2.MultiValueItem;
import app.model2.Named;
import app.model2.ValueGroup;
import java.util.Comparator;

/**
 * Compares Groups using {@link RankedKeyComparator}.
 *
 */
@SuppressWarnings("rawtypes")
public class SegmentComparator implements Comparator<Item> {

	/**
	 * Built once per comparator; RankedKeyComparator loads its stand lookup in its own
	 * constructor.
	 */
	protected final RankedKeyComparator rankComparator = new RankedKeyComparator();
	protected final NaturalStringComparator naturalComparator  = new NaturalStringComparator();
	
	@SuppressWarnings("unchecked")
	@Override
	public int compare(Item lhs, Item rhs) {
		
		int r = 0;


		if (!(lhs instanceof MultiValueItem && rhs instanceof MultiValueItem)) {
			throw new RuntimeException("Invalid data both entities must implement " + MultiValueItem.class.toString());
		}

		MultiValueItem lSegs =  (MultiValueItem) lhs;
		MultiValueItem rSegs =  (MultiValueItem) rhs;
		r = compareSegments(lSegs, rSegs);
		
		
		if (r == 0) 
		{

			// Named items are tied by name, others by title; NaturalStringComparator returns 0
			// unless both values are strings.
			if (lhs instanceof Named) {
				String lName = ((Named) lSegs).getName();
				String rName = ((Named) rSegs).getName();
				r = naturalComparator.compare(lName, rName);
			} else {
				String lName = lSegs.getTitle();
				String rName = rSegs.getTitle();
				r = naturalComparator.compare(lName, rName);
			}
		}
		
		
		return r;
	}

	

	/**
	 * Only compares the first group!
	 */
	public int compareSegments(MultiValueItem lSegs, MultiValueItem rSegs) {
		int r;
		
		// Items with no groups, null or empty, sort before items that have some, and two such
		// items tie here.
		if (lSegs.getGroups() == null || lSegs.getGroups().length <= 0) {
		
				if (rSegs.getGroups() == null || rSegs.getGroups().length <= 0) {
					r = 0;
				} else {
					r = -1;
				}

		} else {
		
			if (rSegs.getGroups() == null || rSegs.getGroups().length <= 0) {
				r = 1;
			} else {

				ValueGroup lSeg = lSegs.getGroups()[0];
				ValueGroup rSeg = rSegs.getGroups()[0];
				String lKey = lSeg.getName();
				String rKey = rSeg.getName();

				// Only the name of group 0 is compared. Keys such as "3.1" and "3.2" share the
				// prefix before the dot, so if stands with those names exist they are ranked by
				// floor; otherwise they are ordered naturally.
				r = rankComparator.compare(lKey, rKey);
			}
		}
		return r;
	}

}
