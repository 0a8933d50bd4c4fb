/*
 * Wraps a ticket given as JSON text, keeping both the raw text and its parsed JSONObject. The raw
 * text is stored under the suffixed key "ticket". fromJson() and load() parse it, and both return
 * null when the JSON is invalid. The getters read fixed keys with optString, so a missing key
 * yields an empty string. encodeBarcode() runs on the caller's thread and turns the "barcode"
 * value into a QR-code PNG encoded as Base64.
 */
package app.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.settings.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket {

    private final String barcodeKey = "barcode";
    private final String displayKey = "barcodeDisplayString";
    private final String headerKey = "ticketHeader";

    private JSONObject json;
    private String rawJson;

    private Ticket() {
    }

    /**
     * Returns null on malformed JSON, so callers must check the result before they use it.
     */
    public static Ticket fromJson(String data) {
        Ticket t = new Ticket();
        try {
            t.parseJson(data);
        } catch (JSONException e) {
            AppLogger.error(e);
            return null;
        }
        return t;
    }

    private void parseJson(String data) throws JSONException {
        // save() later writes this exact text, not a re-serialised form of json. Key order and
        // formatting are therefore kept.
        rawJson = data;
        json = new JSONObject(data);
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON.
     */
    public static Ticket load() {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        String s = app.getStringSuffixed("ticket");
        if (s != null) {
            Ticket t = new Ticket();
            try {
                t.parseJson(s);
                return t;
            } catch (JSONException e) {
                AppLogger.error(e);
            }
        }
        return null;
    }

    /**
     * Returns null when encoding throws a WriterException or an IOException. Those errors are only
     * logged.
     */
    public String encodeBarcode(int size) {
        // A missing "barcode" key gives "", so an empty string is what gets encoded.
        String barcode = json.optString(barcodeKey);

        String base64Image = null;
        try {
            Intent intent = new Intent();
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setAction("com.google.zxing.client.android.ENCODE");
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
            intent.putExtra("ENCODE_DATA", barcode);

            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(SymeVexCFApp.getInstance().getApplicationContext(), intent, size, false);
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bytes = baos.toByteArray();
            baos.close();
            base64Image = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (WriterException e) {
            AppLogger.error(e);
        } catch (IOException e) {
            AppLogger.error(e);
        }
        return base64Image;
    }

    public static void clear() {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        app.removeSuffixed("ticket");
    }

    /**
     * Only checks that something is stored under "ticket", so load() can still return null when
     * exists() is true.
     */
    public static boolean exists() {
        return SymeVexCFApp.getInstance().getStringSuffixed("ticket") != null;
    }

    public String getDisplayString() {
        return json.optString(displayKey);
    }

    /**
     * Always returns an empty string, whatever the JSON contains.
     */
    public String getSubtitle() {
        return "";
    }

    public String getHeader() {
        return json.optString(headerKey);
    }

    public void save() {
        SymeVexCFApp app = SymeVexCFApp.getInstance();
        app.putSuffixedString("ticket", rawJson);
    }
}
