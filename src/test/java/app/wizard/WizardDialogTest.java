/*
 * Drives the matchmaking wizard dialog on the sample database through two question pages. The test
 * sets a maximum of one answer on the first page and a minimum of one on the second, then taps
 * rows, pages forward, tries to cancel and finishes. The result callback and dismiss listener
 * write into fields the assertions read. The main looper is idled after each step that posts work,
 * so the dialog state is settled before it is checked.
 */
package app.wizard;

import de.teldatix.android.eyeguidecf.SampleContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.database2.AppDatabase;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * The matchmaking questionnaire wizard on the sample content's topics (MM1, MM2): a page's
 * maximum stops further choices, a page below its minimum cannot be cancelled, and the answers
 * come back per page.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardDialogTest {

    private Map<String, Set<String>> result;
    private int dismissed;

    @Before
    public void writeContentDb() throws Exception {
        // Writes the sample content database before each test, and close then shuts AppDatabase so
        // the next test opens a fresh copy.
        SampleContent.writeDatabase();
    }

    @After
    public void close() {
        AppDatabase.INSTANCE.close();
    }

    /**
     * Builds the view the adapter returns for position and clicks its text view, which is how the
     * test simulates tapping a row.
     */
    private static void tapRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        adapter.getView(position, null, list).findViewById(R.id.list_item_mm_wizard_text).performClick();
    }

    @Test
    public void limitsPerPageAndAnswersPerPage() {
        DialogConfig config = new DialogConfig();
        Map<String, String> titles = new HashMap<>();
        titles.put("MM1", "Products and services");
        titles.put("MM2", "Industry");
        config.setTitles(titles);
        config.setOrder(Arrays.asList("MM1", "MM2"));
        config.setMaxAnswers(Collections.singletonMap("MM1", 1));
        config.setMinAnswers(Collections.singletonMap("MM2", 1));
        WizardDialog wizard = new WizardDialog();
        wizard.setConfig(config);
        wizard.setResultCallback(answers -> result = answers);
        wizard.setDismissListener(() -> dismissed++);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        wizard.show(host.getSupportFragmentManager(), "wizard");
        // Runs the posted fragment transaction, so getDialog and its views exist on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = wizard.getDialog().findViewById(R.id.dialog_mm_wizard_list);
        assertEquals(3, list.getAdapter().getCount());

        // Row 0 is accepted; row 1 is refused because MM1 allows only one answer.
        tapRow(list, 0);
        tapRow(list, 1); // the maximum of one is reached: refused
        wizard.getDialog().findViewById(R.id.dialog_mm_wizard_next).performClick();
        // The count is read after pressing next, so it is the number of rows on the MM2 page.
        assertEquals(3, list.getAdapter().getCount());

        // Cancelling while MM2 has no answer, below its minimum of one, neither dismisses the
        // dialog nor delivers a result.
        wizard.getDialog().findViewById(R.id.dialog_mm_wizard_cancel).performClick(); // below the minimum
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dismissed);
        assertNull(result);
        // Choosing row 2 meets the minimum, so finish succeeds.
        tapRow(list, 2);
        wizard.getDialog().findViewById(R.id.dialog_mm_wizard_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Answers come back as answer ids per page id, one id per tapped row.
        assertEquals(Collections.singleton("MM11"), result.get("MM1"));
        assertEquals(Collections.singleton("MM23"), result.get("MM2"));
        assertEquals(1, dismissed);
    }
}
