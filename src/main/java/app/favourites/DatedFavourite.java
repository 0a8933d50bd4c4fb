/*
 * Pairs a Favourite's order, state and title with a last-modified date, stored as given and not
 * copied.
 */
package app.favourites;

import app.items.Favourite;

import java.util.Date;

public final class DatedFavourite extends Favourite {

    private final Date modified;

    public DatedFavourite(Integer order, Integer state, String titel, Date modified) {
        super(order,state,titel);
        this.modified = modified;
    }
    public Date getModified() {
        return modified;
    }
}
