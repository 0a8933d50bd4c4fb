/*
 * Helpers over ItemRepository.loadItems that cast the results, unchecked, to the caller's item
 * type: either the first item or null, or the whole list.
 */
package app.model2;

import java.util.ArrayList;

public final class RepositoryUtils {
    public static <T extends Item> T loadFirst(ItemRepository r, LoadMode mode){
        ArrayList<Item> lst = r.loadItems(mode);
        // A null or empty result gives null. A wrong cast fails only where the caller uses the
        // element.
        return lst == null || lst.isEmpty() ? null : (T)lst.get(0);
    }

    public static <T extends Item> ArrayList<T> loadAll(ItemRepository r, LoadMode mode){
        return (ArrayList<T>)r.loadItems(mode);
    }
}
