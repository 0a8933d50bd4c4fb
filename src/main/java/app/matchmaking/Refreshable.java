/*
 * Declares a single refresh callback that asks an implementation to reload its content.
 */
package app.matchmaking;

public interface Refreshable {
	void refresh();
}
