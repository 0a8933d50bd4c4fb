/*
 * Keeps one health-certificate string, which is read from and written to the app's suffixed
 * storage under "covidCert". Both of() and load() parse the string as soon as they build the
 * object. Parsing fills parsed and displayText, and isValid() depends only on whether parsed was
 * set. encodeQrAsync() renders the raw string as a QR code on a background thread and passes a
 * Base64 PNG, or an exception, to a QrCallback.
 */
package app.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.client.android.encode.QRCodeEncoder;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.settings.AppLogger;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;

public class CovidCertificate {

    private String certificate;
    private HealthCertificateParser.Name parsed;
    private String displayText;

    /**
     * Never returns null. Input that is null, empty or fails to parse still yields an instance,
     * but isValid() is false and getDisplayText() returns null.
     */
    public static CovidCertificate of(String data) {
        CovidCertificate certificate = new CovidCertificate();
        certificate.certificate = data;
        certificate.parse();
        return certificate;
    }

    private void parse() {
        // An absent or empty string skips the parser, so parsed and displayText both stay null.
        if (certificate == null || certificate.isEmpty()) return;
        try {
            parsed = HealthCertificateParser.parse(certificate);

            // The two name parts are joined as given name then family name, separated by one
            // space.
            displayText = String.format("%s %s", parsed.given, parsed.family);
        } catch (Exception e) {
            // The exception is only logged. If parse() threw, parsed was never assigned, so the
            // object reports itself invalid instead of failing.
            AppLogger.error(e);
        }
    }

    /**
     * The intent only carries the encode settings that QRCodeEncoder reads. The raw certificate
     * string, not the parsed name, is what gets encoded.
     */
    private void encodeQr(int size, QrCallback callback) {
        try {
            Intent intent = new Intent();
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setAction("com.google.zxing.client.android.ENCODE");
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
            intent.putExtra("ENCODE_DATA", certificate);

            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(SymeVexCFApp.getInstance().getApplicationContext(), intent, size, false);
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bytes = baos.toByteArray();
                baos.close();
                String s = Base64.encodeToString(bytes, Base64.NO_WRAP);
                callback.onSuccess(s);
            } else
                callback.onError((new RuntimeException("error encode as bitmap")));
        } catch (Exception e) {
            AppLogger.error(e);
            callback.onError(e);
        }
    }

    /**
     * Returns null only when nothing is stored. A stored value that cannot be parsed still returns
     * an instance whose isValid() is false.
     */
    public static CovidCertificate load() {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        String s = app.getStringSuffixed("covidCert");
        if (s != null) {
            CovidCertificate certificate = new CovidCertificate();
            certificate.certificate = s;
            certificate.parse();
            return certificate;
        }
        return null;
    }

    public static void clear() {
        SymeVexCFApp.getInstance().removeSuffixed("covidCert");
    }

    public boolean isValid() {
        return parsed != null;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void encodeQrAsync(int size, QrCallback callback) {
        // Each call creates a new executor, so the callback runs on that worker thread and never
        // on the caller's thread.
        Executors.newSingleThreadExecutor().execute(() -> CovidCertificate.this.encodeQr(size, callback));
    }

    public void save() {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        app.putSuffixedString("covidCert", certificate);
    }

    private CovidCertificate() {
    }

    public interface QrCallback {
        void onSuccess(String base64Image);

        void onError(Exception e);
    }
}
