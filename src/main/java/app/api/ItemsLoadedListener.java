/*
 * Callback delivering a loaded list of dated favourites.
 */
package app.api;

import app.favourites.DatedFavourite;

import java.util.List;

public interface ItemsLoadedListener {
	public void onItemsLoaded(final List<DatedFavourite> items);
}
