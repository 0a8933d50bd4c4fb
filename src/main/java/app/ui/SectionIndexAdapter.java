/*
 * Feeds a wheel widget with section labels read from one cursor column. In STANDARD and
 * STAND_POSTFIX mode it lists the column values, optionally only those whose prefix equals a
 * filter. In STAND_PREFIX mode it lists the distinct prefixes. The list is sorted by a
 * number-aware natural order, or by RankedKeyComparator for the HALLE column. setCursor must run
 * first: it builds the prefixes, then the index, and then rewinds the cursor.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.ordering.RankedKeyComparator;
import app.settings.AppLogger;
import app.util.AppUtils;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SectionIndexAdapter extends AbstractWheelTextAdapter {

	/**
	 * Orders labels such as "A9" before "A10". Both skip the non-digit "A" and find their prefixes
	 * equal, and then 9 and 10 are compared as integers, giving 9 - 10 = -1. When the numbers are
	 * equal, the comparison recurses on the text that follows them.
	 */
	private static Comparator<String> naturalOrder = new Comparator<String>() {

		private boolean isDigit(char chr) {
			return chr > '/' && chr < ':';
		}

		/**
		 * @see Comparator#compare(Object, Object)
		 */
		@Override
		public int compare(String o1, String o2) {
			// empty strings are compared as plain text
			if (TextUtils.isEmpty(o1) || TextUtils.isEmpty(o2)) {
				return o1.compareTo(o2);
			}

			// first, split at the dots
			String[] frag1 = o1.split("\\.");
			String[] frag2 = o2.split("\\.");

			// When the text before the first dot is the same, the parts after the dot are compared
			// as plain text, and a value without a dot sorts first: "A3" comes before "A3.2".
			if (frag1[0].equals(frag2[0])) {
				if (frag1.length > 1 && frag2.length > 1) {
					return frag1[1].compareTo(frag2[1]);
				} else {
					return (frag1.length > 1 ? 1 : 0) - (frag2.length > 1 ? 1 : 0);
				}
			}

			// skip leading non digit
			int indexA = 0;
			for (int i = 0; i < o1.length(); i++) {
				if (isDigit(o1.charAt(i)))
					break;
				indexA++;
			}

			int indexB = 0;
			for (int i = 0; i < o2.length(); i++) {
				if (isDigit(o2.charAt(i)))
					break;
				indexB++;
			}

			// find digit sequences
			int start1 = indexA;
			for (int i = start1; i < o1.length(); i++) {
				if (!isDigit(o1.charAt(i)))
					break;
				indexA++;
			}

			int start2 = indexB;
			for (int i = start2; i < o2.length(); i++) {
				if (!isDigit(o2.charAt(i)))
					break;
				indexB++;
			}

			// The prefix is compared only when both labels start with non-digits; a label starting
			// with a digit goes straight to the number comparison.
			if (start1 > 0 && start2 > 0) {
				int prefix = o1.substring(0, start1).compareTo(
						o2.substring(0, start2));
				if (prefix != 0)
					return prefix;
			}

			// translate into ints
			String section1 = o1.substring(start1, indexA);
			String section2 = o2.substring(start2, indexB);

			if (!TextUtils.isEmpty(section1) && !TextUtils.isEmpty(section2)) {
				int i1 = Integer.valueOf(section1);
				int i2 = Integer.valueOf(section2);

				if (i1 == i2) {
					// repeat on rest
					String tail1 = o1.substring(indexA);
					String tail2 = o2.substring(indexB);

					return compare(tail1, tail2);
				} else {
					return i1 - i2;
				}
			} else if (!TextUtils.isEmpty(section1)) {
				// integers are less than non-integers
				return -1;
			} else if (!TextUtils.isEmpty(section2)) {
				// integers are less than non-integers
				return 1;
			} else {
				// plain text comparison
				return o1.compareTo(o2);
			}
		}
	};
	private static boolean DEBUG = false;

	public enum Mode {
		STAND_POSTFIX, STAND_PREFIX, STANDARD
	}

	private Cursor cursor;
	private String columnName;
	private String filter;
	private Mode mode;

	private final List<String> postfixes;
	private final List<String> prefixes;
	/**
	 * Used by loadPrefixes so that each prefix is stored only once in prefixes, in the order it is
	 * first seen.
	 */
	private final Set<String> seenPrefixes;

	public SectionIndexAdapter(Context context, String columnName) {
		super(context);

		setTextSize(20);
		this.mode = Mode.STANDARD;
		this.postfixes = new ArrayList<String>();
		this.prefixes = new ArrayList<String>();
		this.seenPrefixes = new HashSet<String>();
		this.columnName = columnName;
	}

	@Override
	public int getItemsCount() {
		if (cursor != null) {
			if (mode == Mode.STAND_PREFIX)
				return prefixes.size();
			else if (mode == Mode.STAND_POSTFIX)
				return postfixes.size();
			else
				return cursor.getCount();
		}

		// Without a cursor, the wheel still reports one item.
		return 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		String label = getLabel(index);

		// Shortens a two-character prefix ending in a hyphen, so "B-" is shown as "B".
		if (mode == Mode.STAND_PREFIX && label.length() == 2
				&& label.endsWith("-"))
			return label.substring(0, 1);

		return label;
	}

	/**
	 * Returns false only when closing throws; a missing cursor counts as success.
	 */
	public boolean closeCursor() {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				AppLogger.error(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses a substring match, so the first entry in sorted order that contains the label wins. For
	 * example, "12" matches "A 12" and also "A 120".
	 */
	private int indexOfContaining(List<String> values, String label) {
		if (label != null && values != null && values.size() > 0) {
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) == null)
					continue;
				if (values.get(i).contains(label)) {
					return i;
				}
			}
		}

		return -1;
	}

	public String getPostfix(int index) {
		return !postfixes.isEmpty() ? postfixes.get(index) : "";
	}

	/**
	 * In STAND_POSTFIX mode the prefix is removed, so "A 12" becomes "12". In STAND_PREFIX mode
	 * the prefix list entry at the index is used when one exists.
	 */
	public String getLabel(int index) {
		String value = getPostfix(index);

		if (mode == Mode.STAND_POSTFIX) {
			value = stripPrefix(value);
		} else if (mode == Mode.STAND_PREFIX) {
			if (prefixes != null && prefixes.size() > index)
				value = prefixes.get(index);
		}

		return value;
	}

	/**
	 * Prefix mode needs an exact match, while the other modes use a substring match over
	 * postfixes. Returns -1 when nothing matches.
	 */
	public int indexOf(String label) {
		int index = -1;

		if (mode == Mode.STAND_PREFIX) {
			if (prefixes.contains(label))
				index = prefixes.indexOf(label);
		} else {
			index = indexOfContaining(postfixes, label);
		}

		return index;
	}

	public String stripPrefix(String label) {
		String prefix = extractPrefix(label);

		// A label without a prefix is returned unchanged. A single space after the prefix is also
		// dropped, so "B5" gives "5" and "A 12" gives "12".
		if (prefix.length() > 0 && !prefix.equals(label)) {
			if (label.charAt(prefix.length()) == ' ')
				return label.substring(prefix.length() + 1);
			else
				return label.substring(prefix.length());
		} else {
			return label;
		}
	}

	/**
	 * Collects characters up to the first space or digit, so "A 12" gives "A" and "B5" gives "B".
	 * A label with no space or digit, such as "Foyer", gives "" because the whole text would be
	 * prefix.
	 */
	public String extractPrefix(String label) {
		if (TextUtils.isEmpty(label))
			return "";

		StringBuilder prefix = new StringBuilder();

		int i = 0;

		while (i < label.length() && label.charAt(i) != ' '
				&& !Character.isDigit(label.charAt(i))) {
			prefix.append(label.charAt(i));
			i++;
		}

		if (prefix.length() == label.length())
			return "";

		return prefix.toString();
	}

	public synchronized void setCursor(Cursor cursor) {
		setCursor(cursor, null);
	}

	public synchronized void setCursor(Cursor cursor, String filter) {
		this.cursor = cursor;
		this.filter = filter;

		// Prefixes are loaded before the index because in STAND_PREFIX mode the index is copied
		// from them. The final moveToFirst rewinds the cursor that both loads walked through.
		if (cursor != null) {
			loadPrefixes();

			try {
				loadIndex();
			} catch (Exception e) {
				AppLogger.error(e);
			}

			this.cursor.moveToFirst();
		}
	}

	private void loadIndex() {
		if (cursor != null) {
			AppLogger.info("Columns -> " + Integer.toString(cursor.getColumnCount()));
			
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				 AppLogger.info("Column -> " + cursor.getColumnName(i));
			}
			
			if (DEBUG)
				AppLogger.info("initMap");

			postfixes.clear();

			if (mode == Mode.STAND_PREFIX) {
				for (int i = 0; i < prefixes.size(); i++) {
					String prefix = prefixes.get(i);
					postfixes.add(prefix);
				}
			} else {
				String value = "";

				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);

					// If the column is not found, value keeps its previous content, which is "" at
					// the start.
					int columnIndex = AppUtils.getColumnIndexIgnoreCase(cursor, columnName);

					if (columnIndex > -1)
						value = cursor.getString(columnIndex);

					String prefix = extractPrefix(value);
					boolean filterEmpty = TextUtils.isEmpty(filter);
					
					// An empty filter keeps every row. Otherwise only values whose extracted
					// prefix equals the filter are kept, so filter "A" keeps "A 12" but not "B5".
					if (filterEmpty || (prefix != null && prefix.equals(filter))) {
						postfixes.add(value);
					}
				}
			}

			if ("HALLE".equals(columnName)) {
				Collections.sort(postfixes, new RankedKeyComparator());
			} else {
				Collections.sort(postfixes, naturalOrder);
			}
		}
	}

	private void loadPrefixes() {
		if (mode == Mode.STAND_PREFIX && cursor.moveToFirst()) {
			if (DEBUG)
				AppLogger.info("initPrefixes");

			prefixes.clear();
			seenPrefixes.clear();

			// In a do-while loop, continue jumps to the moveToNext condition, so skipped rows
			// still advance the cursor.
			do {
				String value = extractPrefix(AppUtils.getStringColumn(
						cursor, columnName));

				if (value == null || seenPrefixes.contains(value))
					continue;

				seenPrefixes.add(value);
				prefixes.add(value);
			} while (cursor.moveToNext());
		}
	}
}
