package app.util;

import android.graphics.Rect;
import android.graphics.Movie;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.Image;

import app.settings.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Class that handles the image conversion from a {@link Image} to a
 * {@link android.graphics.Bitmap}
 * and provides methods to add overlay image.
 */
public class BitmapUtils {

  /**
   * Decodes the first plane as compressed image bytes, which fits JPEG images. Reads the whole
   * buffer capacity from position 0. Returns null if the bytes cannot be decoded.
   */
  public static Bitmap imageToBitmap(Image image) {

    ByteBuffer bbuf = image.getPlanes()[0].getBuffer();
    bbuf.position(0);
    byte[] bytes = new byte[bbuf.capacity()];
    bbuf.get(bytes);

    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);

    return bmp;
  }

  /**
   * Rotates first, then scales the overlay to the screenshot width, keeping its aspect ratio, and
   * draws it at the top left. Example: a 1080-wide screenshot and a 540×200 overlay give scale 2.0
   * and a 1080×400 overlay. Any part of the overlay below the screenshot's height is cut off.
   */
  public static Bitmap overlayRotated(Bitmap screenshot, int rotation, Bitmap overlay) {
    Bitmap outputBitmap = null;

    if(rotation != 0) {
      AppLogger.info("rotate bitmap "+rotation);
      screenshot = rotateBitmap(screenshot, rotation);
    }

    AppLogger.info(String.format(Locale.getDefault(), "bitmap screen width %d height %d",
            screenshot.getWidth(), screenshot.getHeight()));

    if(overlay != null) {
      AppLogger.info(String.format(Locale.getDefault(), "bitmap overlay width %d height %d",
              overlay.getWidth(), overlay.getHeight()));

      if(overlay.getWidth() != screenshot.getWidth()) {
        float scale = (float)screenshot.getWidth() / overlay.getWidth();
        AppLogger.info("scaling overlay "+scale);
        int height = Math.round(scale * overlay.getHeight());
        overlay = Bitmap.createScaledBitmap(overlay, screenshot.getWidth(), height, true);
      }
    }

    // The output size and config follow the rotated screenshot.
    outputBitmap =
            Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(),
                    screenshot.getConfig());
    final Canvas canvas = new Canvas(outputBitmap);

    canvas.drawBitmap(screenshot, 0f, 0f, null);

    if(overlay != null) {
      canvas.drawBitmap(overlay, 0f, 0f, null);
    }

    return outputBitmap;
  }

  private static Bitmap rotateBitmap(Bitmap bitmap, float rotation) {
    Matrix matrix = new Matrix();
    matrix.postRotate(rotation);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /**
   * Compresses in memory first, so the file stream is opened only once the whole JPEG exists.
   * Errors are logged and rethrown, and the stream is closed in finally.
   */
  public static void saveJpeg(Bitmap bmp, File file, int quality) throws IOException {

    FileOutputStream output = null;
    try {
      file.createNewFile();

      AppLogger.info("write file "+file.getAbsolutePath());

      ByteArrayOutputStream jpegByteArray = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.JPEG, quality, jpegByteArray);
      byte[] jpegArray = jpegByteArray.toByteArray();
      output = new FileOutputStream(file);
      output.write(jpegArray);

      AppLogger.info("write file finished");

    } catch (IOException | SecurityException e) {
      AppLogger.error(e);
      throw e;
    } finally {
      if (null != output) {
        output.close();
      }
    }
  }

  /**
   * Width banners ("stripes") are shown at: the display width in pixels.
   */
  private static int stripeWidth() {
    return Math.max(1, Resources.getSystem().getDisplayMetrics().widthPixels);
  }

  /**
   * The rectangle scaled to the display width, keeping its aspect ratio (a banner stripe across
   * the screen).
   */
  public static Rect stripeRect(Rect rect) {
    int width = stripeWidth();
    int height = rect.width() > 0 ? Math.round((float) rect.height() * width / rect.width()) : rect.height();
    return new Rect(0, 0, width, Math.max(1, height));
  }

  /**
   * The bitmap scaled to the display width (see stripeRect); null stays null.
   */
  public static Bitmap stripeBitmap(Bitmap bitmap) {
    if (bitmap == null) {
      return null;
    }
    Rect target = stripeRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    if (target.width() == bitmap.getWidth()) {
      return bitmap;
    }
    return Bitmap.createScaledBitmap(bitmap, target.width(), target.height(), true);
  }

  /**
   * Decodes the file subsampled to no less than the display width, then scales it to exactly that
   * width. Null when the file cannot be decoded.
   */
  public static Bitmap decodeStripedBitmap(File file) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    int width = stripeWidth();
    while (bounds.outWidth / (options.inSampleSize * 2) >= width) {
      options.inSampleSize *= 2;
    }
    return stripeBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
  }

  /**
   * Decodes the file as it is; null when it cannot be decoded.
   */
  public static Bitmap decodeBitmap(File file) {
    return BitmapFactory.decodeFile(file.getAbsolutePath());
  }

  /**
   * Decodes a GIF file for AnimatedGifDrawable; null when it cannot be read.
   */
  public static Movie decodeGif(File file) {
    return Movie.decodeFile(file.getAbsolutePath());
  }
}
