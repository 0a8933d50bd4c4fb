package app.api;

/**
 * Listener interface used to notify on load state.
 */
public interface LoadListener {

	/**
	 * Triggered in case the load completed without any errors.
	 */
	void onComplete();

	/**
	 * Triggered in case the load failed.
	 * 
	 * @param ex load exception
	 * @param code error code
	 */
	void onFailed(Exception ex, int code);

}
