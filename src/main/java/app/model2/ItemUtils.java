/*
 * Helpers that reduce item lists by id, keeping the first occurrence of each id in input order.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;

public class ItemUtils {
    public static List<String> extractIds(List<? extends Item> source){
        List<String> ids = new ArrayList<>(source.size());

        for (Item i : source) {
            // contains is a linear scan, so the pass is quadratic in the list size.
            if (!ids.contains(i.getId())) {
                ids.add(i.getId());
            }
        }
        return ids;
    }

    public static  <T extends Item> List<T> removeDuplicates(List<T> source) {
        List<T> result = new ArrayList<>();
        for (T other : source) {
            boolean skip = false;

            for (Item i : result) {
                // Items compare by id alone, so a later item with the same id is dropped even if
                // its other fields differ.
                if (i.getId().equals(other.getId())) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                result.add(other);
            }
        }
        return result;
    }
}
