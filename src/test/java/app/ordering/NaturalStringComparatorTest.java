/*
 * Checks NaturalStringComparator's order on stand names, and that the app's string resources
 * resolve under Robolectric with a plain Application. Numbers inside a name compare by value, so 2
 * sorts before 10 on either side of the dot, and a letter prefix still decides first, which puts
 * B1 last.
 */
package app.ordering;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.teldatix.android.eyeguidecf.bauma16.R;

/** Stand and hall names sort by their numbers, as the exhibitor lists show them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // SymeVexCFApp is not in the build yet
public class NaturalStringComparatorTest {

    @SuppressWarnings("unchecked")
    @Test
    public void standsSortByNumberThenText() {
        List<String> stands = new ArrayList<>(Arrays.asList("A10.2", "A2.10", "B1", "A2.9", "A10.10"));
        stands.sort(new NaturalStringComparator());
        assertEquals(Arrays.asList("A2.9", "A2.10", "A10.2", "A10.10", "B1"), stands);
    }

    @Test
    public void appResourcesAreLinked() {
        // Reading a string resource confirms that the R class and its resources are linked into
        // the test build.
        assertEquals("1", RuntimeEnvironment.getApplication().getString(R.string.app_initial_db_ver));
    }
}
