/*
 * Reads an image from a content URI and extracts QR text with ZXing. decodeFromUri first reads
 * only the bounds and picks a power-of-two sample size that keeps the pixel count within
 * 3840×2048. It then decodes the image and passes it to decodeQrCode, doubling the sample size and
 * retrying up to three times whenever either step runs out of memory.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.settings.AppLogger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class QrBitmapDecoder {

    public static String decodeFromUri(Context context, Uri selectedImage) throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        InputStream stream = context.getContentResolver().openInputStream(selectedImage);
        options.inJustDecodeBounds = true;
        Bitmap b = BitmapFactory.decodeStream(stream, null, options);

        AppLogger.info("image size: "
                + options.outWidth + "x" + options.outHeight);


        // Decode bitmap with inSampleSize set in order to downscale raw image
        final int maxWidth = 3840;
        final int maxHeight = 2048;
        int sampleSize = 1;
        // reduce size to fit in maxWidth * maxHeight
        while ((options.outWidth * options.outHeight) / (sampleSize * sampleSize) > (maxWidth * maxHeight)) {
            sampleSize <<= 1;
        }
        // Switches to a full decode and clears the bounds that the first pass wrote.
        options.inJustDecodeBounds = false;
        options.outWidth = 0;
        options.outHeight = 0;
        for (int i = 0; i < 3; ++i) {
            // Opens a fresh stream for each attempt because the earlier decode has already read
            // the previous one.
            stream = context.getContentResolver().openInputStream(selectedImage);
            try {
                options.inSampleSize = sampleSize;
                b = BitmapFactory.decodeStream(stream, null, options);
                // An undecodable image ends the method at once, with no retry.
                if (b == null) {
                    return null;
                }
            } catch (OutOfMemoryError error) {
                AppLogger.info("OOM in decodeStream - sample size " + sampleSize);
                // Halves each dimension for the next attempt; once three attempts fail, the method
                // returns null.
                sampleSize <<= 1;
                System.gc();
                continue;
            }
            AppLogger.info("decode bitmap"
                    + " - width " + b.getWidth()
                    + " height " + b.getHeight()
                    + " sampleSize " + sampleSize);
            try {
                return decodeQrCode(b);
            } catch (OutOfMemoryError error) {
                AppLogger.info("OOM in decodeQrCode - sample size " + sampleSize);
                sampleSize <<= 1;
                System.gc();
            }
        }
        return null;
    }

    /**
     * Restricts ZXing to QR codes and uses TRY_HARDER for a more thorough search. It returns null
     * when no code is found, and reset runs in finally on every path.
     */
    public static String decodeQrCode(Bitmap bitmat) {
        final QRCodeReader reader = new QRCodeReader();
        // decode qr code
        Map hints = new Hashtable();
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
                Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, true);
        int width = bitmat.getWidth();
        int height = bitmat.getHeight();
        // Allocates width×height ints, which is why the caller retries this step on
        // OutOfMemoryError.
        int[] pixels = new int[width * height];

        bitmat.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height,
                pixels);
        final BinaryBitmap bitmap = new BinaryBitmap(
                new HybridBinarizer(source));
        try {
            Result result = reader.decode(bitmap, hints);
            if (result != null) {
                return result.getText();
            }
        } catch (ReaderException e) {
            AppLogger.info(QrBitmapDecoder.class, "Error decoding bitmap");
        } finally {
            reader.reset();
        }
        return null;
    }
}
