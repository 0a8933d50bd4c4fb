/*
 * Contract for catalog entries: catalog key, entity type, selectability and rank.
 */
package app.model3;

import app.favourites.EntityType;

public interface Exhibitable extends Identifiable {

    String getCatalogKey();

    EntityType getType();

    boolean isSelectable();

    int getRank();
}
