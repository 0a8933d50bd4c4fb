/*
 * Checks FilterSet's JSON round trip and its rule for when a filter is empty. The first test fills
 * in every part: theme ids and title, a column condition, flags, an exclude, a current theme and
 * an entity class. It writes the filter with toJson, reparses the string, reads it with fromJson
 * and compares each part. The second test shows that unchecked flags, excludes and empty column
 * conditions alone leave a filter empty that serialises as {}, until one flag is checked.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.exhibitor.Company;
import app.model2.FilterCondition;
import app.themefilter.ThemeItem;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * The theme filter's result as the list keeps it in its state tag: every part of a FilterSet
 * comes back from its JSON, and what counts as an empty filter.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterSetJsonTest {

    @Test
    public void everyPartOfAFilterSurvivesItsJson() throws Exception {
        FilterSet filter = new FilterSet();
        filter.putTheme("Products", Arrays.asList("t2", "t4"), "Cranes, Tower cranes");
        filter.addColFilter(R.string.city_text, new FilterCondition("FIRMEN", "STADT", "Mun", FilterCondition.MatchType.INNER));
        filter.addFlagFilter("withPhoto", true);
        filter.addFlagFilter("confirmedOnly", false);
        filter.addExclude("t9");
        filter.setCurrentTheme("t1");
        filter.setEntityClass(Company.class);

        // Parsing the toString output rather than passing the JSONObject on checks that the
        // written text is valid JSON, as it is stored in the state tag.
        FilterSet back = FilterSet.fromJson(new JSONObject(filter.toJson().toString()));

        assertEquals(Arrays.asList("t2", "t4"), new ArrayList<>(back.getThemeIds("Products")));
        assertEquals("Cranes, Tower cranes", back.getThemeTitle("Products"));
        Map.Entry<Integer, FilterCondition> col = back.getColFilters().get(0);
        assertEquals(R.string.city_text, (int) col.getKey());
        assertEquals("Mun", col.getValue().getValue());
        // INNER matching wraps the value in %% on both sides for the like pattern, and toSql
        // yields only the table, the column and the like operator, without the value.
        assertEquals("%%Mun%%", col.getValue().getPattern());
        assertEquals(" FIRMEN.STADT like", col.getValue().toSql());
        // isChecked2 returns the stored checked state of each flag, the true one and the false one
        // alike.
        assertTrue(back.findFlagFilter("withPhoto").isChecked2());
        assertFalse(back.findFlagFilter("confirmedOnly").isChecked2());
        assertEquals(Arrays.asList("t9"), back.getExcludes());
        assertEquals("t1", back.getCurrentTheme());
        assertEquals(Company.class, back.getEntityClass());
    }

    @Test
    public void uncheckedFlagsAndExcludesAloneLeaveTheFilterEmpty() throws Exception {
        FilterSet filter = new FilterSet();
        filter.addFlagFilter("onlySuitable", false);
        filter.addExclude("t9");
        filter.addColFilter(R.string.city_text, new FilterCondition("FIRMEN", "STADT", "", FilterCondition.MatchType.INNER));
        // An empty column value, an unchecked flag and an exclude on its own count as nothing, so
        // isEmptyOrNull holds and toJson writes an empty object.
        assertTrue(FilterSet.isEmptyOrNull(filter));
        assertEquals("{}", filter.toJson().toString());
        // Checking the one flag is enough to make the filter non-empty.
        filter.findFlagFilter("onlySuitable").setChecked(true);
        assertFalse(filter.isEmpty());
        // the flag's label is the string of its key, a key without one shows as it is
        assertEquals("Only suitable matches", new ThemeItem("onlySuitable", true).getSubtitle());
        assertEquals("custom", new ThemeItem("custom", true).getSubtitle());
    }
}
