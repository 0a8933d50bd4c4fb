/*
 * Opens matchmaking screens in an EgcfFragmentActivity built from an ACTION_VIEW intent and
 * inspects the views of the fragments it shows. setUp leaves Ann's first message to Bob
 * unanswered, so Bob, who is the active device and the cached user, has one open contact request
 * from Ann. open polls the activity's fragments until one of the wanted class shows the expected
 * text, which texts and collect gather from the visible view tree.
 */
package app.matchmaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.matchmaking2.UserApi;
import app.model4.UserProfile;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * Conversations and person detail from the shell, as a link hands their URIs in: the conversation list shows
 * the user who asked for contact, and that person's detail offers to accept the request.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchmakingScreensTest {
    private MatchmakingTestSupport mm;
    private UserProfile ann;
    private UserProfile bob;

    @Before
    public void setUp() throws Exception {
        mm = new MatchmakingTestSupport();
        ann = mm.register("dev-ann", null, "Ann", "Lee");
        bob = mm.register("dev-bob", null, "Bob", "Stone");
        mm.asDevice("dev-ann");
        mm.call(cb -> UserApi.sendMessage(mm.activity, cb, ann.getId(), bob.getId(), "Hi Bob"));
        mm.asDevice("dev-bob");
        mm.cache(bob);
    }

    @After
    public void tearDown() {
        mm.close();
    }

    /** Opens the URI in the shell, as a link hands it in, and waits until a fragment of the screen class shows the text. */
    private Fragment open(String uri, Class<? extends Fragment> screen, String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setup() brings the activity to the resumed state, but the screen may still be filled in
        // asynchronously, which is why a wait follows.
        EgcfFragmentActivity host = Robolectric.buildActivity(EgcfFragmentActivity.class, intent).setup().get();
        Fragment[] found = new Fragment[1];
        // Each pass checks every fragment again, because the screen can be added or receive its
        // data only after the server answers. A fragment without a view yet is skipped.
        mm.await(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                // A match needs the whole trimmed text of a single TextView, not a substring, so
                // "Lee" matches only a view whose text is exactly "Lee".
                if (screen.isInstance(f) && f.getView() != null && texts(f.getView()).contains(text)) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view is skipped together with all its children, so hidden text
        // never counts as shown.
        if (v.getVisibility() != View.VISIBLE) return;
        // Subclasses of TextView such as Button are collected too, so button labels also count.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void conversationListShowsTheContactRequest() {
        open("egcf://matchmaking/chats", ConversationFragment.class, "Ann Lee");
        // Idling once more lets any badge update posted after the list appeared run before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, badge.BadgeManager.getInstance().getCount(badge.BadgeManager.BadgeType.MATCHMAKING_CONTACT_REQUESTS));
    }

    @Test
    public void personDetailOffersToAcceptTheRequest() {
        // For Bob, Ann's detail must show the accept button for her pending request and must not
        // show the appointment entry.
        Fragment detail = open("egcf://matchmaking/person?id=" + ann.getId(), MatchmakingPersonDetailFragment.class, "Lee");
        View accept = detail.getView().findViewById(R.id.person_accept_request);
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertTrue(detail.getView().findViewById(R.id.person_details_appointment).getVisibility() != View.VISIBLE);
    }
}
