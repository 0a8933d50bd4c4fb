/*
 * Runs as a JUnit test so that a Maven command gives a one-shot start of the app on a 411x891 dp
 * screen. Native graphics mode lets the screenshot draw real pixels. The run is stopped in finally
 * even when the shell does not show, and logs are printed only after stopping.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * README's start command: starts the app from its launcher intent, or with the app-scheme URI of the system
 * property app.uri (as a link or notification hands it in), runs it until the main shell shows, prints the texts
 * of the screen and writes a screenshot to target/screenshots/start.png.
 * <pre>mvn -B test -Dtest=StartApp [-Dapp.uri=egcf://companies] [-Dapp.log=true]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // With -Dapp.log=true Robolectric's log output goes to stdout.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        String uri = System.getProperty("app.uri");
        // An empty app.uri counts as unset, so the app starts from the launcher.
        AppRun run = AppRun.launch(uri == null || uri.isEmpty() ? null : uri);
        try {
            Activity shell = run.toShell(60_000);
            assertNotNull("the main shell did not show", shell);
            // Two more seconds of looper time for the first screen to load before texts and the
            // screenshot are taken.
            AppRun.waitFor(() -> false, 2_000);
            System.out.println("=== " + shell.getClass().getSimpleName() + (uri != null ? " for " + uri : ""));
            for (String text : AppRun.texts(shell)) {
                System.out.println(text);
            }
            File png = new File("target/screenshots/start.png");
            AppRun.screenshot(shell, png);
            System.out.println("=== screenshot: " + png.getAbsolutePath());
        } finally {
            run.stop();
            if (Boolean.getBoolean("app.log")) {
                AppRun.printLogs();
            }
        }
    }
}
