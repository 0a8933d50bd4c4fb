package app.ordering;

import android.text.TextUtils;

import app.data.Stand;
import app.lookup.RequestFactory;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comparator for segment keys (like number & names of show halls). Keys sharing the same prefix before the
 * first dot are ordered by the floor value of the matching {@link Stand} from {@link RequestFactory#fetchItems()}.<br/>
 * Otherwise the {@link NaturalStringComparator} is used.
 * 
 *
 */
public class RankedKeyComparator implements Comparator<String>{

	protected final Map<String, Stand> rankedItems;
	protected final NaturalStringComparator naturalComparator;
	
	public RankedKeyComparator() {
		super();
		// Stands are read once, here. For duplicate names the last stand wins, and stands added
		// later are never seen.
		final List<Stand> items = RequestFactory.fetchItems();
		rankedItems = new HashMap<String, Stand>();

		for (Stand item : items) {
			rankedItems.put(item.getName(), item);
		}
		naturalComparator  = new NaturalStringComparator();
	}
	
	@Override
	public int compare(String lKey, String rKey) {
		
		if (TextUtils.isEmpty(lKey)) {
			if (TextUtils.isEmpty(rKey)) {
				return 0;
			} else {
				return -1;
			}
		} else if (TextUtils.isEmpty(rKey)) {
			return 1;
		}

		int lDot = lKey.indexOf('.');
		int rDot = rKey.indexOf('.');

		// The dot must sit at the same index, not at 0. So "A.1" and "A.2" share prefix "A", while
		// "A.1" and "AB.1" fall back to natural order.
		if (lDot > 0 && rDot > 0 && lDot == rDot) {
			String lPrefix = lKey.substring(0, lDot);
			String rPrefix = rKey.substring(0, rDot);

			if (lPrefix.equals(rPrefix)) {
				// Lookup uses the full key. If either key is unknown, natural order decides; equal
				// floors return 0 even for different keys.
				Stand lItem = rankedItems.get(lKey);
				Stand rItem = rankedItems.get(rKey);

				if ((lItem != null) && (rItem != null)) {
					// Uses the sign of the float difference, so floors 1.5 and 1.0 still give 1.
					float delta = lItem.getFloor() - rItem.getFloor();
					if (delta < 0) {
						return -1;
					} else if (delta > 0) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		}
		// Otherwise fall back to natural ordering
		return naturalComparator.compare(lKey, rKey);
		
	}

	
}
