/*
 * Drives one app start inside a Robolectric test. launch brings up the local FairServer and
 * MatchmakingServer, retrying while their ports are taken, gives the device an ANDROID_ID and
 * builds StartActivity from a launcher or VIEW intent. toShell then steps the main looper,
 * confirming any alert, until StartActivity starts EgcfFragmentActivity, and builds that too. The
 * returned AppRun holds the servers and both activity controllers, so a test must call stop when
 * it ends to free the ports and detach the shell from the feed manager. The static helpers wait
 * for fragments, collect visible texts and views, take screenshots and print logs, all by polling
 * through waitFor.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.details.DetailFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import standin.FairServer;

/**
 * The host's part of a run: starts the stand-in server, starts the app as Android does (launcher intent, or a VIEW
 * intent with an app-scheme URI), answers the start prompts, and hands the main shell on when it shows.
 */
public final class AppRun {
    /**
     * Relative path, so it resolves against the working directory of the test JVM; startServer
     * reads the server's content and files dirs below it.
     */
    public static final File SERVER_DATA = new File("stubs/standin/data");

    public FairServer server;
    public standin.MatchmakingServer matchmaking;
    /**
     * Built by launch; a test may replace it with a restarted StartActivity before calling toShell
     * again.
     */
    public ActivityController<StartActivity> start;
    /**
     * Null until toShell finds the shell's start intent; stop uses it to detach the shell from the
     * feed manager.
     */
    public ActivityController<EgcfFragmentActivity> shell;

    public static AppRun launch(String uri) throws IOException {
        AppRun run = new AppRun();
        run.server = startServer();
        // The port is fixed, so this waits the same way as the content server when another run
        // holds it.
        run.matchmaking = onFreePort(() -> new standin.MatchmakingServer().start(8766));
        // a device has an ANDROID_ID (the app sends it to its servers); Robolectric leaves it unset
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "robolectric-device-1");
        Intent intent = uri == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Makes either intent explicit for StartActivity, as the launcher's resolution would.
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        // setup() runs create, start, post-create and resume and makes the window visible before
        // returning.
        run.start = Robolectric.buildActivity(StartActivity.class, intent).setup();
        return run;
    }

    /** The stand-in server on its fixed port (another run on this machine may hold it for a while). */
    public static FairServer startServer() throws IOException {
        return onFreePort(() -> new FairServer(FairServer.DEFAULT_PORT, new File(SERVER_DATA, "content"),
                new File(SERVER_DATA, "files")).start());
    }

    /**
     * Like a supplier but allowed to throw IOException, which is what lets onFreePort see the
     * BindException of a taken port.
     */
    interface ServerStart<T> {
        T start() throws IOException;
    }

    /** Starts a stand-in server on its fixed port, waiting while another run on this machine holds the port. */
    static <T> T onFreePort(ServerStart<T> start) throws IOException {
        // Two-minute deadline; only BindException is retried, and every other IOException leaves
        // at once. Example: a port freed after 3 s is taken on about the seventh try, 500 ms
        // apart.
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return start.start();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    // Past the deadline the last BindException goes to the caller unchanged.
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    // An interrupted wait ends the retries with the same BindException.
                    throw e;
                }
            }
        }
    }

    /** Steps the main looper and its clock (background tasks run on their own threads) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Each pass moves the looper clock 50 ms but sleeps only 20 ms of real time, so the looper
        // can run ahead of the wall clock: a 500 ms wait may step it by well over 500 ms. With a
        // condition of () -> false this just lets time pass.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // the looper's clock moves on too, so delayed steps of the start (splash time, timeouts) come due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt for the caller and reports the condition as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** Runs the start until StartActivity hands on to the main shell, answering prompts with their first button. */
    public EgcfFragmentActivity toShell(long millis) {
        // One-element array so the lambda can hand the started intent out.
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Every pass confirms whatever alert is showing, so a chain of start prompts is
            // answered one per pass.
            if (d instanceof AlertDialog && d.isShowing()) {
                View b = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
                if (b != null && b.getVisibility() == View.VISIBLE) {
                    b.performClick();
                }
            }
            // getNextStartedActivity takes the intent off Robolectric's queue, so intents for
            // other activities seen here are dropped and the next pass looks at later ones.
            next[0] = shadowOf(start.get()).getNextStartedActivity();
            return next[0] != null && EgcfFragmentActivity.class.getName().equals(
                    next[0].getComponent() == null ? null : next[0].getComponent().getClassName());
        }, millis);
        // On timeout the last dialog is printed, to help tell which prompt held the start.
        if (next[0] == null) {
            Dialog d = ShadowDialog.getLatestDialog();
            System.out.println("=== no main shell; last dialog: " + (d == null ? "none" : d.isShowing() + " "
                    + shadowOf(d).getTitle() + " " + (d instanceof AlertDialog ? org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() : d)));
            return null;
        }
        // The shell is built from the exact intent StartActivity sent, with its extras and data.
        shell = Robolectric.buildActivity(EgcfFragmentActivity.class, next[0]).setup();
        // Half a second of looper time for the shell's first posted work before it is handed out.
        waitFor(() -> false, 500);
        return shell.get();
    }

    public void stop() {
        // the process ends with the run on a device; here the feed counts of a count run still going would reach
        // this run's shell while the next test of the JVM starts, before that test has loaded its configs
        if (shell != null) {
            app.feed.RssFeedManager.getInstance().removeListener(shell.get());
        }
        // Each part is checked on its own; shell stays null when toShell found no shell.
        if (server != null) {
            server.stop();
        }
        if (matchmaking != null) {
            matchmaking.stop();
        }
    }

    /** Prints the app's own log files (AppLogger writes them below the files dirs). */
    public static void printLogs() throws IOException {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        for (File dir : new File[]{ctx.getFilesDir(), ctx.getExternalFilesDir(null)}) {
            // getExternalFilesDir may return null when external storage is unavailable; that dir
            // is skipped.
            if (dir == null) {
                continue;
            }
            java.util.List<File> files = new ArrayList<>();
            try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(dir.toPath())) {
                // Keeps regular files whose direct parent dir is named logs, at any depth below
                // the files dir.
                s.filter(p -> p.getParent().getFileName().toString().equals("logs")).filter(java.nio.file.Files::isRegularFile)
                        .forEach(p -> files.add(p.toFile()));
            }
            for (File f : files) {
                System.out.println("=== log " + f);
                System.out.println(new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
    }

    /** The loaded screen of the class in the shell: see screen(shell, type, before). */
    public static <T extends Fragment> T screen(EgcfFragmentActivity shell, Class<T> type) {
        return screen(shell, type, null);
    }

    /**
     * Waits for a screen of the class in the shell, another one than before (the one the shell showed before, or
     * null): resumed, with its view, and a detail screen once loaded (its root's first child shows).
     */
    public static <T extends Fragment> T screen(EgcfFragmentActivity shell, Class<T> type, Fragment before) {
        // Holds the match found by the lambda.
        final Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
                // before is compared by identity, so a new instance of the same class still counts
                // as another screen; a detail screen also needs the first child of its root
                // visible, which is taken as loaded.
                if (type.isInstance(f) && f != before && f.getView() instanceof ViewGroup && f.isResumed()
                        && (!(f instanceof DetailFragment) || ((ViewGroup) f.getView()).getChildAt(0).getVisibility() == View.VISIBLE)) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        }, 20_000);
        // After 20 s without a match the test fails, naming the class.
        assertNotNull(type.getSimpleName() + " did not show", found[0]);
        return type.cast(found[0]);
    }

    /** The views of the class under v, in view order, added to out. */
    public static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        // Pre-order: v itself comes before its children, so parents precede their descendants in
        // out.
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        // Returns the same list it was given, so calls can be chained or nested.
        return out;
    }

    /** The texts the screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An INVISIBLE or GONE view hides its whole subtree; only each view's own flag is checked
        // at each level.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are trimmed and whitespace-only ones dropped, e.g. "  Home " is added as
            // "Home".
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so a decor view not yet laid out gives a 1x1 image
        // instead of an exception.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates missing dirs such as target/screenshots; the stream then replaces any older
        // file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
