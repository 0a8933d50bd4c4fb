package app.favourites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import app.api.ExhibitorSync;
import app.database.SqlDatabase;
import app.details.ExhibitorDetailsFragment;
import app.exhibitor.Company;
import app.favourites2.FavouritesExportFragment;
import app.favourites2.FavouritesFragment;
import app.lecture.Talk;
import app.matchmaking.MatchmakingFragment;
import app.matchmaking.ProfileEditFragment;
import app.matchmaking2.ApiBase;
import app.qrcode.Ticket;
import app.settings2.SettingsFragment;
import app.ui2.CaptureFragment;
import app.ui2.FavoritesWebFragment;
import app.ui2.HallPlanFragment;
import app.api.RouteMapManager;
import app.ui2.SelfieCameraFragment;
import app.ui2.WebFragment;
import app.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * The favourites dashboard's counts and export, web pages, scanner, selfie, Wi-Fi link, analytics
 * switch and the exact-alarm prompt and wizard from the running app: reached through the shell's
 * links, the links of its local web pages and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FavouritesScreensTest.PageWebView.class, FavouritesScreensTest.NoCameraProvider.class,
        FavouritesScreensTest.OneFrameCapture.class}, instrumentedPackages = {"androidx.camera.lifecycle", "androidx.camera.core"})
public class FavouritesScreensTest {
    /** Keeps the scripts a web view runs and tells its client a page finished, as a device's web view does. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new ArrayList<>();
        final List<String> pages = new ArrayList<>();
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            WebViewClient client = getWebViewClient();
            if (url.startsWith("javascript:")) {
                script(url);
            } else if (client != null) {
                pages.add(url);
                new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(real, url));
            }
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            script(script);
            super.evaluateJavascript(script, callback);
        }

        private static void script(String script) {
            synchronized (SCRIPTS) {
                SCRIPTS.add(script);
            }
        }

        static boolean ran(String part) {
            synchronized (SCRIPTS) {
                for (String s : SCRIPTS) {
                    if (s.contains(part)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Camera stand-in: CameraX needs a device camera, which Robolectric has not. The provider binds
     * nothing and a capture hands the app one frame, a JPEG as a device's ImageCapture gives it.
     */
    @Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
    public static class NoCameraProvider {
        @Implementation
        protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) throws Exception {
            java.lang.reflect.Constructor<ProcessCameraProvider> c = ProcessCameraProvider.class
                    .getDeclaredConstructor(LifecycleCameraProviderImpl.class);
            c.setAccessible(true);
            return Futures.immediateFuture(c.newInstance((Object) null));
        }

        @Implementation
        protected boolean hasCamera(CameraSelector selector) {
            return true;
        }

        @Implementation
        protected void unbindAll() {
        }

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup group) {
            return null;
        }
    }

    @Implements(value = ImageCapture.class, isInAndroidSdk = false)
    public static class OneFrameCapture {
        @Implementation
        protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
            executor.execute(() -> callback.onCaptureSuccess(frame(1600, 1200)));
        }

        private static ImageProxy frame(int width, int height) {
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            Image image = new Image() {
                @Override public int getFormat() { return ImageFormat.JPEG; }
                @Override public int getWidth() { return width; }
                @Override public int getHeight() { return height; }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public void close() { }
                @Override public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        @Override public int getRowStride() { return 0; }
                        @Override public int getPixelStride() { return 0; }
                        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg.toByteArray()); }
                    }};
                }
            };
            ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class<?>[]{ImageInfo.class},
                    (p, m, a) -> m.getReturnType() == int.class || m.getReturnType() == long.class ? 0 : null);
            return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.class},
                    (p, m, a) -> m.getName().equals("getImage") ? image : m.getName().equals("getImageInfo") ? info
                            : m.getReturnType() == int.class ? 0 : null);
        }
    }

    private AppRun run;
    private EgcfFragmentActivity shell;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    private void start() throws Exception {
        start(true);
    }

    private void start(boolean exactAlarms) throws Exception {
        // the exact-alarm prompt shows only where its test wants it
        ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarms);
        // each start is a new process on a device: StorageManager finds this run's external dir again
        java.lang.reflect.Field dir = StorageManager.class.getDeclaredField("externalDir");
        dir.setAccessible(true);
        dir.set(StorageManager.INSTANCE, null);
        // a device with a camera (the scanner's link needs one)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        synchronized (PageWebView.SCRIPTS) {
            PageWebView.SCRIPTS.clear();
        }
        run = AppRun.launch(null);
        shell = run.toShell(60_000);
        assertNotNull("the main shell did not show", shell);
    }

    private Fragment shown() {
        return shell.getSupportFragmentManager().findFragmentById(R.id.left_layout);
    }

    private <T extends Fragment> T waitShown(Class<T> screen) {
        AppRun.waitFor(() -> screen.isInstance(shown()) && shown().getView() != null && shown().isResumed(), 20_000);
        assertTrue(screen.getSimpleName() + " did not show, but " + shown(), screen.isInstance(shown()));
        return screen.cast(shown());
    }

    private <T extends Fragment> T open(String uri, Class<T> screen) {
        shell.openUri(Uri.parse(uri));
        return waitShown(screen);
    }

    private static WebView webView(Fragment page) {
        return AppRun.views(page.getView(), WebView.class, new ArrayList<>()).get(0);
    }

    /** A tap on a link of the page: the web view asks its client first. */
    private static boolean tap(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** Forgets the activities started so far. */
    private void forgetStarted() {
        while (shadowOf(shell).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The next activity of the action the shell starts (other apps, choosers), waiting for it. */
    private Intent started(String action) {
        Intent[] next = new Intent[1];
        AppRun.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(shell).getNextStartedActivity()) != null) {
                if (action.equals(i.getAction())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        }, 20_000);
        assertNotNull("nothing started: " + action, next[0]);
        return next[0];
    }

    @Test
    public void dashboardGetsTheCountsAndItsExportLinkSharesTheFavourites() throws Exception {
        start();
        ExhibitorSync.getInstance().storeState("F1", Company.class, "Acme Cranes GmbH", 4);
        ExhibitorSync.getInstance().storeState("F2", Company.class, "Borealis Logistics AG", 8);
        FavoritesWebFragment dashboard = open("egcf://webview/favorites.html", FavoritesWebFragment.class);
        // exhibitors: one marked, two with the completed one
        assertTrue(AppRun.waitFor(() -> PageWebView.ran("setFavCount('company','1','2')"), 20_000));

        assertTrue(tap(webView(dashboard), "egcf://favexport?title=Export"));
        FavouritesExportFragment export = waitShown(FavouritesExportFragment.class);
        View shareText = export.getView().findViewById(R.id.fragment_favourites_export_share_text_button);
        Intent[] chooser = new Intent[1];
        // the export text is read in the background; until then the button only toasts
        AppRun.waitFor(() -> {
            shareText.performClick();
            for (Intent i; (i = shadowOf(shell).getNextStartedActivity()) != null; ) {
                chooser[0] = Intent.ACTION_CHOOSER.equals(i.getAction()) ? i : chooser[0];
            }
            return chooser[0] != null;
        }, 20_000);
        assertNotNull(chooser[0]);
        Intent text = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT), text.getStringExtra(Intent.EXTRA_TEXT).contains("Acme Cranes GmbH"));

        export.getView().findViewById(R.id.fragment_favourites_export_share_zip_button).performClick();
        Intent zip = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", zip.getType());
        assertNotNull(zip.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void dashboardWithARunningFavouriteTalkDoesNotKeepReloading() throws Exception {
        start();
        // the favourite talk V1 started an hour ago and runs for another hour
        long now = new Date().getTime();
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        SqlDatabase.getInstance().executeUpdate("update VORTRAEGE set BEGINN = ?, ENDE = ? where ID = 'V1'",
                new String[]{minute.format(new Date(now - 3_600_000)), minute.format(new Date(now + 3_600_000))});
        ExhibitorSync.getInstance().storeState("V1", Talk.class, "Opening keynote: The digital construction site", 4);
        open("egcf://webview/favorites.html", FavoritesWebFragment.class);
        assertTrue(AppRun.waitFor(() -> PageWebView.ran("setFavCount('lecture','1','1')"), 20_000));
        // the counts are pushed once (a finishing sync may push them again), not over and over
        assertFalse("the dashboard keeps reloading its favourites", AppRun.waitFor(() -> {
            synchronized (PageWebView.SCRIPTS) {
                return PageWebView.SCRIPTS.stream().filter(s -> s.contains("setFavCount('lecture'")).count() > 2;
            }
        }, 3_000));
    }

    @Test
    public void homePageComesFromTheWebDirAndItsLinksNavigate() throws Exception {
        start();
        WebFragment home = waitShown(WebFragment.class);
        WebView web = webView(home);
        List<String> pages = ((PageWebView) org.robolectric.shadow.api.Shadow.extract(web)).pages;
        AppRun.waitFor(() -> !pages.isEmpty(), 10_000);
        Uri page = Uri.parse(pages.get(0));
        assertEquals("file", page.getScheme());
        assertTrue(page.getPath(), page.getPath().contains("/web/") && new File(page.getPath()).isFile());

        // its link to another local page opens that page in the app, whose exhibitor link opens the exhibitor
        assertTrue(tap(web, "egcf://webview/highlights.html"));
        AppRun.waitFor(() -> shown() != home && shown() instanceof WebFragment && shown().getView() != null, 20_000);
        WebView highlights = webView(waitShown(WebFragment.class));
        List<String> loaded = ((PageWebView) org.robolectric.shadow.api.Shadow.extract(highlights)).pages;
        assertTrue(AppRun.waitFor(() -> !loaded.isEmpty() && loaded.get(0).endsWith("/highlights.html"), 10_000));
        assertTrue(tap(highlights, "egcf://companies?id=F8"));
        ExhibitorDetailsFragment detail = waitShown(ExhibitorDetailsFragment.class);
        assertEquals("F8", Uri.parse(detail.getArguments().getString("uri")).getQueryParameter("id"));

        // a phone number on the start page leaves the app
        WebFragment index = open("egcf://webview/index.html", WebFragment.class);
        forgetStarted();
        assertTrue(tap(webView(index), "tel:+4989000000"));
        assertEquals(Uri.parse("tel:+4989000000"), started(Intent.ACTION_VIEW).getData());
    }

    private static Uri image(BitMatrix matrix) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File file = File.createTempFile("code", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks the image with the code in the scanner's "choose image" picker. */
    private void pick(CaptureFragment scanner, String qrCode) throws Exception {
        pick(scanner, new QRCodeWriter().encode(qrCode, BarcodeFormat.QR_CODE, 300, 300));
    }

    private void pick(CaptureFragment scanner, BitMatrix code) throws Exception {
        scanner.getView().findViewById(R.id.capture_choose_image).performClick();
        answerImagePicker(code);
    }

    /** Answers the image picker the shell started with the image of the code. */
    private void answerImagePicker(BitMatrix code) throws Exception {
        Intent request = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(shell).getNextStartedActivityForResult()) != null; ) {
            request = Intent.ACTION_GET_CONTENT.equals(r.intent.getAction()) ? r.intent : request;
        }
        assertNotNull("no image picker", request);
        shadowOf(shell).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image(code)));
    }

    @Test
    public void scannerTakesATicketFromTheDashboardAndRoutesTaggedCodes() throws Exception {
        start();
        Ticket.clear();
        FavoritesWebFragment dashboard = open("egcf://webview/favorites.html", FavoritesWebFragment.class);
        assertTrue(tap(webView(dashboard), "egcf://ticket/scan"));
        CaptureFragment scanner = waitShown(CaptureFragment.class);
        pick(scanner, "{\"barcode\":\"T-4711\",\"barcodeDisplayString\":\"4711\",\"ticketHeader\":\"Day ticket\"}");
        assertTrue(AppRun.waitFor(Ticket::exists, 20_000));
        assertEquals("Day ticket", Ticket.load().getHeader());
        // back on the dashboard, which shows the stored ticket
        waitShown(FavoritesWebFragment.class);
        assertTrue(AppRun.waitFor(() -> PageWebView.ran("setTicket(") && PageWebView.ran("Day ticket"), 20_000));

        // a code of another kind is refused with the code's own message; a tagged exhibitor link opens it
        CaptureFragment generic = open("egcf://dbscan", CaptureFragment.class);
        pick(generic, "just some text");
        assertTrue(AppRun.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && shell.getString(R.string.tagging_code_not_supported)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }, 20_000));
        ShadowDialog.getLatestDialog().dismiss();
        pick(generic, "http://127.0.0.1:8765/exhibitor/F2");
        waitShown(ExhibitorDetailsFragment.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(shell).contains("Borealis Logistics AG"), 20_000));

        // a ticket barcode of a configured type goes to the barcode resolver page in the browser
        forgetStarted();
        pick(open("egcf://dbscan", CaptureFragment.class), new Code128Writer().encode("SF26-123456", BarcodeFormat.CODE_128, 400, 120));
        String url = started(Intent.ACTION_VIEW).getDataString();
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/barcode/") && url.contains("type=CODE_128&code=SF26-123456"));
    }

    @Test
    public void isbnButtonOfTheBooksListScansABookIntoTheList() throws Exception {
        start();
        FavouritesFragment books = open("egcf://favorites?type=books&title=Books", FavouritesFragment.class);
        AppRun.views(books.getView(), FloatingActionButton.class, new ArrayList<>()).get(0).performClick();
        CaptureFragment scanner = waitShown(CaptureFragment.class);
        assertEquals("isbn", scanner.getArguments().getString("mode"));

        // an ISBN the book-data service does not know: the message shows and the scanner stays open
        pick(scanner, new EAN13Writer().encode("9781234567897", BarcodeFormat.EAN_13, 400, 160));
        assertTrue(AppRun.waitFor(() -> shell.getString(R.string.capture_book_not_found)
                .equals(ShadowToast.getTextOfLatestToast()), 20_000));
        assertTrue(shown() == scanner && scanner.isResumed());

        pick(scanner, new EAN13Writer().encode("9783161484100", BarcodeFormat.EAN_13, 400, 160));
        View list = waitShown(FavouritesFragment.class).getView();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(shell).contains("Cranes and Hoists in Practice"), 20_000));
        // with the cover the service has for it
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_item_book_thumbnail).getVisibility());
    }

    /** A health certificate QR text of the holder: "HC1:" + Base45 of the zlib-compressed COSE_Sign1 message. */
    private static String certificate(String given, String family) throws Exception {
        // CBOR {-260: {1: {"nam": {"gn": given, "fn": family}}}}, names shorter than 24 bytes
        java.io.ByteArrayOutputStream cbor = new java.io.ByteArrayOutputStream();
        cbor.write(new byte[]{(byte) 0xA1, 0x39, 0x01, 0x03, (byte) 0xA1, 0x01, (byte) 0xA1, 0x63, 'n', 'a', 'm', (byte) 0xA2, 0x62, 'g', 'n'});
        cbor.write(0x60 + given.length());
        cbor.write(given.getBytes());
        cbor.write(new byte[]{0x62, 'f', 'n'});
        cbor.write(0x60 + family.length());
        cbor.write(family.getBytes());
        byte[] payload = cbor.toByteArray();
        // COSE_Sign1: tag 18 [empty protected header, {}, payload, empty signature]
        cbor.reset();
        cbor.write(new byte[]{(byte) 0xD2, (byte) 0x84, 0x40, (byte) 0xA0, 0x58, (byte) payload.length});
        cbor.write(payload);
        cbor.write(0x40);
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(cbor.toByteArray());
        deflater.finish();
        byte[] zlib = new byte[1024];
        zlib = java.util.Arrays.copyOf(zlib, deflater.deflate(zlib));
        String base45 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
        StringBuilder text = new StringBuilder("HC1:");
        for (int i = 0; i < zlib.length; i += 2) {
            int n = i + 1 < zlib.length ? (zlib[i] & 0xFF) * 256 + (zlib[i + 1] & 0xFF) : zlib[i] & 0xFF;
            text.append(base45.charAt(n % 45)).append(base45.charAt(n / 45 % 45));
            if (i + 1 < zlib.length) {
                text.append(base45.charAt(n / 2025));
            }
        }
        return text.toString();
    }

    /** Imports the image of the code through the dashboard's image picker. */
    private void importImage(FavoritesWebFragment dashboard, BitMatrix code) throws Exception {
        assertTrue(tap(webView(dashboard), "egcf://hc1/import"));
        answerImagePicker(code);
    }

    @Test
    public void healthCertificateIsScannedOrImportedAndItsHolderShowsOnTheDashboard() throws Exception {
        start();
        FavoritesWebFragment dashboard = open("egcf://webview/favorites.html", FavoritesWebFragment.class);
        List<String> pages = ((PageWebView) org.robolectric.shadow.api.Shadow.extract(webView(dashboard))).pages;
        assertTrue(AppRun.waitFor(() -> !pages.isEmpty(), 10_000));
        String page = new String(Files.readAllBytes(new File(Uri.parse(pages.get(0)).getPath()).toPath()));
        assertTrue(page.contains("href=\"egcf://hc1/scan\"") && page.contains("href=\"egcf://hc1/import\""));
        assertTrue(tap(webView(dashboard), "egcf://hc1/scan"));
        pick(waitShown(CaptureFragment.class), certificate("Erika", "Mustermann"));
        waitShown(FavoritesWebFragment.class);
        assertTrue(AppRun.waitFor(() -> PageWebView.ran("setHC1('Erika Mustermann', '', 'iVBOR"), 20_000));

        // an image with no code in it is refused with the code's message; the image of a certificate is taken
        dashboard = waitShown(FavoritesWebFragment.class);
        importImage(dashboard, new BitMatrix(300));
        assertTrue(AppRun.waitFor(() -> shell.getString(R.string.certificate_import_error)
                .equals(ShadowToast.getTextOfLatestToast()), 20_000));
        importImage(dashboard, new QRCodeWriter().encode(certificate("Max", "Muster"), BarcodeFormat.QR_CODE, 300, 300));
        assertTrue(AppRun.waitFor(() -> PageWebView.ran("setHC1('Max Muster', '', 'iVBOR"), 20_000));
    }

    /** Hits kept by the Analytics and the Matomo tracker stand-ins. */
    private static int[] hits() throws Exception {
        java.lang.reflect.Field ga = AnalyticsTracker.class.getDeclaredField("gaTracker");
        java.lang.reflect.Field matomo = AnalyticsTracker.class.getDeclaredField("matomoTracker");
        ga.setAccessible(true);
        matomo.setAccessible(true);
        Object g = ga.get(AnalyticsTracker.getInstance());
        Object m = matomo.get(AnalyticsTracker.getInstance());
        return new int[]{g == null ? 0 : ((com.google.android.gms.analytics.Tracker) g).getHits().size(),
                m == null ? 0 : ((org.matomo.sdk.Tracker) m).getQueue().size()};
    }

    private static int logged() throws Exception {
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events.log");
        return log.isFile() ? Files.readAllLines(log.toPath()).size() : 0;
    }

    private CompoundButton analyticsSwitch() {
        SettingsFragment settings = open("egcf://settings", SettingsFragment.class);
        CompoundButton toggle = settings.getView().findViewById(R.id.page_settings_common_ga_switch);
        assertEquals(View.VISIBLE, ((View) toggle.getParent()).getVisibility());
        return toggle;
    }

    @Test
    public void analyticsSwitchInSettingsStopsTheEvents() throws Exception {
        start();
        CompoundButton toggle = analyticsSwitch();
        if (!toggle.isChecked()) {
            toggle.performClick();
        }
        open("egcf://talks?id=V1", app.details.TalkDetailsFragment.class);
        assertTrue(AppRun.waitFor(() -> {
            try {
                return hits()[0] > 0 && hits()[1] > 0 && logged() > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10_000));

        toggle = analyticsSwitch();
        toggle.performClick();
        assertFalse(toggle.isChecked());
        int[] hits = hits();
        int logged = logged();
        open("egcf://talks?id=V2", app.details.TalkDetailsFragment.class);
        AppRun.waitFor(() -> false, 1_000);
        assertArrayEquals(hits, hits());
        assertEquals(logged, logged());
    }

    @Test
    public void wifiLinkAddsTheNetworkAndReportsWithoutARadio() throws Exception {
        start();
        waitShown(WebFragment.class);
        // the network is configured and enabled; with no radio it never connects, which the code reports
        shell.openUri(Uri.parse("egcf://guest:fair2026@wifi/FairNet"));
        WifiManager wifi = (WifiManager) shell.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertTrue(AppRun.waitFor(() -> shell.getString(R.string.connected_to_wifi_failure)
                .equals(ShadowToast.getTextOfLatestToast()), 20_000));
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"FairNet\"", networks.get(0).SSID);
        assertEquals("\"fair2026\"", networks.get(0).preSharedKey);
    }

    /** The host's radio: the device's Wi-Fi is on the network of that id, connected or not. */
    private void radio(int networkId, NetworkInfo.State state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf((WifiManager) shell.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager cm = (ConnectivityManager) shell.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Once the app enables the network it added for the SSID, the radio connects to it. */
    private void radioConnects(String ssid) {
        WifiManager wifi = (WifiManager) shell.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int[] id = {-1};
        assertTrue(AppRun.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null && ("\"" + ssid + "\"").equals(
                shadowOf(wifi).getWifiConfiguration(id[0] = shadowOf(wifi).getLastEnabledNetwork().first).SSID), 20_000));
        radio(id[0], NetworkInfo.State.CONNECTED);
    }

    @Test
    public void wifiLinkConnectsAndOpensTheLoginPageOrRegistersTheFreeTariff() throws Exception {
        start();
        waitShown(WebFragment.class);
        forgetStarted();
        // url=: once the network is connected, the hotspot's login page opens
        shell.openUri(Uri.parse("egcf://guest:fair2026@wifi/FairNet?url=" + Uri.encode("http://127.0.0.1:8765/hotspot/login")));
        radioConnects("FairNet");
        assertEquals("http://127.0.0.1:8765/hotspot/login", started(Intent.ACTION_VIEW).getDataString());
        assertTrue(AppRun.waitFor(() -> shell.getString(R.string.connected_to_wifi_success)
                .equals(ShadowToast.getTextOfLatestToast()), 20_000));

        // login=m3connect: on the Wi-Fi network the app asks for, the portal books the free tariff (32 in tariffs.json)
        radio(-1, NetworkInfo.State.DISCONNECTED);
        ShadowToast.reset();
        shell.openUri(Uri.parse("egcf://wifi/FairHotspot?login=m3connect"));
        radioConnects("FairHotspot");
        ConnectivityManager cm = (ConnectivityManager) shell.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(AppRun.waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), 20_000));
        for (ConnectivityManager.NetworkCallback c : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            c.onAvailable(cm.getActiveNetwork());
        }
        assertTrue(AppRun.waitFor(() -> shell.getString(R.string.connected_to_wifi_success)
                .equals(ShadowToast.getTextOfLatestToast()), 20_000));
        assertEquals(Map.of("s1", "32"), run.server.portalRegistrations());
    }

    @Test
    public void exactAlarmPromptLeadsToTheSystemSettingAndAlarmsFollowTheGrant() throws Exception {
        // a device where the app may not yet set exact alarms; push.plist has timed notifications ahead
        start(false);
        DialogFragment[] prompt = new DialogFragment[1];
        assertTrue(AppRun.waitFor(() -> (prompt[0] = (DialogFragment) shell.getSupportFragmentManager()
                .findFragmentByTag("dialog_permission_alarms")) != null
                && prompt[0].getDialog() != null && prompt[0].getDialog().isShowing(), 20_000));
        AlarmManager alarms = (AlarmManager) shell.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        ((android.app.AlertDialog) prompt[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // (the shell's own start intent is in the record too)
        Intent[] settings = new Intent[1];
        AppRun.waitFor(() -> {
            ShadowActivity.IntentForResult r = shadowOf(shell).getNextStartedActivityForResult();
            settings[0] = r != null ? r.intent : settings[0];
            return settings[0] != null && Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(settings[0].getAction());
        }, 10_000);
        Intent request = settings[0];
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, request.getAction());
        assertEquals("package:" + shell.getPackageName(), request.getDataString());

        // the user allows it in the system setting and comes back
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(shell).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(AppRun.waitFor(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty(), 10_000));
    }

    /** The matchmaking server's view of this device's user. */
    private String serverProfile() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiBase.getMatchmakingUrl() + "user?lastChanged=-1&me="
                + run.matchmaking.getUserIds().get(0)).openConnection();
        c.setRequestProperty("Authorization", "Device robolectric-device-1");
        assertEquals(200, c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void matchmakingFilterLinkOpensTheWizardAndItsAnswersReachTheServer() throws Exception {
        start();
        // the device's user registers in the profile editor and confirms the e-mail address
        View editor = open("egcf://matchmaking/edit", ProfileEditFragment.class).getView();
        ((EditText) editor.findViewById(R.id.qr_code_first_name)).setText("Ann");
        ((EditText) editor.findViewById(R.id.qr_code_last_name)).setText("Lee");
        ((EditText) editor.findViewById(R.id.qr_code_email)).setText("ann@example.org");
        editor.findViewById(R.id.qr_code_save).performClick();
        assertTrue(AppRun.waitFor(() -> run.matchmaking.getUserIds().size() == 1 && ApiBase.getCurrentUser(shell) != null, 20_000));
        run.matchmaking.confirmUser(run.matchmaking.getUserIds().get(0));
        assertFalse(serverProfile(), serverProfile().contains("MM12"));

        MatchmakingFragment home = open("egcf://webview/matchmaking.html", MatchmakingFragment.class);
        assertTrue(tap(webView(home), "egcf://matchmaking/filter?id=MM1&type=search"));
        DialogFragment[] wizard = new DialogFragment[1];
        assertTrue(AppRun.waitFor(() -> (wizard[0] = (DialogFragment) shell.getSupportFragmentManager()
                .findFragmentByTag("mm_wizard_dialog")) != null && wizard[0].getDialog() != null
                && wizard[0].getDialog().isShowing(), 20_000));
        ListView answers = wizard[0].getDialog().findViewById(R.id.dialog_mm_wizard_list);
        answers.getAdapter().getView(1, null, answers).findViewById(R.id.list_item_mm_wizard_text).performClick();
        wizard[0].getDialog().findViewById(R.id.dialog_mm_wizard_finish).performClick();
        assertTrue(AppRun.waitFor(() -> {
            try {
                return serverProfile().contains("MM12");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20_000));
    }

    @Test
    public void selfieIsTakenSavedAndUploaded() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View camera = open("egcf://selfie", SelfieCameraFragment.class).getView();
        View use = camera.findViewById(R.id.selfie_check);
        camera.findViewById(R.id.selfie_capture_image).performClick();
        assertTrue(AppRun.waitFor(() -> use.getVisibility() == View.VISIBLE, 10_000));
        use.performClick();
        DialogFragment[] choice = new DialogFragment[1];
        assertTrue(AppRun.waitFor(() -> (choice[0] = (DialogFragment) shell.getSupportFragmentManager()
                .findFragmentByTag("capture_image_dialog")) != null && choice[0].getDialog() != null, 10_000));
        choice[0].getDialog().findViewById(R.id.dialog_camera_save_upload).performClick();

        // the upload goes to selfie_upload_url on the stand-in server, cut to a 1000 px square; a copy is saved in DCIM
        assertTrue(AppRun.waitFor(() -> shell.getString(R.string.upload_successful).equals(ShadowToast.getTextOfLatestToast()), 20_000));
        byte[] upload = run.server.received("/selfie/").get(0).body;
        Bitmap sent = BitmapFactory.decodeByteArray(upload, 0, upload.length);
        assertEquals(1000, sent.getWidth());
        assertEquals(1000, sent.getHeight());
        String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .list((dir, name) -> name.startsWith("selfie_result_") && name.endsWith(".jpg"));
        assertEquals(1, saved.length);
    }

    @Test
    public void webPageBookmarkFromTheMenuShowsInTheFavouritesBookmarks() throws Exception {
        start();
        WebFragment page = open("egcf://webview/highlights.html?title=Highlights", WebFragment.class);
        android.view.Menu menu = shell.getToolbarMenu(page);
        assertTrue(AppRun.waitFor(() -> menu.findItem(R.id.default_menu_add_to_favorites).isVisible(), 10_000));
        assertTrue(menu.performIdentifierAction(R.id.default_menu_add_to_favorites, 0));

        // the dashboard counts it, and its bookmarks tile lists it
        FavoritesWebFragment dashboard = open("egcf://webview/favorites.html", FavoritesWebFragment.class);
        // (app links are only counted as completed)
        assertTrue(AppRun.waitFor(() -> PageWebView.ran("setFavCount('bookmark','0','1')"), 20_000));
        assertTrue(tap(webView(dashboard), "egcf://favorites?type=bookmarks&title=Bookmarks"));
        View list = AppRun.screen(shell, app.favourites2.FavouritesFragment.class).getView();
        assertTrue(AppRun.waitFor(() -> AppRun.views(list, android.widget.TextView.class, new ArrayList<>()).stream()
                .anyMatch(t -> t.isShown() && "Highlights".contentEquals(t.getText())), 20_000));
    }

    /** Waits for a showing alert dialog with the message and dismisses it. */
    private static boolean dismissShown(String message) {
        android.app.AlertDialog[] found = new android.app.AlertDialog[1];
        AppRun.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof android.app.AlertDialog && d.isShowing()
                        && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                    found[0] = (android.app.AlertDialog) d;
                }
            }
            return found[0] != null;
        }, 20_000);
        if (found[0] != null) {
            found[0].dismiss();
        }
        return found[0] != null;
    }

    @Test
    public void scannerOpensTagAndTalkCodesAndTakesAStandCodeAsTheStart() throws Exception {
        start();
        // a tag code goes to its config.plist taggingLinks target: hall A's plan
        pick(open("egcf://dbscan", CaptureFragment.class), "http://127.0.0.1:8765/tag/hallA");
        HallPlanFragment plan = waitShown(HallPlanFragment.class);
        assertTrue(AppRun.waitFor(() -> "1".equals(((de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView) plan.getView()
                .findViewById(R.id.hall_plan_map)).getCurrentMapId()), 20_000));
        // a talk code opens the talk
        pick(open("egcf://dbscan", CaptureFragment.class), "http://127.0.0.1:8765/talk/V2");
        waitShown(app.details.TalkDetailsFragment.class);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(shell).contains("Safe lifting with tower cranes"), 20_000));
        // a "you are here" code at stand A 102 makes it the start, and the scanner closes
        CaptureFragment scanner = open("egcf://dbscan", CaptureFragment.class);
        pick(scanner, "http://127.0.0.1:8765/location?standId=SA102");
        assertTrue(AppRun.waitFor(() -> shown() != scanner && shown() != null, 20_000));
        assertEquals("SA102", RouteMapManager.getInstance().getCurrentPoint().getPlace().getId());
    }

    @Test
    public void innovationGuideScanUnlocksAHallsInnovationsAndAnUnknownHallFindsNone() throws Exception {
        start();
        WebFragment guide = open(app.util.UriUtils.innovationGuideUri().toString(), WebFragment.class);
        assertTrue(tap(webView(guide), "egcf://dbscan"));
        // an unknown hall has nothing left to unlock: the code's message, and back to the guide
        pick(waitShown(CaptureFragment.class), "http://127.0.0.1:8765/innovation/?hall=Z");
        assertTrue(dismissShown(shell.getString(R.string.ig_innovations_already_unlocked_hall)));
        waitShown(WebFragment.class);

        assertTrue(tap(webView(waitShown(WebFragment.class)), "egcf://dbscan"));
        pick(waitShown(CaptureFragment.class), "http://127.0.0.1:8765/innovation/?hall=A");
        assertTrue(dismissShown(shell.getString(R.string.ig_innovation_unlocked_hall, 1, "A")));
        // the hall's innovation list (the guide's link) shows the innovation by its title now
        View list = waitShown(app.ui.list.EntityListFragment.class).getView();
        assertTrue(AppRun.waitFor(() -> AppRun.views(list, android.widget.TextView.class, new ArrayList<>()).stream()
                .anyMatch(t -> t.isShown() && String.valueOf(t.getText()).contains("Fleet tracker (innovation)")), 20_000));
    }
}
