package app.ordering;

import app.model2.Item;
import app.model2.MultiValueItem;
import app.model2.ValueGroup;

/**
 * Compares items by their first {@link ValueGroup}, joining its name and values, using {@link NaturalStringComparator}. 
 * 
 *
 */
public final class SegmentTextComparator extends SegmentComparator {

	
	private String joinSegments(ValueGroup lhs) {
		// Name and values are joined with spaces, so each value stays its own number: name "A" with
		// values "1" and "2" gives "A 1 2". A null name or values array throws.
		StringBuffer ret = new StringBuffer(lhs.getName());
		String[] vals = lhs.getValues();
		for (String s : vals) {
			ret.append(' ').append(s);
		}
		return ret.toString();
	}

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
		
			// Reached with r == 0, so either both items lack groups or their first group names
			// rank equal.
			if ((lSegs.getGroups() != null) && (rSegs.getGroups() != null)
					&& (lSegs.getGroups().length > 0) && (rSegs.getGroups().length > 0)) {
	
				ValueGroup lSeg = lSegs.getGroups()[0];
				ValueGroup rSeg = rSegs.getGroups()[0];
				String lName = joinSegments(lSeg);
				String rName = joinSegments(rSeg);
				r =  naturalComparator.compare(lName, rName);
				

			} else {
				// Here neither item has groups, since compareSegments returns nonzero when only
				// one has them.
				String lName = lSegs.getTitle();
				String rName = rSegs.getTitle();
				r =  naturalComparator.compare(lName, rName);
			}
		}
		
		
		return r;
	}

	
	
}
