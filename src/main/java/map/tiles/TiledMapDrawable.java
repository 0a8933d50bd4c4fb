/*
 * Renders a large map split into a grid of tiles, each backed by its own BitmapRegionDecoder, and
 * draws hotspots, the device location, navigation paths, marked areas and other overlays on top. A
 * constructor loads the tile decoders and sums up the map size, then calls init, which sizes the
 * bitmap cache and starts a RegionDecodeThread that takes TileRequest objects from loadQueue. On
 * each draw the visible tiles are looked up in the cache, and missing ones are queued.
 * onBitmapDecoded stores each decoded bitmap under the lock and posts a redraw to the main looper.
 * The view's map matrix, read into matrixValues, is shared by draw, getViewCenter and drawMarkers,
 * so drawMarkers sees the values of the last draw.
 */
package map.tiles;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

import androidx.core.content.ContextCompat;
import map.model.GeoMapper;
import map.model.Hotspot;
import map.model.MapArea;
import map.model.RotationMode;
import map.resources.MapColors;
import map.resources.MapDrawables;
import map.util.DrawUtils;
import map.util.MathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * Drawable that shows a large map image. Since the images used are large, the image is split up into tiles
 * which are loaded on demand.
 *
 */
public class TiledMapDrawable extends Drawable implements RegionDecodeThread.DecodeListener {

	/**
	 * Static, so it is shared by every instance; each tile load raises it to the largest tile edge
	 * seen so far.
	 */
	private static int maxTileSize = 1024;

	/**
	 * When false, draw never falls back to the low-resolution preview bitmaps and getOpacity
	 * reports OPAQUE; nothing in this class sets it to true.
	 */
	private static boolean retainTileBitmaps = false;
	/**
	 * Indexed [column][row]: draw walks the first index along x and the second along y.
	 */
	private final TileRequest[][] tiles;
	private RegionDecodeThread tileLoader;

	private int mapWidth;
	private int mapHeight;
	protected Paint paint;
	private Bitmap markerBitmap;
	private GeoMapper geoMapper;
	/**
	 * Guards bitmapCache between the decoder callback and the cache read in draw.
	 */
	private final Object lock = new Object();

	/**
	 * Low-resolution previews, decoded at 1/32 of each side and indexed like tiles.
	 */
	private Bitmap[][] bitmaps;

	/**
	 * Shared with RegionDecodeThread; draw empties it whenever the matrix changed, so requests for
	 * an old view are dropped.
	 */
	private final BlockingQueue<TileRequest> loadQueue = new LinkedBlockingQueue<TileRequest>();

	private RotationMode rotationMode;

	protected TouchImageView mapView;

	/**
	 * Scratch copy of the current map matrix, refilled by draw and getViewCenter.
	 */
	private final float[] matrixValues = new float[9];
	/**
	 * Matrix of the previous draw, compared against to detect panning or zooming.
	 */
	private float[] lastMatrixValues = new float[9];

	/**
	 * Visible part of the map in map coordinates, rebuilt by each draw.
	 */
	private final Rect visibleRect = new Rect();
	
	private BitmapMemoryCache bitmapCache;

	private Anchor anchor = Anchor.BOTTOM;
	private String mapId;
	private Paint textPaint;

	/**
	 * -1, or any value outside 0..255, means full opacity; see getTileAlpha.
	 */
	private int tileAlpha = -1;
	private boolean forceRedraw = false;

	/**
	 * Visible map rectangle clamped to the map bounds, set by getViewCenter.
	 */
	final Rect viewport = new Rect();
	Rect srcRect = new Rect();

	/**
	 * Start time of the flash animation in milliseconds, or -1 when none is running.
	 */
	long animationStart = -1;
	private final Rect scratchRect = new Rect();

	/**
	 * Constructor
	 *
	 * @param mapView
	 *            the mapView controlling this drawable.
	 * @param resourceIds
	 *            ids of resources in a 2d-array, first index is the column, second the row of tiles.
	 */
	public TiledMapDrawable(TouchImageView mapView, int[][] resourceIds) throws IOException {

		// A null resourceIds throws NullPointerException from the length check; only a null
		// mapView or an empty array reach the IllegalArgumentException.
		if (mapView == null || resourceIds.length == 0) {
			throw new IllegalArgumentException("Arguments can not be null or empty");
		}

		// The grid is sized from the first column, so every column must have the same length as
		// the first.
		tiles = new TileRequest[resourceIds.length][resourceIds[0].length];

		this.mapView = mapView;
		// Tiles have to be loaded first, because init sizes the bitmap cache from mapWidth and
		// mapHeight, which the loader sums up.
		loadTilesFromResources(resourceIds);
		init(mapView);
	}

	/**
	 * Callback from the RegionDecodeThread. A null bitmap is dropped. Otherwise the bitmap is
	 * cached under the tile key and invalidateSelf is posted to the main looper, so the redraw
	 * request runs on the UI thread whichever thread delivered the bitmap.
	 */
	@Override
	public void onBitmapDecoded(String key, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		synchronized (lock) {
			bitmapCache.put(key, bitmap);

			new Handler(mapView.getContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					invalidateSelf();
				}
			});
		}
	}

	/**
	 * The contains check keeps a tile from being queued twice while it waits. The queue is
	 * unbounded, so put does not block in practice. An interrupt is only printed, and the request
	 * is lost.
	 */
	private void queueTileLoad(TileRequest tile) {
		try {
			if (!loadQueue.contains(tile)) {
				loadQueue.put(tile);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the sample level passed to setSampleSize for the tile at column x, row y. The base is
	 * MathUtils.log2 of 1/scale. Grids under 20 tiles use only that, clamped to 0..5. Larger grids
	 * add the distance from the view-centre tile times the scale (times a further 1.35 from 40
	 * tiles up), clamped to 0..9. Example: 30 tiles with dx 3, dy 4 and scale 0.5 add 5 × 0.5 =
	 * 2.5 before the int cast.
	 */
	private int computeTileLevel(int x, int y) {

		// getViewCenter also refreshes matrixValues, which the next line reads.
		Point center = findTileIndex(getViewCenter());
		float scale = matrixValues[Matrix.MSCALE_X];
		int dx = x < center.x ? center.x - x : x - center.x;
		int dy = y < center.y ? center.y - y : y - center.y;
		int zoomDistance = MathUtils.log2(1f / scale);
		int level;
		if (tiles.length * tiles[0].length < 20) {
			level = MathUtils.clampInt(zoomDistance, 0, 5);
		} else if (tiles.length * tiles[0].length < 40) {
			level = (int) (zoomDistance + Math.sqrt((Math.pow(dx, 2)) + Math.pow(dy, 2)) * scale);
			level = MathUtils.clampInt(level, 0, 9);
		} else {
			level = (int) (zoomDistance + Math.sqrt((Math.pow(dx, 2)) + Math.pow(dy, 2)) * 1.35f * scale);
			level = MathUtils.clampInt(level, 0, 9);
		}
		return level;
	}

	/**
	 * Maps a point in map coordinates to a tile index. It sums column widths (from row 0) and row
	 * heights (from column 0) until the sum passes the point, then steps back when the point lies
	 * in the first half of the last summed tile. Example with 1000-wide columns: x 1200 ends at
	 * tcol 2 with a sum of 2000; 1200 - 1000 = 200 is under 500, so column 1 is returned, while x
	 * 1700 stays at column 2. A point beyond the map gives tiles.length.
	 */
	private Point findTileIndex(Point target) {
		int tcol = 0;
		int x = 0;
		while (tcol < tiles.length && x <= target.x) {
			x += tiles[tcol][0].getWidth();
			++tcol;
		}

		// step back to the previous tile when the point lies in its first half
		if (tcol < tiles.length && tcol > 0 && target.x - (x - tiles[tcol - 1][0].getWidth()) < tiles[tcol - 1][0].getWidth() / 2) {
			--tcol;
		}

		int trow = 0;
		int y = 0;
		while (trow < tiles[0].length && y <= target.y) {
			y += tiles[0][trow].getHeight();
			++trow;
		}

		if (trow < tiles[0].length && trow > 0 && target.y - (y - tiles[0][trow - 1].getHeight()) < tiles[0][trow - 1].getHeight() / 2) {
			--trow;
		}
		return new Point(tcol, trow);
	}

	/**
	 * Draws the accuracy circle, the optional field of view and the position icon at the
	 * geo-mapped device location. Nothing is drawn without a location or a geoMapper, or when the
	 * location lies off the map and off-map display is disabled.
	 */
	private void drawLocation(Canvas canvas, float scale) {
		Location loc = mapView.getLocation();
		if (loc == null) {
			return;
		}
		double lat = loc.getLatitude();
		double lon = loc.getLongitude();
		Bitmap bmp = mapView.getPositionBitmap();

		// Factor that makes the icon getLocationBitmapSize pixels wide before the scale
		// correction.
		float maxDim = mapView.getLocationBitmapSize() / (float) bmp.getWidth();

		if (geoMapper == null || !(geoMapper.containsLocation(loc, mapView.getMapRotation()) || mapView.isShowOffMapLocation())) {
			return;
		}
		Point geo = geoMapper.locationToPoint(loc, getIntrinsicWidth(), getIntrinsicHeight(), mapView.getMapRotation());

		if (geo == null) {
			return;
		}

		float s = MathUtils.clamp(scale, scale * 0.5f, scale * 1.5f);

		// Icon size in drawing units; the rotation below turns about its centre, and the
		// translation then centres it on the location.
		int w = (int) (maxDim * bmp.getWidth() / s);
		int h = (int) (maxDim * bmp.getHeight() / s);
		Matrix mat = new Matrix();
		mat.preScale(maxDim / s, maxDim / s);
		if (mapView.getArrowDirection() != null) {
			mat.postRotate(mapView.getArrowDirection().floatValue(), w / 2, h / 2);
		} else if (RotationMode.includesDirection(rotationMode)) {
			mat.postRotate(mapView.getAzimuth(), w / 2, h / 2);
		}
		mat.postTranslate(geo.x - w / 2, geo.y - h / 2);
		float acc = loc.getAccuracy();

		// A reported accuracy of 0 is treated as 10.
		if (acc == 0.0f) {
			acc = 10.0f;
		}

		float yardsPerPixel = geoMapper.getDistancePerPixel();
		// Radius derived from accuracy, clamped to 0..300; example: mapWidth 4000, accuracy 10 and
		// a distance per pixel of 400 give 100.
		int r = (int) MathUtils.clamp(mapWidth * acc / yardsPerPixel, 0, 300);
		// The circle is drawn only when it is larger than the icon or is forced. A forced circle
		// smaller than the icon is widened to 1.2 × the larger icon side, e.g. 60 for a 50-unit
		// icon.
		if (r > Math.max(h, w) || mapView.isAlwaysShowLocationCircle()) {

			if (r < Math.max(h, w)) {
				r = (int) (Math.max(h, w) + Math.max(h, w) * 0.2);
			}
			// Stroke first, then fill with the same radius.
			paint.setColor(mapView.getLocationCircleStrokeColor());
			paint.setStrokeWidth(r * 0.05f);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(geo.x, geo.y, r, paint);

			paint.setColor(mapView.getLocationCircleColor());
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(geo.x, geo.y, r, paint);
		}

		if (mapView.isShowFov()) {
			// The field-of-view wedge reaches at least 1.5 × the larger icon side.
			r = (int) Math.max(r, Math.max(h, w) * 1.5f);
			drawFieldOfView(canvas, r, geo, mapView.getCompassAccuracy());
		}

		// Colours set above may carry their own alpha, so alpha is reset before the icon is drawn
		// on top.
		paint.setAlpha(255);
		canvas.drawBitmap(bmp, mat, paint);
	}

	/**
	 * Builds a wedge from center out to radius, centred on the compass azimuth, and fills then
	 * strokes it. The opening angle widens as compass accuracy drops: 30 + (3 - accuracy) × 15
	 * gives 30° at accuracy 3 and 75° at 0.
	 */
	private void drawFieldOfView(Canvas canvas, int radius, Point center, short compassAccuracy) {

		Path fovPath = new Path();

		float angle = 30 + (3 - compassAccuracy) * 15;

		// Canvas arcs measure 0° along +x, clockwise, so subtracting 90 turns an azimuth of 0
		// upward. Example: azimuth 0 with a 30° angle starts at -105 and sweeps to -75.
		float start = mapView.getAzimuth() - 90 - angle / 2;
		float sx = (float) (center.x + radius * Math.cos((float) (start * Math.PI / 180)));
		float sy = (float) (center.y + radius * Math.sin((float) (start * Math.PI / 180)));
		// The path runs from the centre to the arc start, along the arc, and back to the centre.
		fovPath.moveTo(center.x, center.y);
		fovPath.lineTo(sx, sy);
		fovPath.addArc(new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius), start, angle);
		fovPath.lineTo(center.x, center.y);
		fovPath.close();

		paint.setColor(mapView.getFOVColor());
		paint.setStyle(Paint.Style.FILL);

		canvas.drawPath(fovPath, paint);

		paint.setColor(mapView.getFOVStrokeColor());
		paint.setStrokeWidth(0.02f * radius);
		paint.setStyle(Paint.Style.STROKE);

		canvas.drawPath(fovPath, paint);
	}

	/**
	 * Draws each visible hotspot that has a position on the current map. A hotspot with an icon is
	 * drawn as that icon, optionally rotated with the Camera and labelled; one without is drawn as
	 * a numbered circle.
	 */
	private void drawHotspots(Canvas canvas, float scale) {
		float radius;
		int fontSize = mapView.getHotSpotTextSize();

		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(fontSize);
		paint.setFakeBoldText(true);
		// Circle radius lies between the hotspot size and twice it: size 20 at scale 0.5 gives 40,
		// and at scale 2 it gives 10, raised to 20.
		radius = MathUtils.clamp(mapView.getHotSpotSize() / scale, mapView.getHotSpotSize(), mapView.getHotSpotSize() * 2);

		for (Hotspot spot : mapView.getHotspots()) {
			if (!spot.isVisible()) {
				continue;
			}
			Point geo = spot.getMapPosition(mapView.getCurrentMapId(), geoMapper, getIntrinsicWidth(), getIntrinsicHeight(), mapView.getMapRotation());
			if (geo == null) {
				continue;
			}
			if (spot.getIcon() != null) {
				paint.setAlpha(255);
				// Icons grow when zoomed out and shrink when zoomed in, but only within 0.5..1.5.
				float iconScale = MathUtils.clamp(1f / scale, 0.5f, 1.5f);
				final Matrix matrix = new Matrix();
				if (mapView.getRotationMode() != RotationMode.NOTHING) {
					final Camera camera = new Camera();
					final RotationMode rotmode = mapView.getRotationMode();
					switch (rotmode) {
					case ALL:
						camera.rotateX(mapView.getPitch());
						camera.rotateY(mapView.getRoll());
						camera.rotateZ(-mapView.getAzimuth());
						break;
					case DIRECTION_AND_PITCH:
						camera.rotateX(mapView.getPitch());
						camera.rotateZ(-mapView.getAzimuth());
						break;
					case NOTHING:
						break;
					case ONLY_DIRECTION:
						camera.rotateZ(-mapView.getAzimuth());
						break;
					case ONLY_PITCH:
						camera.rotateX(mapView.getPitch());
						break;
					default:
						break;
					}
					camera.getMatrix(matrix);
					// The matrix applies, in order: the scale, a shift that puts the icon centre
					// at the origin, the Camera rotation about that centre, and the move to the
					// hotspot position.
					matrix.preTranslate(-spot.getIcon().getWidth() * 0.5f * iconScale, -spot.getIcon().getHeight() * 0.5f * iconScale);
					matrix.postTranslate(geo.x, geo.y);
				} else {
					// Without rotation, the icon's top-left is placed half its scaled size above
					// and left of the position; preScale below then scales it.
					matrix.postTranslate(geo.x - spot.getIcon().getWidth() * 0.5f * iconScale, geo.y - spot.getIcon().getHeight() * 0.5f * iconScale);
				}
				matrix.preScale(iconScale, iconScale);
				canvas.drawBitmap(spot.getIcon(), matrix, paint);
				if (spot.getLabel() != null) {
					paint.setColor(Color.BLACK);
					// The label starts 30 × iconScale to the right of the icon centre.
					canvas.drawText(spot.getLabel(), geo.x + iconScale * 30, geo.y + 7, paint);
				}
			} else {
				paint.setColor(mapView.getHotSpotColor());
				// setAlpha comes after setColor, since setColor replaces the alpha.
				paint.setAlpha(180);
				canvas.drawCircle(geo.x, geo.y, radius, paint);

				String spotText = spot.getNumber() + "";

				paint.setColor(mapView.getHotSpotTextColor());
				// One-digit numbers are shifted 7 units left of the centre, longer ones 12.
				if (spotText.length() == 1) {
					canvas.drawText(spotText, geo.x - 7, geo.y + 7, paint);
				} else {
					canvas.drawText(spotText, geo.x - 12, geo.y + 7, paint);
				}
			}
		}
	}

	/**
	 * Draws a multi-line label in a rounded box to the right of rect, with the baseline of the
	 * last line at rect.top. Lines longer than 20 characters are cut to 19 characters plus an
	 * ellipsis.
	 */
	private void drawLabel(Canvas canvas, String label, RectF rect) {

		DisplayMetrics displayMetrics = mapView.getContext().getResources().getDisplayMetrics();

		String[] multiline = label.split("\n");

		float spacing = 0.1f * textPaint.getTextSize();
		// Example: 2 lines at text size 40 give spacing 4 and a height of 2 × 40 + 4 = 84.
		float textHeight = multiline.length * textPaint.getTextSize() + (multiline.length - 1) * spacing;
		float textWidth = 0;
		Pattern p = Pattern.compile("[gjpqy,]");

		// shorten long lines with an ellipsis
		for (int i = 0; i < multiline.length; i++) {
			String str = multiline[i];
			if (str.length() > 20) {
				multiline[i] = str.substring(0, 19) + "\u2026";
			}
			textWidth = Math.max(textPaint.measureText(multiline[i]), textWidth);
		}

		float xPad = DrawUtils.dpToPx(6, displayMetrics);
		float yPad = DrawUtils.dpToPx(4, displayMetrics);
		float margin = DrawUtils.dpToPx(3, displayMetrics);

		// matches() tests the whole last line against the character class. Depending on the
		// result, the box bottom sits descent or 1.25 × descent below rect.top.
		float ydiff = p.matcher(multiline[multiline.length - 1]).matches() ? textPaint.descent() : 1.25f * textPaint.descent();
		// The box begins xPad left of the text start and extends xPad past the widest line, with
		// margin above and below.
		RectF boxRect = new RectF(rect.right - xPad, rect.top - textHeight - margin, rect.right + textWidth + xPad, rect.top + ydiff + margin);
		textPaint.setColor(DrawUtils.argb(0.75f, 0.75f, 0.75f, 0.75f));
		canvas.drawRoundRect(boxRect, yPad, yPad, textPaint);
		// The lighter box drawn inside the darker one, inset by 2dp, leaves a grey border.
		DrawUtils.inset(boxRect, DrawUtils.dpToPx(2, displayMetrics));
		textPaint.setColor(DrawUtils.argb(0.95f, 0.95f, 0.95f, 0.95f));
		canvas.drawRoundRect(boxRect, yPad, yPad, textPaint);

		textPaint.setColor(DrawUtils.argb(1f, 0.05f, 0.05f, 0.05f));
		for (int i = 0; i < multiline.length; i++) {
			float relY = (i + 1) * textPaint.getTextSize();
			// For the last line, i = n - 1, this gives rect.top - textHeight + n × size + (n - 1)
			// × spacing, which equals rect.top.
			float yPos = rect.top - textHeight + relY + i * spacing;
			canvas.drawText(multiline[i], rect.right, yPos, textPaint);
		}
	}

	/**
	 * Draws the simulated route and position used while the navigation path is enabled; it
	 * requires a geoMapper and a current simulated position.
	 */
	private void drawSimulatedPosition(Canvas canvas, float scale) {
		int r;
		paint.setStrokeWidth(mapView.getNavigationPathWidth() / scale);
		paint.setColor(mapView.getAreaRectColor());
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mapView.getSimPath(), paint);

		Point geo = mapView.getCurrentSimPos();
		Location loc = mapView.getLocation();

		// The icon is drawn at 1 / (2 × scale) of its size, e.g. at native size for scale 0.5.
		float maxDim = 2 * scale;

		Bitmap bmp = mapView.getPositionBitmap();

		int w = (int) (bmp.getWidth() / maxDim * 1);
		int h = (int) (bmp.getHeight() / maxDim * 1);
		Matrix mat = new Matrix();
		mat.preScale(1 / maxDim, 1 / maxDim);
		if (mapView.getArrowDirection() != null) {
			mat.postRotate(mapView.getArrowDirection().floatValue(), w / 2, h / 2);
		}
		mat.postTranslate(geo.x - w / 2, geo.y - h / 2);

		// Defaults to 10 when there is no location or its accuracy is 0.
		float acc = 10.0f;

		if (loc != null && loc.getAccuracy() != 0.0f) {
			acc = loc.getAccuracy();
		}

		float yardsPerPixel = geoMapper.getDistancePerPixel();

		r = (int) MathUtils.clamp(mapWidth * acc / yardsPerPixel, 0, 300);

		// The circle is drawn only when its radius times 2 × scale exceeds the icon; unlike
		// drawLocation, there is no forced circle.
		if (r * maxDim * 1 > Math.max(h, w)) {
			paint.setColor(mapView.getLocationCircleStrokeColor());
			paint.setStrokeWidth(r * 0.05f);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(geo.x, geo.y, r, paint);

			paint.setColor(mapView.getLocationCircleColor());
			paint.setStyle(Paint.Style.FILL);

			canvas.drawCircle(geo.x, geo.y, r, paint);
		}
		if (mapView.isShowFov()) {
			// The wedge is at least as large as the icon.
			r = Math.max(r, Math.max(h, w));

			drawFieldOfView(canvas, r, geo, mapView.getCompassAccuracy());
		}

		paint.setAlpha(255);
		canvas.drawBitmap(bmp, mat, paint);
	}

	/**
	 * Fades the flash areas in and out over 500 ms, then clears them and resets the start time.
	 * invalidateView is called on every frame, including the last, so the animation keeps running
	 * and the cleared state is redrawn.
	 */
	private void drawPathAnimation(Canvas canvas) {

		if (animationStart == -1) {
			animationStart = System.currentTimeMillis();
		}
		long delta = System.currentTimeMillis() - animationStart;
		if (delta >= 500) {
			mapView.setFlashAreas(mapId, null, -1);
			animationStart = -1;
		} else {
			// alpha rises to 204 and then falls again
			int anim = (int) (delta * 0.816F);
			if (anim > 204) {
				anim = 204 - anim % 204;
			}
			paint.setStrokeWidth(6);
			List<MapArea> areas = mapView.getFlashAreasFor(mapId);
			for (int i = 0; i < areas.size(); i++) {
				paint.setColor(mapView.getStrokeColor());
				paint.setAlpha(anim);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(areas.get(i).getPath(), paint);
				// The fill is drawn after the stroke, in the flash colour at the same alpha.
				paint.setColor(ContextCompat.getColor(mapView.getContext(), MapColors.flashAreaColor));
				paint.setAlpha(anim);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(areas.get(i).getPath(), paint);
			}
		}
		invalidateView();
	}

	/**
	 * Converts the view rectangle into map coordinates using the map matrix, clamps it to the map
	 * bounds into viewport, and returns its centre. It overwrites matrixValues as a side effect.
	 */
	private Point getViewCenter() {
		mapView.getMapMatrix(mapId).getValues(matrixValues);

		float tx = matrixValues[Matrix.MTRANS_X];
		float ty = matrixValues[Matrix.MTRANS_Y];
		float scale = matrixValues[Matrix.MSCALE_X];

		int x = Math.max(0, (int) (-tx / scale));
		int y = Math.max(0, (int) (-ty / scale));

		int mapx2 = Math.round((-tx + mapView.getWidth()) / scale);
		
		mapx2 = Math.min(mapWidth, mapx2);
		int mapy2 = Math.round((-ty + mapView.getHeight()) / scale);
		mapy2 = Math.min(mapHeight, mapy2);
		viewport.set(x, y, mapx2, mapy2);

		return new Point(viewport.centerX(), viewport.centerY());
	}

	/**
	 * Runs after the tiles are loaded. The cache holds at most half the heap or the whole map at 4
	 * bytes per pixel, whichever is smaller. The listener is set before the decoder thread starts,
	 * so every decoded tile reaches onBitmapDecoded.
	 */
	private void init(TouchImageView mapView) {

		mapId = mapView.getCurrentMapId();
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		DisplayMetrics displayMetrics = mapView.getContext().getResources().getDisplayMetrics();
		textPaint = new Paint();
		textPaint.setTextSize(DrawUtils.spToPx(14, displayMetrics));
		textPaint.setStyle(Paint.Style.FILL);

		// The default marker is copied to a mutable ARGB_8888 bitmap, which setMarkerBitmap and
		// recycle later recycle.
		markerBitmap = BitmapFactory.decodeResource(mapView.getResources(), MapDrawables.defaultMarker).copy(Bitmap.Config.ARGB_8888, true);

		final long maxBitmapBytes = Runtime.getRuntime().maxMemory() / 2;
		final int mapBitmapBytes = mapWidth * mapHeight * 4;
		bitmapCache = new BitmapMemoryCache((int) Math.min(maxBitmapBytes, mapBitmapBytes));

		tileLoader = new RegionDecodeThread(loadQueue);
		tileLoader.setListener(this);
		tileLoader.start();
	}

	/**
	 * Creates a decoder and a full-size TileRequest per resource and adds up the map size. The
	 * loop variable named row walks the first index, which draw uses as the column. Widths are
	 * therefore summed along it while col is 0, and heights along the second index while row is 0.
	 * Previews are decoded here whatever retainTileBitmaps says, but draw only uses them when it
	 * is true.
	 */
	private void loadTilesFromResources(int[][] resourceIds) throws IOException {
		Resources resources = mapView.getResources();

		bitmaps = new Bitmap[resourceIds.length][resourceIds[0].length];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPreferQualityOverSpeed = true;
		// inSampleSize 32 makes previews 1/32 of each side, e.g. 128 px for a 4096 px tile.
		options.inSampleSize = 32;

		for (int row = 0; row < resourceIds.length; row++) {
			for (int col = 0; col < resourceIds[row].length; col++) {
				DrawUtils.log(mapView.getLogger(), "loading tile[" + row + "][" + col + "] value: " + resourceIds[row][col]);
				InputStream tileStream = resources.openRawResource(resourceIds[row][col]);
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(tileStream, false);
				tiles[row][col] = new TileRequest(decoder, new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), row, col, 1f);

				DrawUtils.log(mapView.getLogger(), "created tile[" + row + "][" + col + "] ");
				Bitmap bmp = BitmapFactory.decodeResource(resources, resourceIds[row][col], options);

				DrawUtils.log(mapView.getLogger(), "bitmap for tile[" + row + "][" + col + "] loaded");
				bitmaps[row][col] = bmp;

				maxTileSize = Math.max(maxTileSize, Math.max(tiles[row][col].getWidth(), tiles[row][col].getHeight()));
				if (col == 0) {
					mapWidth += tiles[row][col].getWidth();
				}
				if (row == 0) {
					mapHeight += tiles[row][col].getHeight();
				}
				// The stream is closed after both the decoder and the preview have read it.
				tileStream.close();
			}
		}
	}

	/**
	 * Works like loadTilesFromResources but reads files; previews are ARGB_8888 and are decoded
	 * only when retainTileBitmaps is set.
	 */
	private void loadTilesFromFiles(File[][] files) throws IOException {

		bitmaps = new Bitmap[files.length][files[0].length];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPreferQualityOverSpeed = true;
		options.inSampleSize = 32;
		for (int row = 0; row < files.length; row++) {
			for (int col = 0; col < files[row].length; col++) {
				DrawUtils.log(mapView.getLogger(), "loading tile[" + row + "][" + col + "] value: " + files[row][col]);

				InputStream tileStream = null;

				try {
					tileStream = new FileInputStream(files[row][col]);
				} catch (FileNotFoundException e) {
					DrawUtils.log(mapView.getLogger(), "reopening file: " + files[row][col]);
					tileStream = new FileInputStream(files[row][col]);
				}
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(tileStream, false);
				tiles[row][col] = new TileRequest(decoder, new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), row, col, 1f);

				DrawUtils.log(mapView.getLogger(), "created tile[" + row + "][" + col + "] ");
				Bitmap bmp = null;
				if (retainTileBitmaps) {
					bmp = BitmapFactory.decodeFile(files[row][col].getAbsolutePath(), options);
					DrawUtils.log(mapView.getLogger(), "bitmap for tile[" + row + "][" + col + "] loaded");
					bitmaps[row][col] = bmp;
				}
				maxTileSize = Math.max(maxTileSize, Math.max(tiles[row][col].getWidth(), tiles[row][col].getHeight()));
				if (col == 0) {
					mapWidth += tiles[row][col].getWidth();
				}
				if (row == 0) {
					mapHeight += tiles[row][col].getHeight();
				}
				tileStream.close();
			}
		}
	}

	/**
	 * With forceRedraw the whole view is invalidated, otherwise only this drawable.
	 */
	private void invalidateView() {
		if (isForceRedraw() && mapView != null) {
			mapView.invalidate();
		} else {
			invalidateSelf();
		}
	}

	/**
	 * Same checks and order as the resource constructor: tiles are loaded before init sizes the
	 * cache.
	 */
	public TiledMapDrawable(TouchImageView mapView, File[][] files) throws IOException {

		if (mapView == null || files.length == 0) {
			throw new IllegalArgumentException("Arguments can not be null or empty");
		}

		tiles = new TileRequest[files.length][files[0].length];

		this.mapView = mapView;
		loadTilesFromFiles(files);
		init(mapView);
	}

	/**
	 * Length of the vector formed by two matrix entries. For the scale and skew entries of one row
	 * it gives the scale factor even under rotation: 0 and -2 for a 90° turn at scale 2 give 2.
	 */
	public static float vectorLength(float[] matrixValues, int x, int y) {
		return (float) Math.sqrt(matrixValues[x] * matrixValues[x] + matrixValues[y] * matrixValues[y]);
	}

	/**
	 * Draws the tiles, then the overlays in a fixed order: area outlines, navigation paths,
	 * hotspots, either the real or the simulated position, the custom path, the flash animation,
	 * and finally drawOverlay.
	 */
	@Override
	public void draw(Canvas canvas) {
		paint.setAlpha(getTileAlpha());
		mapView.getMapMatrix(mapId).getValues(matrixValues);

		float translationX = matrixValues[Matrix.MTRANS_X];
		float translationY = matrixValues[Matrix.MTRANS_Y];

		float scaleX = vectorLength(matrixValues, Matrix.MSCALE_X, Matrix.MSKEW_X);
		float scaleY = vectorLength(matrixValues, Matrix.MSCALE_Y, Matrix.MSKEW_Y);

		// pending tile loads are outdated once the view moved or zoomed
		if (translationX != lastMatrixValues[Matrix.MTRANS_X] || translationY != lastMatrixValues[Matrix.MTRANS_Y]
				|| scaleX != vectorLength(lastMatrixValues, Matrix.MSCALE_X, Matrix.MSKEW_X)) {

			loadQueue.clear();
		}

		lastMatrixValues = Arrays.copyOf(matrixValues, matrixValues.length);

		// Visible rect in map units: the canvas span divided by the scale and offset by the
		// negative translation, clamped at 0 on the left and top.
		int x = Math.max(0, (int) (-translationX / scaleX));
		int y = Math.max(0, (int) (-translationY / scaleY));

		int x2 = Math.round((canvas.getWidth() - translationX) / scaleX);
		int y2 = Math.round((canvas.getHeight() - translationY) / scaleY);

		visibleRect.set(x, y, x2, y2);
		int currentX = 0;

		for (int col = 0; col < tiles.length; col++) {

			int currentY = 0;
			for (int row = 0; row < tiles[col].length; row++) {
				TileRequest currentTile = tiles[col][row];
				Rect targetRect = new Rect(currentX, currentY, currentX + currentTile.getWidth(), currentY + currentTile.getHeight());
				// A null rotationMode also takes this branch, since the check is only against
				// NOTHING.
				if (rotationMode != RotationMode.NOTHING) {
					currentTile.setSampleSize(computeTileLevel(col, row));
				} else {
					currentTile.setSampleSize(MathUtils.clampInt(MathUtils.log2(1f / scaleX), 0, 5));
				}
				// Tiles outside the visible rect are skipped only without rotation and without a
				// forced redraw; otherwise every tile is drawn.
				if (!Rect.intersects(visibleRect, targetRect) && rotationMode == RotationMode.NOTHING && !isForceRedraw()) {
					currentY += targetRect.height();
					// A column's width is taken from its last tile when moving on to the next
					// column.
					if (row == tiles[col].length - 1) {
						currentX += targetRect.width();
					}
					continue;
				}

				Bitmap toDraw = null;

				synchronized (lock) {
					toDraw = bitmapCache.get(currentTile.getKey());
				}

				// while the tile loads, fall back to a neighbouring sample level
				if (toDraw == null) {
					// The load is queued first; until the exact bitmap is decoded, a cached bitmap
					// under the smaller or larger key stands in.
					queueTileLoad(currentTile);
					toDraw = bitmapCache.get(currentTile.getSmallerKey());
					if (toDraw == null) {
						toDraw = bitmapCache.get(currentTile.getLargerKey());
					}
				}
				if (toDraw != null) {
					canvas.drawBitmap(toDraw, null, targetRect, paint);
				} else if (retainTileBitmaps && bitmaps[col][row] != null) {
					srcRect.set(0, 0, bitmaps[col][row].getWidth(), bitmaps[col][row].getHeight());
					canvas.drawBitmap(bitmaps[col][row], srcRect, targetRect, paint);
				}
				currentY += targetRect.height();
				if (row == tiles[col].length - 1) {
					currentX += targetRect.width();
				}
			}
		}
		if (mapView.debug) {
			mapView.getGraph();
		}
		if (mapView.getMarkedAreasFor(mapId) != null) {
			drawAreaRects(canvas);
		}
		if (mapView.getEdgeNavigationPath() != null) {
			drawNavigationPaths(canvas, scaleX);
		}
		if (mapView.getHotspots() != null) {
			drawHotspots(canvas, scaleX);
		}
		// The real and the simulated position exclude each other; the navigation path flag picks
		// one.
		if (mapView.isShowLocationOnMap() && !mapView.isNavigationPathEnabled()) {
			drawLocation(canvas, scaleX);
		}
		if (mapView.isNavigationPathEnabled()) {
			drawSimulatedPosition(canvas, scaleX);
		}
		if (mapView.getCustomPath() != null) {
			canvas.drawPath(mapView.getCustomPath(), mapView.getCustomPaint());
		}

		if (mapView.getFlashAreasFor(mapId) != null) {
			drawPathAnimation(canvas);
		}

		drawOverlay(canvas, scaleX, scaleY);
	}

	/**
	 * Empty hook that subclasses can override to draw above everything else, given the scales
	 * computed in draw.
	 */
	protected void drawOverlay(Canvas canvas, float scaleX, float scaleY) {

	}

	/**
	 * Draws marker bitmaps for the current map's marked areas in screen coordinates, using
	 * matrixValues from the last draw, so it has to run after draw. Blinking or bouncing markers
	 * trigger another invalidateSelf.
	 */
	public void drawMarkers(Canvas canvas) {

		if (mapView.getMarkedAreasFor(mapId) == null) {
			return;
		}
		float translationX = matrixValues[Matrix.MTRANS_X];
		float translationY = matrixValues[Matrix.MTRANS_Y];
		float scaleX = matrixValues[Matrix.MSCALE_X];
		long totalTime = System.currentTimeMillis();
		int anim = (int) (totalTime % 1600);
		int bounceAnim = (int) (totalTime % 800);
		int alpha = (int) (anim * 0.255F);

		// anim 0..1599 maps to an alpha of 0..407. Up to 204 the alpha is raised by 51; above that
		// it falls as 255 - alpha % 204. Examples: anim 400 gives 102 and then 153, anim 800 gives
		// 204 and then 255, anim 1000 gives 255 and then 204.
		if (alpha > 204) {
			alpha = 255 - alpha % 204;
		} else {
			alpha += 51;
		}

		boolean showInvalidate = false;
		for (MapArea area : mapView.getMarkedAreasFor(mapId)) {
			if (!area.isMarkerVisible()) {
				continue;
			}
			PointF pos = area.getMarkerPosition();
			// Both axes use scaleX.
			float points[] = new float[] { pos.x * scaleX + translationX, pos.y * scaleX + translationY };
			// markerScale is clamped to the area's own minimum and maximum.
			float markerScale = MathUtils.clamp(1 / scaleX, area.getMinMarkerScale(), area.getMaxMarkerScale());

			Bitmap toDraw = markerBitmap;
			if (area.getMarkerBitmap() != null) {
				toDraw = area.getMarkerBitmap();
			}

			Anchor toUse = anchor;
			if (area.getAnchor() != null) {
				toUse = area.getAnchor();
			}
			float ratio = (float) toDraw.getHeight() / toDraw.getWidth();
			float width = area.getMarkerWidth() * markerScale;
			// The height follows the bitmap's aspect ratio.
			float height = width * ratio;

			paint.setAlpha(255);

			float yan = 0;
			switch (area.getAnimationType()) {
			case ANIMATION_TYPE_BLINK:
				showInvalidate = true;
				paint.setAlpha(alpha);
				break;
			case ANIMATION_TYPE_BOUNCE:
				showInvalidate = true;
				float max = area.getBounds().height() / 2.0f;
				// The distance runs from max down to 0 and back to max over 800 ms; yan lifts the
				// marker by it times the view scale.
				float dist = Math.abs(bounceAnim * 2 * max / 800 - max);
				yan = dist * mapView.getScale();
				break;
			default:
				break;
			}

			if (mapView.getRotationMode() != RotationMode.NOTHING) {
				final Matrix matrix = new Matrix();
				final Camera camera = new Camera();
				final RotationMode rotmode = mapView.getRotationMode();
				switch (rotmode) {
				case ALL:
					camera.rotateX(mapView.getPitch());
					camera.rotateY(mapView.getRoll());
					camera.rotateZ(mapView.getAzimuth());
					break;
				case DIRECTION_AND_PITCH:
					camera.rotateX(mapView.getPitch());
					camera.rotateZ(mapView.getAzimuth());
					break;
				case NOTHING:
					break;
				case ONLY_DIRECTION:
					camera.rotateZ(mapView.getAzimuth());
					break;
				case ONLY_PITCH:
					camera.rotateX(mapView.getPitch());
					break;
				default:
					break;
				}
				camera.getMatrix(matrix);
				// The pre- and post-translations make the Camera rotate the marker point about the
				// canvas centre.
				matrix.preTranslate(canvas.getWidth() * -0.5f, canvas.getHeight() * -0.5f);
				matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);

				matrix.mapPoints(points);
			}

			// BOTTOM puts the bitmap's bottom centre at the point and CENTER its centre; any other
			// anchor draws nothing.
			switch (toUse) {
			case BOTTOM:
				RectF rect1 = new RectF(points[0] - width / 2f, points[1] - height, points[0] + width / 2f, points[1]);
				rect1.offset(0, -yan);
				canvas.drawBitmap(toDraw, null, rect1, paint);

				if (!TextUtils.isEmpty(area.getLabel())) {
					drawLabel(canvas, area.getLabel(), rect1);
				}
				break;
			case CENTER:
				RectF rect2 = new RectF(points[0] - width / 2f, points[1] - height / 2f, points[0] + width / 2f, points[1] + height / 2f);
				rect2.offset(0, -yan);
				canvas.drawBitmap(toDraw, null, rect2, paint);

				if (!TextUtils.isEmpty(area.getLabel())) {
					drawLabel(canvas, area.getLabel(), rect2);
				}
				break;
			default:
				break;
			}
		}
		if (showInvalidate) {
			invalidateSelf();
		}
	}

	/**
	 * Strokes the outline of each marked area whose outline is visible, using that area's stroke
	 * width.
	 */
	public void drawAreaRects(Canvas canvas) {
		paint.setColor(mapView.getAreaRectColor());
		paint.setStyle(Paint.Style.STROKE);
		for (MapArea area : mapView.getMarkedAreasFor(mapId)) {
			if (!area.isOutlineVisible()) {
				continue;
			}
			paint.setStrokeWidth(area.getStrokeWidth());
			canvas.drawPath(area.getPath(), paint);
		}
	}

	@Override
	public int getAlpha() {
		return paint.getAlpha();
	}

	@Override
	public int getIntrinsicHeight() {
		return mapHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return mapWidth;
	}

	/**
	 * Reports TRANSLUCENT only when previews are retained and either none exist, the first one has
	 * alpha, or the paint is not fully opaque; otherwise OPAQUE. The null check comes first, so
	 * bitmaps[0][0] is never read on null.
	 */
	@Override
	public int getOpacity() {
		if (retainTileBitmaps && (bitmaps == null || bitmaps[0][0].hasAlpha() || paint.getAlpha() < 255)) {
			return PixelFormat.TRANSLUCENT;
		}
		return PixelFormat.OPAQUE;
	}

	/**
	 * The stroke width is the configured width divided by scaleX, e.g. 8 at scale 2 gives 4.
	 */
	protected void setupNavigationPaint(Canvas canvas, float scaleX) {
		paint.setStrokeWidth(mapView.getNavigationPathWidth() / scaleX);
		paint.setColor(mapView.getAreaRectColor());
	}

	/**
	 * Edges are stroked and nodes are filled, in the same colour and width.
	 */
	protected void drawNavigationPaths(Canvas canvas, float scaleX) {
		setupNavigationPaint(canvas, scaleX);
		drawEdgePath(canvas);
		drawNodePath(canvas);
	}

	protected void drawEdgePath(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mapView.getEdgeNavigationPath(), paint);
	}

	protected void drawNodePath(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mapView.getNodeNavigationPath(), paint);
	}

	/**
	 * Recycles the previous marker unless the same bitmap is passed again, so the old one must not
	 * be used elsewhere afterwards. bmp must not be null, since recycle() and drawMarkers use it.
	 */
	public void setMarkerBitmap(Bitmap bmp) {
		if (bmp != markerBitmap) {
			markerBitmap.recycle();
			markerBitmap = bmp;
		}
	}

	@Override
	public void setAlpha(int alpha) {
		if (alpha != paint.getAlpha()) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	/**
	 * Sets a {@link GeoMapper} for geo-positioning.
	 *
	 * @param geoMapper
	 *            a {@link GeoMapper}.
	 */
	public void setGeoMapper(GeoMapper geoMapper) {
		this.geoMapper = geoMapper;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public void setAnchor(Anchor anchor) {
		this.anchor = anchor;
	}

	/**
	 * Stops the decoder thread, drops pending requests, empties the cache, and recycles the marker
	 * and the previews. markerBitmap is null afterwards, so the drawable can't draw markers or be
	 * recycled again.
	 */
	public void recycle() {
		tileLoader.cancel();
		loadQueue.clear();
		bitmapCache.evictAll();
		markerBitmap.recycle();
		markerBitmap = null;
		if (bitmaps != null) {
			for (int x = 0; x < bitmaps.length; x++) {
				for (int y = 0; y < bitmaps[x].length; y++) {
					if (bitmaps[x][y] != null) {
						bitmaps[x][y].recycle();
						bitmaps[x][y] = null;
					}
				}
			}
		}
		bitmaps = null;
	}

	public void setRotationMode(RotationMode rotationMode) {
		this.rotationMode = rotationMode;
	}

	/**
	 * Values outside 0..255, including the default -1, mean fully opaque.
	 */
	private int getTileAlpha() {
		if (tileAlpha < 0 || tileAlpha > 255) {
			return 255;
		} else {
			return tileAlpha;
		}
	}

	/**
	 * Stored as given; the range is checked in getTileAlpha.
	 */
	public void setTileAlpha(int alpha) {
		tileAlpha = alpha;
	}

	/**
	 * Also makes draw paint off-screen tiles and makes invalidateView invalidate the whole view.
	 */
	public void setForceRedraw(boolean forceRedraw) {
		this.forceRedraw = forceRedraw;
	}

	public void setTypeface(Typeface typeface) {
		textPaint.setTypeface(typeface);
	}

	public boolean isForceRedraw() {
		return forceRedraw;
	}

	public GeoMapper getGeoMapper() {
		return geoMapper;
	}

}
