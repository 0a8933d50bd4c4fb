/*
 * Scans a code from live camera frames or from a picked image and passes its text on according to
 * the mode argument. A granted camera permission leads to startCamera, which binds a preview and
 * an analyzer. Frames are decoded on a single analysis thread and picked images on the app thread
 * pool, and both post their result to the main thread. The volatile resultHandled flag makes
 * deliver accept only the first result and stop the camera; retry and the unknown-code path clear
 * it to scan again. Decode hints come from the arguments or from settings and are shared by both
 * sources.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.api.BooksDatabase;
import app.api.ExhibitorSync;
import app.api.VlbClient;
import app.model.book.Book;
import app.qrcode.CovidCertificate;
import app.qrcode.Ticket;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.ContactIntents;
import app.util.PermissionHelper;
import app.util.UriUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Barcode / QR scanner (host dbscan). Decodes camera frames (CameraX image analysis) or an image
 * the user picks with ZXing and hands the text on by the "mode" argument: ticket JSON, health
 * certificate (hc1), badge contact card, ISBN book lookup; any other code goes to the shell's
 * tagged-URI handling, then to the barcode resolver, then to an app link; an unknown code asks the
 * shell for its "tagging code not supported" message (show 17).
 */
public class CaptureFragment extends BaseWebFragment {

    /**
     * These are compared with the "mode" argument; any other value, or none, leads to generic
     * handling.
     */
    static final String MODE_TICKET = "ticket";
    static final String MODE_HC1 = "hc1";
    static final String MODE_BADGE = "badge";
    static final String MODE_ISBN = "isbn";

    private PreviewView previewView;
    private TextView statusView;
    private ProcessCameraProvider cameraProvider;
    private ExecutorService analysisExecutor;
    private ActivityResultLauncher<String> imagePicker;
    private Handler mainHandler;
    /**
     * Written on the main thread and also read on the analysis thread. It is true from the first
     * delivery until a retry, and frames arriving meanwhile are dropped without being decoded.
     */
    private volatile boolean resultHandled;
    private String mode;
    /**
     * Built once per view and read by both decode paths without change.
     */
    private Map<DecodeHintType, Object> hints;

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public boolean allowsShow() {
        return false;
    }

    @Override
    public void buildMenu(Menu menu) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Background decodes and the book lookup post back through this handler.
        mainHandler = new Handler(Looper.getMainLooper());
        Bundle args = getArguments();
        mode = args != null ? args.getString("mode") : null;
        // An empty decodeFormat argument falls back to the configured format inside buildHints.
        hints = buildHints(args != null ? args.getString("decodeFormat") : null);

        View view = inflater.inflate(R.layout.fragment_capture, container, false);
        previewView = view.findViewById(R.id.capture_preview);
        statusView = view.findViewById(R.id.capture_status);
        statusView.setText(MODE_ISBN.equals(mode) ? R.string.capture_hint_isbn : R.string.capture_hint);
        // Registered while the view is created, before the fragment starts, as the Activity Result
        // API requires; the picker result arrives in onImagePicked.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);
        view.findViewById(R.id.capture_choose_image).setOnClickListener(v -> imagePicker.launch("image/*"));

        // The camera is started only from onPermissionGranted; the image picker works without it.
        PermissionHelper.requestCameraPermission(this, R.string.permission_desc_camera);
        return view;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        startCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding and stopping the executor end frame analysis together with the view.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
        }
    }

    /**
     * Decode hints: "qrcode" means QR codes only; otherwise the configured barcode types
     * ("EAN-13,CODE-128", ZXing names with '-' for '_'); none given means QR codes.
     */
    static Map<DecodeHintType, Object> buildHints(String decodeFormat) {
        if (TextUtils.isEmpty(decodeFormat)) {
            decodeFormat = AppSettings.getScanFormat();
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        // The text "qrcode" in any case, or a null setting, skips the list so that only QR codes
        // remain.
        if (decodeFormat != null && !"qrcode".equalsIgnoreCase(decodeFormat)) {
            for (String name : decodeFormat.split(",")) {
                try {
                    // For example, "ean-13, code-128" becomes EAN_13 and CODE_128. An unknown name
                    // is logged and skipped, and when nothing is left, QR_CODE is used.
                    formats.add(BarcodeFormat.valueOf(name.trim().replace('-', '_').toUpperCase(Locale.ENGLISH)));
                } catch (IllegalArgumentException e) {
                    AppLogger.info("unknown barcode format " + name);
                }
            }
        }
        if (formats.isEmpty()) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        // TRY_HARDER makes ZXing spend more time per image for better detection.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return hints;
    }

    /** Decodes a code in the luminance source; null when there is none. */
    static Result decode(LuminanceSource source, Map<DecodeHintType, Object> hints) {
        // A fresh reader per call lets the analysis thread and the pool decode at the same time
        // without sharing state.
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** Decodes a code in a bitmap; null when there is none. */
    static Result decodeBitmap(Bitmap bitmap, Map<DecodeHintType, Object> hints) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // RGBLuminanceSource reads the packed ARGB ints, one per pixel, with a row stride equal to
        // the width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels), hints);
    }

    /** Decodes a code in the image behind a content or file URI; null when there is none. */
    static Result decodeImage(Context context, Uri image, Map<DecodeHintType, Object> hints) throws java.io.IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(image)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        // Halves each side until at most 3840 × 2048 pixels remain: an 8000 × 6000 image gives
        // sample 4, leaving 2000 × 1500. A failed bounds pass leaves both sizes at -1, so sample
        // stays 1 and the second decode decides.
        while ((long) options.outWidth * options.outHeight / ((long) sample * sample) > 3840L * 2048L) {
            sample <<= 1;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap;
        // The bounds pass consumed the first stream, so the image is opened a second time for the
        // real decode.
        try (InputStream in = context.getContentResolver().openInputStream(image)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        return bitmap == null ? null : decodeBitmap(bitmap, hints);
    }

    private void onImagePicked(Uri image) {
        // Null when the picker is cancelled.
        if (image == null) {
            return;
        }
        SymeVexCFApp.getInstance().getThreadPool().execute(() -> {
            Result result = null;
            try {
                result = decodeImage(SymeVexCFApp.getInstance(), image, hints);
            } catch (Exception e) {
                AppLogger.error(e);
            }
            final Result found = result;
            mainHandler.post(() -> {
                if (found != null) {
                    deliver(found.getText(), found.getBarcodeFormat());
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.capture_no_code_found, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void startCamera() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        // The listener runs on the main thread, where bindCamera and the cameraProvider field are
        // used.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                bindCamera();
            } catch (Exception e) {
                AppLogger.error(CaptureFragment.class, e);
            }
        }, ContextCompat.getMainExecutor(context));
    }

    private void bindCamera() {
        // The view may be gone by the time the provider future completes.
        if (getView() == null) {
            return;
        }
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        analysisExecutor = Executors.newSingleThreadExecutor();
        analysis.setAnalyzer(analysisExecutor, this::analyzeFrame);
        // Clears earlier bindings so that a rebind after retry does not add the use cases twice.
        cameraProvider.unbindAll();
        // Bound to the view's lifecycle, so the camera also stops when the view is destroyed.
        cameraProvider.bindToLifecycle(getViewLifecycleOwner(), CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
    }

    /** Decodes the luminance (Y) plane of a camera frame. */
    private void analyzeFrame(ImageProxy image) {
        try {
            if (resultHandled) {
                return;
            }
            // Plane 0 of the analyzer's YUV frames holds luminance, which is all ZXing needs.
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int width = image.getWidth();
            int height = image.getHeight();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // The row stride is used as the data width because rows may carry padding; cropping to
            // width × height at 0,0 leaves that padding out.
            Result result = decode(new PlanarYUVLuminanceSource(data, rowStride, height, 0, 0, width, height, false),
                    hints);
            if (result != null) {
                // Several frames may decode before the flag is set; deliver re-checks it on the
                // main thread so only the first result counts.
                mainHandler.post(() -> deliver(result.getText(), result.getBarcodeFormat()));
            }
        } finally {
            // CameraX sends no further frame until this one is closed, so this runs on every path.
            image.close();
        }
    }

    private void deliver(String text, BarcodeFormat format) {
        // Also drops results that arrive after the fragment has left its activity.
        if (resultHandled || getActivity() == null) {
            return;
        }
        // Set before unbinding and handling, so any result still queued on the main thread is
        // ignored.
        resultHandled = true;
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        handleScan(text, format);
    }

    /** Hands a decoded code on by the scan mode. */
    void handleScan(String text, BarcodeFormat format) {
        AppLogger.info("scanned (" + format + ", mode " + mode + "): " + text);
        if (MODE_TICKET.equals(mode)) {
            // Unparsable ticket text yields null, and scanning resumes with a message.
            Ticket ticket = Ticket.fromJson(text);
            if (ticket != null) {
                ticket.save();
                listener.navigateBack();
            } else {
                retry(R.string.ticket_invalid);
            }
        } else if (MODE_HC1.equals(mode)) {
            CovidCertificate certificate = CovidCertificate.of(text);
            if (certificate.isValid()) {
                certificate.save();
                listener.navigateBack();
            } else {
                retry(R.string.certificate_import_invalid);
            }
        } else if (MODE_BADGE.equals(mode) && text.trim().startsWith("BEGIN:VCARD")) {
            startActivitySafely(ContactIntents.parseVcard(text));
            listener.navigateBack();
        } else if (MODE_ISBN.equals(mode)) {
            lookupBook(text);
        } else {
            handleGenericCode(text, format);
        }
    }

    private void handleGenericCode(String text, BarcodeFormat format) {
        EgcfFragmentActivity activity = (EgcfFragmentActivity) getActivity();
        // The host activity gets the first chance; when it takes the code, the flag stays set and
        // scanning is over.
        if (activity.handleTaggedUri(text, true)) {
            return;
        }
        String typeName = format != null ? format.name() : null;
        // QR codes skip the resolver; other formats go to it only when the settings accept that
        // type and text.
        if (format != BarcodeFormat.QR_CODE && AppSettings.isBarcodeValid(typeName, text)) {
            listener.openUri(UriUtils.urlViewerUri(AppSettings.buildBarcodeResolverUrl(typeName, text)));
            return;
        }
        Uri uri = Uri.parse(text);
        if (UriUtils.isAppScheme(uri.getScheme())) {
            listener.openUri(UriUtils.resolveEgcfLink(uri));
        } else {
            // Clears the flag so a later code is delivered again; unlike retry, this path does not
            // rebind the camera.
            resultHandled = false;
            requestShowId(17);
        }
    }

    private void lookupBook(String isbn) {
        // The request shown here is dismissed in the posted callback, whether or not a book was
        // found.
        requestDefaultShow();
        SymeVexCFApp.getInstance().getThreadPool().execute(() -> {
            Book book = null;
            try {
                book = VlbClient.lookupProduct(isbn);
                if (book != null) {
                    // The book is stored and announced on the pool thread before the main thread
                    // is told.
                    BooksDatabase.getInstance().insertBookRecord(book);
                    ExhibitorSync.getInstance().setStateAndNotify(book.getId(), Book.class, book.getTitle());
                }
            } catch (Exception e) {
                // Any failure leaves book null, which shows the not-found message.
                AppLogger.logNetworkError(CaptureFragment.class, "book lookup failed", e);
            }
            final Book found = book;
            mainHandler.post(() -> {
                dismissRequest();
                if (found != null) {
                    listener.navigateBack();
                } else {
                    retry(R.string.capture_book_not_found);
                }
            });
        });
    }

    /** Shows why the code was not taken and scans on. */
    private void retry(int messageId) {
        if (getContext() != null) {
            Toast.makeText(getContext(), messageId, Toast.LENGTH_LONG).show();
        }
        resultHandled = false;
        // When the camera never started, as when only a picked image was used, nothing is bound;
        // otherwise preview and analysis are bound afresh.
        if (cameraProvider != null) {
            bindCamera();
        }
    }
}
