/*
 * Builds Topic and Company items from one-row MatrixCursors that use the same column lists the
 * app's queries use, wraps them in in-memory RepositoryBase sources and hands those to
 * SortedSectionBuilder. rows flattens the resulting adapter into strings, so a whole list can be
 * compared at once. The first test covers letter headers with numbers first or last, lists without
 * headers, and a refused sort mode. The second covers type headers in a mixed list and the text
 * filter.
 */
package sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.BaseRowAdapter;
import app.exhibitor.Company;
import app.exhibitor.FirmListQuery;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.RepositoryBase;
import app.model2.TextItem;
import app.ordering.SortOrder;
import app.topics.Topic;
import app.topics.TopicQuery;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * How the lists are built: sorting by sort order with letter headers (numbers first or
 * last), type headers when one list holds several kinds, and the local text filter.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionBuildingTest {

    /**
     * Drops the table prefix, e.g. "T.ID, T.NAME" with table T gives columns ID and NAME. A short
     * row is padded with nulls to the column count and a longer one makes arraycopy throw.
     * moveToFirst leaves the cursor on the row that the readers expect to read.
     */
    private static MatrixCursor cursorOf(String qualifiedColumns, String table, Object[] row) {
        List<String> names = new ArrayList<>();
        for (String c : qualifiedColumns.split(",")) names.add(c.trim().replace(table + ".", ""));
        MatrixCursor cursor = new MatrixCursor(names.toArray(new String[0]));
        Object[] full = new Object[names.size()];
        System.arraycopy(row, 0, full, 0, row.length);
        cursor.addRow(full);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Values are matched to TopicQuery.COLUMNS by position, so any change to that list must be
     * mirrored here.
     */
    private static Topic topic(String id, String title, String order) {
        return new Topic().readFromCursor(cursorOf(TopicQuery.COLUMNS, "THEMEN",
                new Object[]{id, id, "-1", "-1", title, order, null, 0}));
    }

    /**
     * S_ORDER is set to the name, so companies sort by name.
     */
    private static Company company(String id, String name) {
        // ID, LISTENICON, LOGO, NAME, PARENT_ID, STAND, HALLE, FLAGS, LAND, SEGMENTE, S_ORDER
        return new Company().loadListFromCursor(cursorOf(FirmListQuery.LIST_COLUMNS, "FIRMEN",
                new Object[]{id, "", "", name, "-1", "", "", 0, "", 0, name}));
    }

    /**
     * loadItems hands back a fresh list on every call, so whatever the builder does to it leaves
     * the items array intact; the LoadMode is ignored.
     */
    private static RepositoryBase source(final Class cls, final Item... items) {
        return new RepositoryBase() {
            @Override
            public Class getEntityClass() {
                return cls;
            }

            @Override
            public ArrayList<Item> loadItems(LoadMode mode) {
                return new ArrayList<>(Arrays.asList(items));
            }

            @Override
            public Item loadItem(LoadMode mode, String id) {
                return null;
            }
        };
    }

    /** headers as "[title]", rows as their title */
    private static List<String> rows(BaseRowAdapter adapter) {
        List<String> rows = new ArrayList<>();
        // getCount includes the header rows.
        for (int i = 0; i < adapter.getCount(); i++) {
            Item item = (Item) adapter.getItem(i);
            rows.add(item instanceof TextItem ? "[" + item.getTitle() + "]" : item.getTitle());
        }
        return rows;
    }

    @Test
    public void sortOrderListsGetLetterHeadersWithNumbersFirstOrLast() throws Exception {
        // "3D print" begins with a digit and goes under "#"; "anchors" and "Axes" share the "A"
        // header although their case differs.
        Item[] topics = {topic("1", "Bolts", "Bolts"), topic("2", "3D print", "3D print"),
                topic("3", "anchors", "anchors"), topic("4", "Axes", "Axes")};
        BaseRowAdapter first = new SortedSectionBuilder(false)
                .addSection(source(Topic.class, topics), SortOrder.S_ORDER_NUMERICS_FIRST, true).createDefaultAdapter();
        // Trace: the "#" section comes first, then "A" with anchors before Axes, then "B".
        assertEquals(Arrays.asList("[#]", "3D print", "[A]", "anchors", "Axes", "[B]", "Bolts"), rows(first));
        // One section per header: #, A and B.
        assertEquals(3, first.getSections().length);

        BaseRowAdapter last = new SortedSectionBuilder(false)
                .addSection(source(Topic.class, topics), SortOrder.S_ORDER_NUMERICS_LAST, true).createDefaultAdapter();
        // Same items with NUMERICS_LAST: the "#" section moves to the end.
        assertEquals(Arrays.asList("[A]", "anchors", "Axes", "[B]", "Bolts", "[#]", "3D print"), rows(last));

        // without a limit (UNSET) there are no headers; a mode the class cannot sort by is refused
        assertEquals(Arrays.asList("3D print", "anchors", "Axes", "Bolts"), rows(new SortedSectionBuilder(false)
                .addSection(source(Topic.class, topics), SortOrder.S_ORDER_NUMERICS_FIRST, false).createDefaultAdapter()));
        try {
            new SortedSectionBuilder(false).addSection(source(Topic.class, topics), SortOrder.COUNTRY, true);
            // AssertionError is an Error and not an Exception, so the catch below does not swallow
            // it.
            throw new AssertionError("COUNTRY accepted for topics");
        } catch (Exception expected) {
            // The refusal names the sort mode that was rejected.
            assertTrue(expected.getMessage().contains("COUNTRY"));
        }
    }

    @Test
    public void mixedListsGetTypeHeadersAndTheTextFilterKeepsMatchingRows() throws Exception {
        // The true argument gives a mixed list, so each kind gets a type header. Topics use NONE;
        // the companies are passed in as c2, c1 but are sorted by S_ORDER, so Bolt AG comes before
        // Crane Corp.
        SortedSectionBuilder builder = new SortedSectionBuilder(true)
                .addSection(source(Topic.class, topic("t1", "Cranes", "Cranes")), SortOrder.NONE, false)
                .addSection(source(Company.class, company("c2", "Crane Corp"), company("c1", "Bolt AG")),
                        SortOrder.S_ORDER_NUMERICS_FIRST, false);
        // Turned on before the first build; the filter calls below run against the list that build
        // produced.
        builder.setCacheEnabled(true);
        // The header labels come from string resources, so they are read here and not written as
        // literals.
        String themes = SymeVexCFApp.getInstance().getString(R.string.themes_text);
        String companies = SymeVexCFApp.getInstance().getString(R.string.companies_text);
        assertEquals(Arrays.asList("[" + themes + "]", "Cranes", "[" + companies + "]", "Bolt AG", "Crane Corp"),
                rows(builder.createDefaultAdapter()));
        // filtering works on the built list, so "bolt" leaves one section and no type header
        assertEquals(Arrays.asList("Bolt AG"), rows(builder.createFilteredDefaultAdapter("bolt")));
        // "CRANE" matches "Cranes" and "Crane Corp" regardless of case; both kinds keep a row, so
        // both type headers come back.
        assertEquals(Arrays.asList("[" + themes + "]", "Cranes", "[" + companies + "]", "Crane Corp"),
                rows(builder.createFilteredDefaultAdapter("CRANE")));
    }
}
