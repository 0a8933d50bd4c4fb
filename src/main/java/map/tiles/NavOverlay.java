/*
 * Draws navigation on top of the tiled map: after the superclass overlay, it draws chains of
 * direction arrows along route segments and then marker icons. Both lists come from mapView, and
 * each marker's point, bitmap and highlight flag drive the drawing. drawRotatedBitmap does all
 * bitmap placement: it scales, rotates about an anchor point and moves that anchor onto a map
 * point. drawSegmentArrows returns an offset that carries the arrow spacing from one segment into
 * the next.
 */
package map.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class NavOverlay extends TiledMapDrawable {
    public NavOverlay(TouchImageView view, int[][] states) throws IOException {
        super(view, states);
    }

    /**
     * Returns {dx, dy, angle in radians, angle in degrees}; from (0,0) to (0,10) the angle is
     * pi/2, or 90 degrees.
     */
    private float[] computeVector(PointF start, PointF end) {
        float[] vector = new float[4];

        vector[0] = end.x - start.x; // X-Axis
        vector[1] = end.y - start.y; // Y-Axis
        vector[2] = (float) Math.atan2(vector[1], vector[0]);
        // Angle in degrees
        vector[3] = (float) (vector[2] * 180 / Math.PI);

        return vector;
    }

    /**
     * With divisors 2,2 the anchor is the bitmap's centre and with 2,1 it is the bottom centre;
     * width and height arrive already scaled, which matches the preScale applied before the
     * rotation.
     */
    private void drawRotatedBitmap(Canvas canvas, Bitmap bitmap, float scale, float degrees, float width, float height, float x, float y, float divisorX, float divisorY) {
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale); // Scale first
        float pivotX = width / divisorX;
        float pivotY = height / divisorY;
        matrix.postRotate(degrees, pivotX, pivotY); //Rotate center of object
        matrix.postTranslate(x - pivotX, y - pivotY); //Move to position

        // The inherited paint is set fully opaque before each bitmap.
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * offset is how many arrow spacings into this segment the first arrow sits; the return value
     * is the offset for the next segment.
     */
    private float drawSegmentArrows(Canvas canvas, float zoom, MapMarker from, MapMarker to, float offset, boolean last) {
        PointF start = from.getPoint();
        PointF end = to.getPoint();
        // The arrow bitmap comes from the segment's start marker.
        Bitmap arrow = from.getBitmap();
        float scale = (float) mapView.getLocationBitmapSize() / arrow.getWidth() / zoom;
        scale = map.util.MathUtils.clamp(scale, 0.28f, 0.28f);

        // shrink arrow bitmap
        int width = (int) (arrow.getWidth() * scale);
        int height = (int) (arrow.getHeight() * scale);
        // One arrow spacing equals the larger scaled side of the arrow.
        int size = Math.max(width, height);
        float[] vector = computeVector(start, end);
        float count = 0f;
        float remainder = 0f;
        float progress = 1f;

        float distance = (float) Math.sqrt(Math.pow(vector[0], 2) + Math.pow(vector[1], 2));
        // A segment shorter than the pending offset gets no arrow; with size 20, offset 0.5 and
        // distance 8, 10 >= 8, so 0.5 - 0.4 = 0.1 is passed on.
        if ((size * offset) >= distance) { // arrow1 after drawing is longer/equal arrow2 distance
            return offset - (distance / size);
        }

        // draw arrows along line

        float stepX = (float) Math.cos(vector[2]) * size; // x-cordinate next arrow
        float stepY = (float) Math.sin(vector[2]) * size; // y-cordinate next arrow
        float currentX = start.x + stepX * offset; // current x-cordinate
        float currentY = start.y + stepY * offset; // current y-cordinate

        // Progress is measured on the axis with the larger step, which avoids dividing by a step
        // near zero.
        if(Math.abs(stepX) > Math.abs(stepY)) { // more horizontal flow
            progress = Math.abs((end.x - currentX) / stepX); //vector1 x progress
            count = (float) Math.floor(progress + remainder);
            remainder = progress - count;
        } else { // more vertical flow
            progress = Math.abs((end.y - currentY) / stepY); //vector1 y progress
            count = (float) Math.floor(progress + remainder);
            remainder = progress - count;
        }

        // Draws count + 1 arrows; for a horizontal segment of 90 with size 20 and offset 0,
        // progress is 4.5, so arrows land at 0, 20, 40, 60 and 80.
        for (int ii = 0; ii <= count; ii++) {
            drawRotatedBitmap(canvas, arrow, scale, vector[3], width, height, currentX, currentY, 2f, 2f);
            currentX += stepX;
            currentY += stepY;
        }
        // In that example the remainder is 0.5, so the next segment starts at offset 0.5, and its
        // first arrow ends up 20 past the last one.
        return 1f - remainder;
    }

    private void drawSpecialItem(Canvas canvas, float zoom, MapMarker marker) {
        PointF point = marker.getPoint();
        Bitmap bitmap = marker.getBitmap();
        float scale = (float) mapView.getLocationBitmapSize() / bitmap.getWidth() / zoom;
        // The icon scale is bounded by clamp with limits 0.5 and 3.
        scale = map.util.MathUtils.clamp(scale, 0.5f, 3f);

        // shrink bitmap
        int width = (int) (bitmap.getWidth() * scale);
        int height = (int) (bitmap.getHeight() * scale);
        float heightOffset = 0;

        /* If overlay bitmap overlay */
        if ( marker.getOverlayBitmap() != null ) {
            int owidth = (int) (marker.getOverlayBitmap().getWidth() * scale);
            int oheight = (int) (marker.getOverlayBitmap().getHeight() * scale);

            heightOffset = (float) (oheight / 2.0);

            drawRotatedBitmap(canvas, marker.getOverlayBitmap(), scale, 0, owidth, oheight, point.x, point.y, 2f, 1f);
        }

        drawRotatedBitmap(canvas, bitmap, scale, 0, width, height, point.x, point.y - (heightOffset), 2f, 1f);
    }

    private void drawNavLines(Canvas canvas, float zoom) {
        List<MapMarker> items = mapView.getNavLineItems();
        // Fewer than two markers form no segment.
        if (items == null || items.size() <= 1) {
            return;
        }

        float offset = 0f;
        MapMarker previous, current;
        for (int ii = 1; ii < items.size(); ii++) {
            previous = items.get(ii - 1);
            current = items.get(ii);

            // A segment ending at a marker that is not highlighted resets the offset, so the next
            // highlighted run starts its arrows at its own start.
            if (current.isHighlighted()) {
                offset = drawSegmentArrows(canvas, zoom, previous, current, offset, (ii == (items.size() - 1)));
            } else {
                offset = 0f;
            }
        }
    }

    private void drawSpecialItems(Canvas canvas, float zoom) {
        List<MapMarker> items = mapView.getNavSpecialItems();
        if (items == null || items.size() <= 0) {
            return;
        }

        for (int ii = 0; ii < items.size(); ii++) {
            drawSpecialItem(canvas, zoom, items.get(ii));
        }
    }

    @Override
    protected void drawOverlay(Canvas canvas, float zoom, float rotation) {
        // The drawing order sets the stacking: base overlay, then arrows, then icons on top.
        super.drawOverlay(canvas, zoom, rotation);
        drawNavLines(canvas, zoom);
        drawSpecialItems(canvas, zoom);
    }

    @Override
    protected void drawNavigationPaths(Canvas canvas, float zoom) {
        // The paint is set up before drawEdgePath draws with it.
        setupNavigationPaint(canvas, zoom);
        drawEdgePath(canvas);
    }

    public NavOverlay(TouchImageView view, File[][] files) throws IOException {
        super(view, files);
    }

}
