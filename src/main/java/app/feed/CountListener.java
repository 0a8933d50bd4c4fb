/*
 * Callback that receives the full updated list of counts each time they change.
 */
package app.feed;

import java.util.List;

public interface CountListener {
	public void onCountsChanged(List<Long> _rssCounts);
}
