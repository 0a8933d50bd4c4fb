package resources;

/**
 * Klasse mit einer String-ID
 */
public final class StringIds {
	/**
	 * Hard-coded id, not looked up from R at run time.
	 */
	public static final int resourceId = 2131558647;
}
