/*
 * Flagged item whose values arrive as two parallel pipe-separated strings, primary and secondary.
 * pairValues joins the i-th entries of each into one string. getGroups parses both into
 * ValueGroups once and caches the result until setGroups replaces it. splitGroups gives each group
 * its own copy, and loadEntries fetches the Stand2 rows that a StandFilterQuery built from this
 * item selects.
 */
package app.model2;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.ArrayList;
import java.util.List;

import app.data.Stand2;
import app.data.StandFilterQuery;

public abstract class MultiValueItem extends FlaggedItem {
    protected String primaryValues = null;

    protected String secondaryValues = null;

    private ValueGroup[] groups;

    public MultiValueItem() {
    }

    public MultiValueItem(MultiValueItem source) {
        super(source);
        this.primaryValues = source.primaryValues;
        this.secondaryValues = source.secondaryValues;
        // The groups array is shared with the source, not copied.
        this.groups = source.groups;
    }


    public MultiValueItem[] splitGroups() {
        return GroupUtils.splitGroups(this);
    }

    public String joinWithComma() {
        // Puts the application's hall/stand separator inside each pair and ", " between pairs.
        return joinValues(SymeVexCFApp.getInstance().hallStandSeparator, ", ");
    }

    public String joinValues(String pairSeparator, String betweenPairs) {
        List<String> paired = pairValues(pairSeparator);
        return TextUtils.join(betweenPairs, paired);
    }

    public List<String> pairValues(String pairSeparator) {
        List<String> result = new ArrayList<>();

        if (TextUtils.isEmpty(primaryValues)) {
            return result;
        }
        String[] primary = primaryValues.split("\\|");
        if (primary == null || primary.length == 0) {
            return result;
        }
        String[] secondary = null;

        if (secondaryValues != null) {
            secondary = secondaryValues.split("\\|");
        }

        for (int i = 0; i < primary.length; i++) {
            String prim = primary[i];
            String sec;

            // A missing secondary counts as empty, so extra primaries stand alone.
            if (secondary != null && i < secondary.length) {
                sec = secondary[i];
            } else {
                sec = "";
            }
            // join the 2 values with pairSeparator

            if (!TextUtils.isEmpty(prim) && !TextUtils.isEmpty(sec)) {
                prim = prim + pairSeparator + sec;
            } else if (TextUtils.isEmpty(prim)) {
                prim = sec;
            }

            result.add(prim);
        }
        return result;
    }

    public String getPrimaryValues() {
        return primaryValues;
    }

    public String getSecondaryValues() {
        return secondaryValues;
    }

    public String getItemId() {
        return getId();
    }

    /**
     * The value the stand filter compares with: the own id unless the stands belong to another row.
     */
    public String getForeignKeyValue() {
        return getItemId();
    }

    public abstract String getSubtitle();

    public abstract String getDescription();

    public abstract String getCategory();

    public ValueGroup[] getGroups() {
        // Parsed lazily on first access. Later changes to the value strings are not re-read until
        // setGroups(null) clears the cache.
        if (groups == null) {
            groups = GroupUtils.parseGroups(getPrimaryValues(), getSecondaryValues());
        }
        return groups;
    }

    public void setGroups(ValueGroup[] groups) {
        this.groups = groups;
    }

    public List<Stand2> loadEntries() {
        // The double cast is unchecked, so an element that is not a Stand2 fails only when it is
        // read as one.
        return (List<Stand2>)(List)new StandFilterQuery(this).loadItems(LoadMode.LIST);
    }
}
