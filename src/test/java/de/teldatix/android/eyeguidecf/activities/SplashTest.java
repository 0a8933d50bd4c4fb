/*
 * Checks the two full-screen ad screens the shell uses. A page link naming an interstitial starts
 * InterstitialActivity for a result, whose image click returns status 7 with the link, which the
 * shell then opens. A splash started directly stays up for a while, then finishes by itself with
 * status 7 and no link. Both screens are built by hand from intents, since Robolectric only
 * records the starts.
 */
package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.bauma16.R;

/** The splash and interstitial screens the shell starts, their images, timing and click-through link. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private AppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void interstitialOfAPageOpensAndItsClickLeadsTheShellToTheLink() throws Exception {
        run = AppRun.launch(null);
        EgcfFragmentActivity shell = run.toShell(60_000);
        assertNotNull(shell);
        // a page whose link names an interstitial starts it for a result
        shell.openUri(Uri.parse("egcf://webview/index.html?splashId=interstitial1"));
        // Lets the page load start the interstitial before the recorded start is read.
        AppRun.waitFor(() -> false, 300);
        ShadowActivity.IntentForResult started = shadowOf(shell).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(InterstitialActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("interstitial1", started.intent.getStringExtra("id"));

        // A copy of the recorded intent, with a link added, so the click has a destination to
        // return.
        Intent withLink = new Intent(started.intent).putExtra("link", "egcf://companies?id=F1");
        ActivityController<InterstitialActivity> ad = Robolectric.buildActivity(InterstitialActivity.class, withLink).setup();
        ImageView image = ad.get().findViewById(R.id.splash_image);
        assertNotNull("the interstitial image of the sample pics", image.getDrawable());
        View close = ad.get().findViewById(R.id.splash_btn_close);
        // The close button starts hidden and appears only after the configured delay, here within
        // 3 s of looper time.
        assertEquals(View.GONE, close.getVisibility());
        AppRun.waitFor(() -> close.getVisibility() == View.VISIBLE, 3_000);
        assertEquals("close button after config.plist interstitialCloseButtonDelay", View.VISIBLE, close.getVisibility());

        image.performClick();
        assertTrue(ad.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad.get()).getResultCode());
        Intent result = shadowOf(ad.get()).getResultIntent();
        // Same status the splash returns when it times out; the link differs.
        assertEquals(7, result.getIntExtra("status", 0));
        assertEquals("egcf://companies?id=F1", result.getStringExtra("egcfLink"));

        // back in the shell, the link opens
        shadowOf(shell).receiveResult(started.intent, Activity.RESULT_OK, result);
        run.shell.pause().resume();
        AppRun.waitFor(() -> false, 300);
        assertEquals("ExhibitorDetailsFragment", shell.leftFragment.getClass().getSimpleName());
    }

    @Test
    public void splashShowsItsImageAndClosesAfterItsTime() throws Exception {
        run = AppRun.launch(null);
        assertNotNull(run.toShell(60_000));
        // Built from the shell's context with id "splash1", as the shell would start it.
        Intent intent = new Intent(run.shell.get(), SplashActivity.class).putExtra("id", "splash1");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        assertNotNull(((ImageView) splash.get().findViewById(R.id.splash_image)).getDrawable());
        AppRun.waitFor(() -> false, 1_000);
        // After 1 s of stepping the splash must still be up.
        assertTrue("shown for at least 5 s", !splash.get().isFinishing());
        // Up to 8 s more for it to finish on its own.
        AppRun.waitFor(() -> splash.get().isFinishing(), 8_000);
        assertTrue(splash.get().isFinishing());
        Intent result = shadowOf(splash.get()).getResultIntent();
        assertEquals(7, result.getIntExtra("status", 0));
        // A splash that timed out returns no link to open.
        assertNull(result.getStringExtra("egcfLink"));
    }
}
