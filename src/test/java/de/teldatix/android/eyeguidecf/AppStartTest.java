/*
 * Starts the app as the system would, once from the launcher and once from an egcf link. Each test
 * waits up to a minute for the main shell and then checks texts the shell's window shows.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The app starts as Android starts it and shows the screens its content and links name. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void launcherStartInstallsTheContentAndShowsTheTabsOfItsConfig() throws Exception {
        run = AppRun.launch(null);
        Activity shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
        List<String> texts = AppRun.texts(shell);
        assertTrue(texts.toString(), texts.containsAll(
                Arrays.asList("Home", "Exhibitors", "Talks", "Hall plan", "Search", "Favourites", "Networking")));
    }

    @Test
    public void anAppSchemeLinkOpensTheScreenItNames() throws Exception {
        run = AppRun.launch("egcf://companies");
        Activity shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
        // The list loads after the shell shows, so the test waits up to 10 s; the assert repeats
        // the check to report the texts seen on failure.
        AppRun.waitFor(() -> AppRun.texts(shell).contains("Acme Cranes GmbH"), 10_000);
        assertTrue(AppRun.texts(shell).toString(), AppRun.texts(shell).contains("Acme Cranes GmbH"));
    }
}
