// Stand-in for ZXing's Android-app class com.google.zxing.client.android.encode.QRCodeEncoder (app source, not a
// published artifact). Reads the ENCODE intent as the app builds it (ENCODE_TYPE TEXT_TYPE with an ENCODE_DATA
// string, or CONTACT_TYPE with an ENCODE_DATA bundle, written as a vCard or a MECARD) and hands the contents on to
// ZXing core's QRCodeWriter.
package com.google.zxing.client.android.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public final class QRCodeEncoder {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final int dimension;
    private final boolean useVCard;
    private String contents;
    private String displayContents;
    private String title;

    public QRCodeEncoder(Context context, Intent intent, int dimension, boolean useVCard) throws WriterException {
        this.dimension = dimension;
        this.useVCard = useVCard;
        // Every type other than CONTACT_TYPE is taken as plain text here, unlike ZXing's class,
        // which turns email, phone and SMS data into mailto, tel and sms URIs and locations into
        // geo URIs.
        String type = intent.getStringExtra("ENCODE_TYPE");
        if ("CONTACT_TYPE".equals(type)) {
            Bundle bundle = intent.getBundleExtra("ENCODE_DATA");
            if (bundle != null) {
                encodeContact(bundle);
            }
        } else {
            String data = intent.getStringExtra("ENCODE_DATA");
            if (data != null && !data.isEmpty()) {
                contents = data;
                displayContents = data;
                // A fixed title here; ZXing's class reads it from its string resources.
                title = "Text";
            }
        }
        if (contents == null || contents.isEmpty()) {
            throw new WriterException("No valid data to encode");
        }
    }

    private void encodeContact(Bundle bundle) {
        String first = trim(bundle.getString("FIRST_NAME_KEY"));
        String last = trim(bundle.getString("LAST_NAME_KEY"));
        String name = trim(bundle.getString("name"));
        if (name == null) {
            name = join(" ", first, last);
        }
        String company = trim(bundle.getString("company"));
        String jobTitle = trim(bundle.getString("job_title"));
        // Only the first phone and email keys are read, unlike ZXing's class, which also reads the
        // secondary and tertiary ones.
        String phone = trim(bundle.getString("phone"));
        String email = trim(bundle.getString("email"));
        String url = trim(bundle.getString("URL_KEY"));
        String address = trim(bundle.getString("postal"));
        String note = trim(bundle.getString("NOTE_KEY"));

        StringBuilder out = new StringBuilder();
        if (useVCard) {
            out.append("BEGIN:VCARD\n").append("VERSION:3.0\n");
            if (first != null || last != null) {
                out.append("N:").append(escapeVCard(last)).append(';').append(escapeVCard(first)).append('\n');
            } else if (name != null) {
                out.append("N:").append(escapeVCard(name)).append('\n');
            }
            field(out, "FN", name, true);
            field(out, "ORG", company, true);
            field(out, "TITLE", jobTitle, true);
            field(out, "ADR", address, true);
            field(out, "TEL", phone, true);
            field(out, "EMAIL", email, true);
            field(out, "URL", url, true);
            field(out, "NOTE", note, true);
            out.append("END:VCARD\n");
        } else {
            out.append("MECARD:");
            if (first != null || last != null) {
                out.append("N:").append(escapeMecard(join(",", last, first))).append(';');
            } else {
                field(out, "N", name, false);
            }
            field(out, "ORG", company, false);
            field(out, "ADR", address, false);
            field(out, "TEL", phone, false);
            field(out, "EMAIL", email, false);
            field(out, "URL", url, false);
            field(out, "NOTE", note, false);
            out.append(';');
        }
        String display = join("\n", name, jobTitle, company, address, phone, email, url, note);
        if (display != null) {
            contents = out.toString();
            displayContents = display;
            title = "Contact";
        }
    }

    private static void field(StringBuilder out, String key, String value, boolean vCard) {
        if (value == null) {
            return;
        }
        if (vCard) {
            out.append(key).append(':').append(escapeVCard(value)).append('\n');
        } else {
            out.append(key).append(':').append(escapeMecard(value)).append(';');
        }
    }

    private static String escapeVCard(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\r\n", "\\n")
                .replace("\n", "\\n");
    }

    private static String escapeMecard(String value) {
        return value.replace("\\", "\\\\").replace(":", "\\:").replace(";", "\\;").replace(",", "\\,")
                .replace("\n", " ");
    }

    private static String trim(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    private static String join(String sep, String... parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (p != null) {
                if (b.length() > 0) {
                    b.append(sep);
                }
                b.append(p);
            }
        }
        return b.length() == 0 ? null : b.toString();
    }

    public String getContents() {
        return contents;
    }

    public String getDisplayContents() {
        return displayContents;
    }

    public String getTitle() {
        return title;
    }

    public boolean isUseVCard() {
        return useVCard;
    }

    /** The contents as a QR code of dimension x dimension pixels, black on white. */
    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                break;
            }
        }
        // Always a QR code here; ZXing's class reads ENCODE_FORMAT from the intent and can encode
        // other barcode formats.
        BitMatrix result = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
