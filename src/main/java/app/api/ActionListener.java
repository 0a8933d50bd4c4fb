package app.api;

/**
 * onActionRequested takes a boxed Integer change, so implementations must allow null.
 */
public interface ActionListener {

	void onLoadStarted();

	void onLoadFinished();

	/**
	 * @param enabled enabled state
	 */
	void onStateChanged(boolean enabled);

	/**
	 * @param key change key
	 * @param what model class
	 * @param change change state
	 */
	void onActionRequested(String key, Class what, Integer change);

}
