/*
 * Contract for sources of one entity class's items, loaded as a list or singly by id in a given
 * mode.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Collection;

public interface ItemRepository {
    Class getEntityClass();

    ArrayList<Item> loadItems(LoadMode mode);

    Item loadItem(LoadMode mode, String id);

    Collection<Class> getClasses();
}
