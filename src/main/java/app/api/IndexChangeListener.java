/*
 * Callbacks reporting an index added, removed, changed or moved at a position.
 */
package app.api;

public interface IndexChangeListener { 

	public void onIndexAdded (int originalPosition); 

	public void onIndexRemoved (int originalPosition); 

	public void onIndexChanged (int originalPosition); 

	public void onIndexMoved(int originalPosition);
}
