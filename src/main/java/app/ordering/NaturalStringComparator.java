package app.ordering;

import java.util.Comparator;

/**
 * Natural string comparator: compares strings chunk by chunk, ordering runs of digits numerically.
 */
@SuppressWarnings("rawtypes")
public class NaturalStringComparator implements Comparator {
	
	private final boolean isDigit(char ch) {
		// Only ASCII '0' to '9' count as digits; other Unicode digits are treated as text.
		return ch >= 48 && ch <= 57;
	}

	/** Returns the run of digits or non-digits starting at offset. **/
	private final String nextChunk(String string, int stringLength, int offset) {

		StringBuilder result = new StringBuilder();
		// The first character is always taken, so a chunk is at least one long and the loop in
		// compare always advances. Requires offset < stringLength.
		char ch = string.charAt(offset);
		result.append(ch);
		offset++;
		boolean digit = isDigit(ch);
		while (offset < stringLength) {
			ch = string.charAt(offset);
			if (isDigit(ch) != digit)
				break;
			result.append(ch);
			offset++;
		}

		return result.toString();
	}

	@Override
	public int compare(Object lhs, Object rhs) {

		int result = 0;

		// If either argument is not a String, they compare as equal.
		if ((lhs instanceof String) && (rhs instanceof String)) {

			String thisString = (String) lhs;
			String thatString = (String) rhs;

			int thisLength = thisString.length();
			int thatLength = thatString.length();

			int thisOffset = 0;
			int thatOffset = 0;

			while ((thisOffset < thisLength) && (thatOffset < thatLength)) {

				// Compare digit and non-digit chunks
				String thisChunk = nextChunk(thisString, thisLength, thisOffset);
				thisOffset += thisChunk.length();
				String thatChunk = nextChunk(thatString, thatLength, thatOffset);
				thatOffset += thatChunk.length();

				// Compare chunks
				result = 0;

				if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
					// If both chunks contain numeric characters, sort them numerically
					int thisChunkLength = thisChunk.length();
					// The longer run is the larger number: "100" vs "99" gives 3 - 2 = 1. Leading
					// zeros count toward the length, so "007" sorts after "8".
					result = thisChunkLength - thatChunk.length();
					if (result == 0) {
						for (int i = 0; i < thisChunkLength; i++) {
							result = thisChunk.charAt(i) - thatChunk.charAt(i);
							if (result != 0) {
								return result;
							}
						}
					}
				} else {
					result = thisChunk.compareTo(thatChunk);
				}

				if (result != 0)
					return result;
			}
			// All chunks matched, so the shorter string goes first: "a1" vs "a1b" gives 2 - 3 =
			// -1.
			result = thisLength - thatLength;

		}
		return result;
	}
}
