package app.ordering;

public enum SortOrder {
	NONE,
	COUNTRY,
	S_ORDER_NUMERICS_LAST,
	S_ORDER_NUMERICS_FIRST,
	HALL_AND_BOOTH,
	HALL_AND_S_ORDER,
	CUSTOM,
	MANUAL,
	NOW_NEXT;
	
	/**
	 * Maps "LOCATION" to defValue; any other string must name a constant exactly, or valueOf
	 * throws.
	 */
	public static SortOrder parse(String value, SortOrder defValue) {
		if("LOCATION".equals(value)){
			return defValue;
		}
		return SortOrder.valueOf(value);
	}
}
