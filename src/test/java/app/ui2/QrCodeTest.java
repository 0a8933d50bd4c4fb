/*
 * Tests for the code scanner and the business card. Codes are drawn by ZXing into PNG files in the
 * cache directory and read back through CaptureFragment.decodeImage with hints built from a format
 * list. Scan results go to a CaptureFragment hosted in a RecordingHost activity, which counts back
 * steps so the test can see whether the scanner closed. A hand-built EU health certificate string
 * is produced by the CBOR helpers at the end, and the business card screen is filled in, saved or
 * cancelled, and its QR code is decoded again.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import androidx.lifecycle.Lifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import app.qrcode.CovidCertificate;
import app.qrcode.Ticket;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * Codes are read from an image made here with ZXing (QR codes, or the configured barcode
 * types), then handed on by the scan mode: a ticket is stored and the scanner closes, other text
 * is refused in ticket mode; a health certificate is read down to its holder's name.
 * The digital business card is stored and shown as a vCard QR code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {

    /**
     * Ticket JSON; after a scan the stored ticket must return its header and display string.
     */
    private static final String TICKET =
            "{\"barcode\":\"T-4711\",\"barcodeDisplayString\":\"4711\",\"ticketHeader\":\"Day ticket\"}";

    /**
     * Draws each matrix cell as one pixel, black for set cells and white for the rest, then writes
     * the image as a PNG into a new temp file in the app's cache directory.
     */
    private static File image(BitMatrix matrix) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        // createTempFile gives each call a fresh name, so the images from several tests do not
        // overwrite each other.
        File file = File.createTempFile("code", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and every module survives
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Before
    public void configs() throws Exception {
        // Runs before each test, so every test starts from the same empty configuration.
        RecordingHost.loadEmptyConfigs();
    }

    /**
     * Builds a CaptureFragment for the given mode with QR as the decode format, adds it to the
     * host's content view, and caps it at STARTED so it is never resumed. commitNow adds it
     * synchronously, so it is attached before it is returned.
     */
    private static CaptureFragment scanner(RecordingHost host, String mode) {
        CaptureFragment fragment = new CaptureFragment();
        Bundle args = new Bundle();
        args.putString("uri", "test://dbscan?mode=" + mode);
        args.putString("mode", mode);
        args.putString("decodeFormat", "qrcode");
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        return fragment;
    }

    @Test
    public void qrImageIsDecodedAndATicketIsStored() throws Exception {
        // Encodes the ticket JSON as a 300 x 300 QR code.
        File png = image(new QRCodeWriter().encode(TICKET, BarcodeFormat.QR_CODE, 300, 300));
        Result result = CaptureFragment.decodeImage(RuntimeEnvironment.getApplication(), Uri.fromFile(png),
                CaptureFragment.buildHints("qrcode"));
        assertEquals(TICKET, result.getText());
        assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());

        RecordingHost host = Robolectric.buildActivity(RecordingHost.class).setup().get();
        Ticket.clear();
        // In ticket mode a valid ticket is stored and the scanner closes, which the host records
        // as exactly one back step.
        scanner(host, "ticket").handleScan(result.getText(), result.getBarcodeFormat());
        assertEquals("Day ticket", Ticket.load().getHeader());
        assertEquals("4711", Ticket.load().getDisplayString());
        assertEquals(1, host.backCount);
    }

    @Test
    public void barcodeFormatsFollowTheConfiguredTypes() throws Exception {
        // The same EAN-13 image is decoded twice with different hints, 400 x 120 pixels.
        File png = image(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 400, 120));
        Uri uri = Uri.fromFile(png);
        // With only QR codes allowed, the barcode is not found and decodeImage returns null.
        assertNull(CaptureFragment.decodeImage(RuntimeEnvironment.getApplication(), uri,
                CaptureFragment.buildHints("qrcode")));
        // Format names are given as a comma-separated list; EAN-13 in that list lets the barcode
        // be read.
        Result ean = CaptureFragment.decodeImage(RuntimeEnvironment.getApplication(), uri,
                CaptureFragment.buildHints("EAN-13,CODE-128"));
        assertEquals("4006381333931", ean.getText());
        assertEquals(BarcodeFormat.EAN_13, ean.getBarcodeFormat());
    }

    @Test
    public void textThatIsNoTicketIsRefusedAndTheScannerStays() {
        RecordingHost host = Robolectric.buildActivity(RecordingHost.class).setup().get();
        Ticket.clear();
        // Text that is not ticket JSON stores nothing and does not close the scanner (no back
        // step).
        scanner(host, "ticket").handleScan("no json", BarcodeFormat.QR_CODE);
        assertFalse(Ticket.exists());
        assertEquals(0, host.backCount);
    }

    @Test
    public void healthCertificateIsReadToItsHolder() throws Exception {
        // The holder name shown is the given name, a space, then the family name.
        CovidCertificate certificate = CovidCertificate.of(hc1("Erika", "Mustermann"));
        assertTrue(certificate.isValid());
        assertEquals("Erika Mustermann", certificate.getDisplayText());
        // "!" is outside the Base45 alphabet, and text without the HC1 prefix is not a
        // certificate; both must come out invalid.
        assertFalse(CovidCertificate.of("HC1:NOTBASE45!").isValid());
        assertFalse(CovidCertificate.of("just text").isValid());
    }

    /** The business card screen, started in a host activity. */
    private static View businessCard() {
        // Hosts the business card fragment capped at STARTED; commitNow makes its view available
        // before it is returned.
        RecordingHost host = Robolectric.buildActivity(RecordingHost.class).setup().get();
        HandshakeFragment card = new HandshakeFragment();
        Bundle args = new Bundle();
        args.putString("uri", "test://handshake");
        card.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card)
                .setMaxLifecycle(card, Lifecycle.State.STARTED).commitNow();
        return card.getView();
    }

    @Test
    public void businessCardIsStoredAndShownAsVCardQr() {
        View view = businessCard();
        // A click on the QR code opens the edit form.
        view.findViewById(R.id.qr_code).performClick();
        ((EditText) view.findViewById(R.id.qr_code_title)).setText("Dr.");
        ((EditText) view.findViewById(R.id.qr_code_first_name)).setText("Jane");
        ((EditText) view.findViewById(R.id.qr_code_last_name)).setText("Doe");
        ((EditText) view.findViewById(R.id.qr_code_company)).setText("ACME");
        ((EditText) view.findViewById(R.id.qr_code_email)).setText("jane@localhost");
        // Saving stores the fields in preferences and renders the card again as a QR code.
        view.findViewById(R.id.qr_code_save).performClick();

        assertEquals("Jane", SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrFirstName", ""));
        assertEquals("Dr.", SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrTitle", ""));
        String shown = ((TextView) view.findViewById(R.id.qr_contents)).getText().toString();
        assertTrue(shown, shown.contains("Jane Doe") && shown.contains("ACME"));
        // The QR image is read back from the view's background, and its vCard text is checked
        // field by field.
        Bitmap qr = ((BitmapDrawable) view.findViewById(R.id.qr_code).getBackground()).getBitmap();
        String vcard = CaptureFragment.decodeBitmap(qr, CaptureFragment.buildHints("qrcode")).getText();
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && vcard.contains("N:Doe;Jane")
                && vcard.contains("ORG:ACME") && vcard.contains("EMAIL:jane@localhost"));
    }

    @Test
    public void cancelledEditKeepsTheSavedBusinessCard() {
        // Saves a first card, then edits the first name and cancels, so the saved values must win.
        View view = businessCard();
        EditText firstName = view.findViewById(R.id.qr_code_first_name);
        view.findViewById(R.id.qr_code).performClick();
        firstName.setText("Jane");
        ((EditText) view.findViewById(R.id.qr_code_last_name)).setText("Doe");
        view.findViewById(R.id.qr_code_save).performClick();

        view.findViewById(R.id.qr_code).performClick();
        firstName.setText("John");
        view.findViewById(R.id.qr_code_cancel).performClick();

        assertEquals("Jane", SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrFirstName", ""));
        // Cancel also puts the saved value back into the edit field, not only into preferences.
        assertEquals("Jane", firstName.getText().toString());
        String shown = ((TextView) view.findViewById(R.id.qr_contents)).getText().toString();
        assertTrue(shown, shown.contains("Jane Doe"));
    }

    // --- a minimal EU DCC: COSE_Sign1 around the CWT {-260: {1: {"nam": {"gn", "fn"}}}}, zlib, Base45

    private static String hc1(String given, String family) {
        // Builds the name map, wraps it in the claims payload, wraps that in a four-item COSE
        // structure, compresses it with zlib, and writes it out in Base45 after the HC1 prefix.
        ByteArrayOutputStream nam = new ByteArrayOutputStream();
        // A map of two pairs: given name and family name.
        head(nam, 5, 2);
        text(nam, "gn");
        text(nam, given);
        text(nam, "fn");
        text(nam, family);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        head(payload, 5, 1);
        payload.write(0x39); // -260
        payload.write(0x01);
        payload.write(0x03);
        // The value under -260 is a map with one entry, keyed by the integer 1 (major type 0),
        // whose value is a one-entry map holding "nam".
        head(payload, 5, 1);
        head(payload, 0, 1);
        head(payload, 5, 1);
        text(payload, "nam");
        payload.write(nam.toByteArray(), 0, nam.size());
        ByteArrayOutputStream cose = new ByteArrayOutputStream();
        cose.write(0xD2); // tag 18
        // An array of four items: protected header, unprotected header, payload and signature.
        head(cose, 4, 4);
        // The protected header is carried as a three-byte byte string.
        bytes(cose, new byte[]{(byte) 0xA1, 0x01, 0x26});
        // The unprotected header is an empty map.
        head(cose, 5, 0);
        bytes(cose, payload.toByteArray());
        // The fourth item fills the signature slot with 64 bytes, so the array has its four items.
        bytes(cose, new byte[64]);
        // Deflater in its default mode writes zlib format, with header and checksum.
        Deflater deflater = new Deflater();
        deflater.setInput(cose.toByteArray());
        deflater.finish();
        byte[] buf = new byte[4096];
        // A single deflate call into a 4096-byte buffer; n is how many compressed bytes it wrote.
        int n = deflater.deflate(buf);
        StringBuilder out = new StringBuilder("HC1:");
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
        // Each pair of bytes becomes three characters, lowest digit first, and a trailing odd byte
        // becomes two. For bytes 0x01 0x02, v = 258, giving 258 % 45 = 33 ("X"), 5 % 45 = 5 ("5")
        // and 258 / 2025 = 0 ("0"), so "X50". A lone 0xFF gives 30 ("U") then 5 ("5").
        for (int i = 0; i < n; i += 2) {
            if (i + 1 < n) {
                int v = ((buf[i] & 0xFF) << 8) | (buf[i + 1] & 0xFF);
                out.append(alphabet.charAt(v % 45)).append(alphabet.charAt(v / 45 % 45)).append(alphabet.charAt(v / 2025));
            } else {
                int v = buf[i] & 0xFF;
                out.append(alphabet.charAt(v % 45)).append(alphabet.charAt(v / 45));
            }
        }
        return out.toString();
    }

    /**
     * Writes a CBOR head: the major type in the top three bits and a length below 24 inline,
     * otherwise 24 followed by one length byte. For example, head(out, 3, 2) writes 0x62 and
     * head(out, 5, 2) writes 0xA2.
     */
    private static void head(ByteArrayOutputStream out, int major, int length) {
        if (length < 24) {
            out.write((major << 5) | length);
        } else {
            out.write((major << 5) | 24);
            out.write(length);
        }
    }

    /**
     * A text string, major type 3; its length is the UTF-8 byte count, not the number of chars.
     */
    private static void text(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        head(out, 3, b.length);
        out.write(b, 0, b.length);
    }

    /**
     * A byte string, major type 2, with its length in bytes followed by the raw bytes.
     */
    private static void bytes(ByteArrayOutputStream out, byte[] b) {
        head(out, 2, b.length);
        out.write(b, 0, b.length);
    }
}
