/*
 * Holds two integer view identifiers as compile-time constants.
 */
package resources;

/**
 * 
 * Klasse mit View-IDs
 */
public final class ViewIds {
	public static final int secondViewId = 2131362788;
	public static final int firstViewId = 2131362787;
}
