/*
 * Turns two parallel pipe-separated strings into named groups, and splits an item with several
 * groups into one item per group. parseGroups pairs the i-th primary entry with the i-th secondary
 * entry, collects the secondaries under each distinct primary, and sorts each group's values.
 * splitGroups keeps the first group on the source and gives each further group to a copy.
 */
package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class GroupUtils {

    public static MultiValueItem[] splitGroups(MultiValueItem source) {
        ValueGroup[] groups = source.getGroups();
        // With no groups or a single group, nothing changes and null is returned, not an empty
        // array.
        if (groups != null && groups.length > 1) {
            MultiValueItem[] result = new MultiValueItem[groups.length - 1];
            for (int i = 1; i < groups.length; i++) {
                result[i - 1] = (MultiValueItem) source.copy();
                // we set only one group to the new copy
                result[i - 1].setGroups(new ValueGroup[]{groups[i]});
            }
            // we retain only the first group
            source.setGroups(new ValueGroup[]{groups[0]});
            return result;
        }
        return null;
    }

    public static ValueGroup[] parseGroups(String primaryValues, String secondaryValues) {
        if (TextUtils.isEmpty(primaryValues)) {
            return new ValueGroup[0];
        }
        // split drops trailing empty strings, so "a|b||" yields two entries, and a string of only
        // separators yields an empty array.
        String[] primary = primaryValues.split("\\|");
        if (primary == null || primary.length == 0) {
            return new ValueGroup[0];
        }
        String[] secondary = null;
        if (secondaryValues != null) {
            secondary = secondaryValues.split("\\|");
        }
        HashMap<String, ArrayList<String>> groups = new HashMap<>();
        for (int i = 0; i < primary.length; i++) {
            // An empty primary is skipped, and the secondary at the same index is dropped with it.
            if (TextUtils.isEmpty(primary[i])) {
                continue;
            }
            ArrayList<String> second = groups.get(primary[i]);
            if (second == null) {
                second = new ArrayList<>();
                groups.put(primary[i], second);
            }
            // A shorter secondary list leaves the extra primaries with empty groups. For example,
            // primary "H1|H2|H1" with secondary "A3|B1|A1" gives H1 with [A1, A3] and H2 with
            // [B1].
            if (secondary != null && i < secondary.length) {
                if (!TextUtils.isEmpty(secondary[i])) {
                    second.add(secondary[i]);
                }
            }
        }
        int k = 0;
        ValueGroup[] result = new ValueGroup[groups.size()];
        // HashMap iteration order is not defined, so group order need not follow the input.
        for (Map.Entry<String, ArrayList<String>> item : groups.entrySet()) {
            String[] values = new String[item.getValue().size()];
            item.getValue().toArray(values);

            // Natural string order is used, so "10" sorts before "9". Duplicate values are kept.
            Arrays.sort(values, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            result[k] = new ValueGroup(item.getKey(), values);
            k++;
        }
        return result;
    }
}
