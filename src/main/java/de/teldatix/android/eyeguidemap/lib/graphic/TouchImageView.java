/*
 * Shows a tiled map in an ImageView and lets the user pan, pinch-zoom, double-tap and tap it, with
 * an optional 3D tilt and turn taken from the device's orientation sensors. Touch events go to a
 * GestureHandler. Its listener callbacks either change imageMatrix directly or start a
 * ZoomAnimation, and computeEdgeOffset keeps the map against the view edges. The cached scale and
 * translation fields are valid only after refreshMatrixValues has copied them out of imageMatrix.
 * onDraw builds a camera matrix from the sensor angles, lets ImageView draw the current map, draws
 * the other maps on top with fade-in and fade-out, and then draws markers. switchToMap swaps the
 * drawable, which either restores a saved state bundle or resets the transform, and MapListener
 * callbacks report zoom changes, taps and view changes.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import map.compat.ViewUtils;

import androidx.core.content.ContextCompat;

import de.teldatix.android.eyeguidemap.lib.graphic.GestureHandler.GestureListener;
import de.teldatix.android.eyeguidemap.lib.graphic.OrientationSensor.CompassAccuracyListener;
import de.teldatix.android.eyeguidemap.lib.graphic.OrientationSensor.OrientationListener;

import map.graph.Graph;
import map.graph.SimulationGraph;

import map.model.Hotspot;
import map.model.MapArea;
import map.model.RotationMode;

import map.resources.MapDrawables;

import map.tiles.Anchor;
import map.tiles.FadeAnimator;
import map.tiles.MapMarker;
import map.tiles.NavOverlay;
import map.tiles.TileMap;
import map.tiles.TiledMapDrawable;

import map.util.DrawUtils;
import map.util.InitialScaleType;
import map.util.InitialTranslation;
import map.util.Logger;
import map.util.MathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Implements OrientationListener so the OrientationSensor built in initSensors can push its angles
 * into onOrientationChanged.
 */
public class TouchImageView extends ImageView implements OrientationListener {

    /**
     * Callbacks raised from the gesture listener and from updateZoomedIn. Each call is skipped
     * while no listener is set, because getAreasAt also returns null when mapListener is null.
     */
    public interface MapListener {
        /**
         * The flag comes from isZoomedIn, which is true above 1.5 times the fit-all scale.
         */
        public void onZoomChanged(boolean isZoomedIn);

        /**
         * Receives every area that contains the tapped image point: the current map's areas first,
         * then those of other maps whose ready flag is set.
         */
        public void onAreaSelected(List<MapArea> areas);

        /**
         * Only the first hit in the hotspot list order is reported for a tap.
         */
        public void onHotspotSelected(Hotspot selectedHotspot);

        /**
         * Fired after a drag step and when onScaleEnd starts an edge snap, but not for each pinch
         * step.
         */
        public void onViewChanged();

        /**
         * Fired when a confirmed single tap hits neither a hotspot nor an area.
         */
        public void onTapEmpty();
    }

    public interface NavigationListener {
    }

    /**
     * Read by createTileDrawable, so a change affects only drawables created afterwards:
     * FOOT_PRINTS yields a NavOverlay, and anything else yields a plain TiledMapDrawable.
     */
    public enum NavVisualMode {
        NORMAL, FOOT_PRINTS;
    }

    /**
     * Static, so every instance shares it. It holds pixels: the constructor sets it from 15 dp,
     * and setLocationBitmapSize overwrites it.
     */
    private static int locationBitmapSize;


    /**
     * All map definitions. The one named by currentMapId is drawn by ImageView, and drawSubMaps
     * draws the rest in list order, so later entries end up on top.
     */
    private List<TileMap> maps;

    /**
     * Name of the map whose drawable is tileDrawable. It is also the key into areasByMap,
     * markedAreas and flashAreasByMap for the current map.
     */
    private String currentMapId;

    /**
     * Written by getDrawableStateBundle on a previous view. setImageDrawable consults it each time
     * a new drawable arrives.
     */
    private Bundle restoreBundle;
    private NavigationListener navigationListener;
    private MapListener mapListener;
    // fade states of the sub maps
    private HashMap<String, FadeAnimator> layerStates = new HashMap<>();
    // Display
    private Display display;

    /**
     * The last location passed to updateLocation. A non-null value also makes onOrientationChanged
     * redraw when no rotation mode is active.
     */
    private Location location;

    private boolean hasLocation;
    private Logger logger;

    // rotation of map, north orientation
    private Float mapRotation;

    /**
     * True from the start of the onScaleEnd snap animation. onScroll ignores drags while it is
     * set, and every clearAnimation call resets it.
     */
    private boolean snapping;

    // cached options
    private float scale;

    private float translateX;
    private float translateY;

    /**
     * Intrinsic size of the current drawable, or 0 when there is none. getMinScale and
     * getInitialScale divide the view size by these values.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Upper bound for pinch zoom and for both fit scales. Double tap and animateZoomTo do not
     * apply it.
     */
    private float maxScale = 3F;

    /**
     * The zoom state last reported to onZoomChanged, so updateZoomedIn can report only on change.
     */
    private boolean zoomedIn = false;

    /**
     * Sub maps appear only at scale ≥ fit × 4, and zoomInAt and focusSelectedArea zoom to fit × 5.
     * Example: a fit of 0.2 shows sub maps from 0.8 and zooms in to 1.0, so an area zoom always
     * reveals the sub maps.
     */
    private static float minDetailZoom = 4F;
    private static float zoomInFactor = minDetailZoom + 1;

    private TiledMapDrawable tileDrawable;

    /**
     * Drawables for the maps other than the current one, keyed by map name and built by
     * loadSubMaps.
     */
    private HashMap<String, TiledMapDrawable> subMaps;

    // delayed redraw while sub maps fade
    private Runnable redrawRunnable;
    /**
     * Non-null only while a delayed redraw is pending, which limits drawSubMaps to one queued
     * redraw at a time.
     */
    private Handler redrawHandler;

    // touch managment scalepoint for current gesture
    private Float scalePivotX;
    /**
     * Reset to null by onScaleBegin. scaleAt compares the new focus with this stored one so the
     * map pans along with the fingers during a pinch.
     */
    private Float scalePivotY;

    /**
     * Public. setDebug also triggers a redraw.
     */
    public boolean debug;

    // view
    private final Matrix imageMatrix = new Matrix();
    private final Matrix scratchMatrix = new Matrix();
    /**
     * Shared buffer: refreshMatrixValues fills it, and ZoomAnimation also writes through it.
     */
    private final float[] matrixValues = new float[9];

    /**
     * Location pin image, handed out by getPositionBitmap and replaceable through both
     * setLocationBitmap overloads.
     */
    private Bitmap positionBitmap;

    private Paint customPaint;

    private List<MapMarker> navLineItems;
    private List<MapMarker> navSpecialItems;
    private Float arrowDirection;

    // configuration orientation
    private int orientation;

    // orientation for current azimuth
    private float azimuth;

    // clamped camera pitch
    private float pitch;

    // clamped camera roll
    private float roll;

    // pitch raw sensor values without clamping
    private float pitchRaw;

    // roll raw sensor values without clamping
    private float rollRaw;

    // rotation for mapping display rotation
    private int displayRotation;

    // azimuth from the sensor plus map rotation, without clamping
    private float yaw;

    /**
     * When true, the sensors run and onDraw computes azimuth even in RotationMode.NOTHING.
     */
    private boolean showFov;
    private boolean showLocationOnMap = false;
    private boolean followLocation = false;

    /**
     * Tappable areas per map name, filled by setAreasForMap and searched by getAreasAt.
     */
    private HashMap<String, List<MapArea>> areasByMap;

    /**
     * Created lazily by setFlashAreas. It holds at most one list per map name.
     */
    private HashMap<String, List<MapArea>> flashAreasByMap;

    /**
     * Changed only through setRotationMode, which requires a drawable to be attached.
     */
    private RotationMode rotationMode = RotationMode.NOTHING;
    private NavVisualMode navVisualMode = NavVisualMode.NORMAL;

    private boolean showOffMapLocation = false;

    /**
     * A one-shot request: addMarkedAreas sets it, and focusSelectedArea consumes it at the end of
     * the next onDraw.
     */
    private MapArea selectedArea;

    /**
     * Read only by resetTransform: SEE_ALL fits the whole map, and any other value fills the view.
     */
    private InitialScaleType initialScaleType = InitialScaleType.SEE_ALL;

    private InitialTranslation initialTranslation = InitialTranslation.CENTER;

    /**
     * Marked areas per map name. addMarkedAreas appends to these lists, and clearMarkedAreas
     * empties all of them.
     */
    private final HashMap<String, List<MapArea>> markedAreas = new HashMap<>();

    private Path customPath;

    private Path nodeNavigationPath;

    private Path edgeNavigationPath;

    // Nav Path

    private Path simPath;

    private List<String> currentPath;

    /**
     * Replaced by the colour passed to setFlashAreas, so one colour applies to flash areas on
     * every map.
     */
    private int strokeColor = -16776961;

    private boolean navigationPathEnabled = false;


    private Camera camera;

    private int durationPerMeter = 1500;

    private Handler handler = new Handler();

    private int navigationPathWidth = 3;


    private int simX;

    private int simY;


    private List<Hotspot> hotspots;



    private int locationCircleColor = -16776961;

    private int locationCircleStrokeColor = -16776961;

    private int areaRectColor = -16776961;

    private int hotSpotColor = -16711681;

    private int hotSpotSize = 20;

    private int hotSpotTextSize = 20;

    private int hotSpotTextColor = -1;

    private int fovColor = -16711681;

    private int fovStrokeColor = -16711681;

    private boolean alwaysShowLocationCircle;

    /**
     * Rebuilt from the camera in each onDraw. screenToImage and drawSubMaps reuse it, so taps are
     * mapped through the rotation of the last drawn frame.
     */
    private final Matrix rotationMatrix;

    private SensorManager sensorManager;

    private OrientationSensor orientationSensor;

    // gesture managment
    private TouchState touchState;

    /**
     * Receives every touch event from onTouchEvent and calls back into the listener built in the
     * constructor.
     */
    private GestureHandler gestureHandler;

    private Typeface textTypeface;

    /**
     * Updated by the compass accuracy callback installed in initSensors.
     */
    private short compassAccuracy;

    /**
     * Delegates with defStyle 0.
     */
    public TouchImageView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets up the touch state, the sensors (created but not yet started), the rotation matrix and
     * the camera, then the location pin and the gesture listener. It uses super.setScaleType so
     * that ImageView draws through the image matrix.
     */
    public TouchImageView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Debug
        this.debug = false;
        // touch state
        this.touchState = new TouchState();
        // sensors
        this.initSensors();
        // rotation
        this.rotationMatrix = new Matrix();

        // camera for 3d rotation
        this.camera = new Camera();

        // Image View
        super.setScaleType(ScaleType.MATRIX);

        positionBitmap = DrawUtils
                .drawableToBitmap(ContextCompat.getDrawable(getContext(), MapDrawables.LOCATION_PIN_RESOURCE));
        // The field is static, so each new instance resets the shared pixel size to 15 dp.
        locationBitmapSize = DrawUtils.dpToPx(15, context.getResources().getDisplayMetrics());
        // Read again on every rotated frame in onDraw.
        this.display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // gesture handler
        GestureListener gestureListener = new GestureListener() {

            // Toggles between two zoom levels while keeping the tapped point still. At or below
            // the fit scale it zooms to 7 × fit, otherwise back to fit. Example: fit 0.5, scale
            // 0.5, tap x 100, translateX 0 gives zoom 3.5 and fromX = 100 − 100 × 7 = −600. Image
            // x 200 then lands at −600 + 200 × 3.5 = 100 before the edge correction.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                refreshMatrixValues();
                float zoom = getMinScale();
                if (!(TouchImageView.this.scale > zoom)) {
                    zoom *= 7;
                }
                float fromX = e.getX() - (e.getX() - translateX) * (zoom / TouchImageView.this.scale);
                float fromY = e.getY() - (e.getY() - translateY) * (zoom / TouchImageView.this.scale);
                // With a zero delta, computeEdgeOffset either centres a map smaller than the view
                // or pulls an exposed edge back to the view border.
                fromX += computeEdgeOffset(getMeasuredWidth(), TouchImageView.this.imageWidth * zoom, fromX, 0);
                fromY += computeEdgeOffset(getMeasuredHeight(), TouchImageView.this.imageHeight * zoom, fromY, 0);
                // Cancels any running zoom animation and clears snapping before the new animation
                // starts.
                clearAnimation();
                Animation zoomAnimation = new ZoomAnimation(zoom, fromX, fromY);
                zoomAnimation.setDuration(300);
                startAnimation(zoomAnimation);
                // The listener hears the zoom the animation ends at, as updateZoomedIn reports it.
                zoomedIn = isZoomedIn(zoom);
                // Unlike updateZoomedIn, this reports on every double tap, even when the state did
                // not change.
                if (mapListener != null) {
                    mapListener.onZoomChanged(zoomedIn);
                }
                return true;
            }

            // Clearing the pivots means the first onScale of a new pinch scales without panning
            // from the previous gesture's focus.
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scalePivotX = null;
                scalePivotY = null;
                return true;
            }

            // After a pinch ends, checks whether the map lies off its edge limits and animates it
            // back over 200 ms. These bounds use the unrotated map size, unlike onScroll.
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // limit max translate
                refreshMatrixValues();
                float scaledWidth = TouchImageView.this.imageWidth * TouchImageView.this.scale;
                float scaledHeight = TouchImageView.this.imageHeight * TouchImageView.this.scale;
                float dx = computeEdgeOffset(getMeasuredWidth(), scaledWidth, translateX, 0);
                float dy = computeEdgeOffset(getMeasuredHeight(), scaledHeight, translateY, 0);
                // Offsets under one pixel on both axes start no animation and produce no
                // onViewChanged.
                if (Math.abs(dx) < 1 && Math.abs(dy) < 1) {
                    return;
                }
                float toX = translateX + dx;
                float toY = translateY + dy;
                // animation zoom to
                clearAnimation();
                Animation zoomAnimation = new ZoomAnimation(TouchImageView.this.scale, toX, toY);
                zoomAnimation.setDuration(200);
                startAnimation(zoomAnimation);
                // Set after clearAnimation because clearAnimation resets it. Drags are ignored
                // from here on.
                snapping = true;
                if (mapListener != null) {
                    mapListener.onViewChanged();
                }
            }

            // Pans by the scroll distance, which GestureDetector reports as previous minus current
            // position, hence the negation below. When the display rotation is in use, the drag
            // vector is turned into map axes and bounded by the rotated map's bounding box.
            // Example: a 90° turn maps a distance of (10, 0) to (0, 10).
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (TouchImageView.this.snapping) {
                    return false;
                }
                refreshMatrixValues();
                float scaledWidth = TouchImageView.this.imageWidth * TouchImageView.this.scale;
                float scaledHeight = TouchImageView.this.imageHeight * TouchImageView.this.scale;
                // Non-zero only when RotationMode.usesDisplayRotation reports true for the current
                // mode. The value includes the 90° steps of the screen rotation.
                final double rotation = RotationMode.usesDisplayRotation(TouchImageView.this.rotationMode) ? TouchImageView.this.yaw
                        + TouchImageView.this.displayRotation * 90F : 0;
                // calculate rotated edge bounds
                float[] translate = new float[] {
                        distanceX, distanceY
                };
                Matrix imageMatrix = new Matrix();
                imageMatrix.postRotate((float) rotation);
                imageMatrix.mapPoints(translate);
                float rotatedDistanceX = translate[0];
                float rotatedDistanceY = translate[1];
                // Bounding box of the scaled map rotated about its own centre. Example: 100×50
                // turned by 90° gives 50×100.
                RectF rotatedEdges = new RectF(0, 0, scaledWidth, scaledHeight);
                Matrix matrix = new Matrix();
                matrix.postRotate((float) rotation, rotatedEdges.centerX(), rotatedEdges.centerY());
                matrix.mapRect(rotatedEdges);
                float rotatedWidth = rotatedEdges.width();
                float rotatedHeight = rotatedEdges.height();

                // Moves the translation to the rotated box's left and top edges, which share the
                // map's centre. Example: width 100 and rotated width 50 add 25.
                float translateX = TouchImageView.this.translateX + (scaledWidth - rotatedWidth) / 2;
                float translateY = TouchImageView.this.translateY + (scaledHeight - rotatedHeight) / 2;
                // compute correction due edges
                float deltaX = computeEdgeOffset(getMeasuredWidth(), rotatedWidth, translateX, -rotatedDistanceX);
                float deltaY = computeEdgeOffset(getMeasuredHeight(), rotatedHeight, translateY, -rotatedDistanceY);
                // translate
                TouchImageView.this.imageMatrix.postTranslate(deltaX, deltaY);
                clearAnimation();
                refreshView();
                if (mapListener != null) {
                    mapListener.onViewChanged();
                }
                return true;
            }

            // Converts the tap into image coordinates and tests hotspots first, then areas. A tap
            // can report both a hotspot and areas, and only a tap that hits neither reports
            // onTapEmpty.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                PointF point = screenToImage(e.getX(), e.getY());
                boolean hotSpotTap = false;
                if (hotspots != null && mapListener != null) {
                    // Scales icon hit boxes by 1 / zoom, limited to [0.5, 1.5], so they keep
                    // roughly their screen size. Example: at zoom 2 a 40 px icon gets a 20 px box
                    // in image space, which is still 40 screen pixels.
                    float scale = MathUtils.clamp(1 / TouchImageView.this.scale, 0.5F, 1.5F);
                    for (Hotspot hotspot : hotspots) {
                        // Hotspot positions are computed with the drawable's intrinsic size and
                        // the map rotation, the same inputs used when the location is centred.
                        Point position = tileDrawable.getGeoMapper().locationToPoint(hotspot.getLocation(),
                                tileDrawable.getIntrinsicWidth(), tileDrawable.getIntrinsicHeight(),
                                TouchImageView.this.mapRotation);
                        if (hotspot.getIcon() != null) {
                            float bmpWidth = hotspot.getIcon().getWidth() * scale;
                            float bmpHeight = hotspot.getIcon().getHeight() * scale;
                            RectF area = new RectF(position.x - bmpWidth / 2, position.y - bmpHeight / 2,
                                    position.x + bmpWidth / 2, position.y + bmpHeight / 2);
                            if (area.contains(point.x, point.y)) {
                                mapListener.onHotspotSelected(hotspot);
                                tileDrawable.invalidateSelf();
                                hotSpotTap = true;
                                break;
                            }
                        } else {
                            // The square half-size is size / zoom, limited to [size, 2 × size].
                            // Example: size 20 at zoom 0.5 gives 40, and at zoom 2 the value 10 is
                            // raised to 20.
                            float radius = MathUtils.clamp(getHotSpotSize() / TouchImageView.this.scale,
                                    getHotSpotSize(), getHotSpotSize() * 2);
                            if (position != null && Math.abs(position.x - point.x) < radius
                                    && Math.abs(position.y - point.y) < radius) {
                                mapListener.onHotspotSelected(hotspot);
                                tileDrawable.invalidateSelf();
                                hotSpotTap = true;
                                break;
                            }
                        }
                    }
                }
                boolean areaTap = false;
                // getAreasAt returns null whenever mapListener is null, so the listener call
                // inside the check below never meets a null listener.
                List<MapArea> areas = getAreasAt(point);
                if (areas != null && areas.size() > 0) {
                    mapListener.onAreaSelected(areas);
                    areaTap = true;
                }
                if (mapListener != null && !hotSpotTap && !areaTap) {
                    mapListener.onTapEmpty();
                }
                return true;
            }

            // Consumes flings without any inertial movement.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Hands the long press to View so a registered OnLongClickListener runs.
                performLongClick();
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the previous scale event, so scaleAt applies
                // it on top of the current zoom.
                scaleAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                return true;
            }
        };
        // Built last because it needs the finished listener.
        gestureHandler = new GestureHandler(context, gestureListener);

    }

    // limits the camera pitch to [-60, 60] degrees
    private float clampPitch(float pitch2) {

        if (pitch2 > 60)
            return 60;
        else if (pitch2 < -60)
            return -60;
        return pitch2;
    }

    // limits the camera roll to [-45, 45] degrees
    private float clampRoll(float roll2) {

        if (roll2 > 45)
            return 45;
        else if (roll2 < -45)
            return -45;
        return roll2;
    }

    /**
     * Only stores the value: nothing is redrawn and no geo mapping is recomputed.
     */
    private void setDrawableRotation(Float rotation) {
        this.mapRotation = rotation;
    }

    /**
     * Registers the accelerometer, gyroscope and magnetometer at the fastest rate for the fusion
     * object, then starts it. setRotationMode and setShowFOV call this only when the other feature
     * is not already keeping the sensors on.
     */
    private void startSensors() {
        sensorManager.registerListener(orientationSensor,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(orientationSensor,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(orientationSensor,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_FASTEST);
        orientationSensor.start();
    }

    private void stopSensors() {
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(orientationSensor);
        orientationSensor.stop();
    }

    /**
     * azimuth updates
     *
     * @param newYaw
     * @return has changed
     */
    private boolean updateYaw(float newYaw) {
        // Adding the map rotation makes yaw relative to the map's north rather than the device's.
        if (this.mapRotation != null) {
            newYaw += this.mapRotation;
        }
        // Changes of 0.1° or less are dropped to suppress redraws from sensor noise. Example: a
        // stored 10.0 and a new 10.05 leave yaw unchanged and return false.
        if (Math.abs(newYaw - this.yaw) > 0.1F) {
            this.yaw = newYaw;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds scale and translation from imageMatrix, appends the last camera rotation if a
     * rotation mode is active, and inverts the result. Example without rotation: scale 2, offset
     * (10, 20) and touch (50, 60) give image point (20, 20).
     */
    private PointF screenToImage(float x, float y) {
        this.refreshMatrixValues();
        // map matrix.
        // touch coordinates => bitmap coordinates
        float[] touch = new float[] {
                x, y
        };
        float offsetX = this.matrixValues[Matrix.MTRANS_X];
        float offsetY = this.matrixValues[Matrix.MTRANS_Y];
        float scale = this.matrixValues[Matrix.MSCALE_X];
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate(offsetX, offsetY);
        if (this.rotationMode != RotationMode.NOTHING) {
            m.postConcat(this.rotationMatrix);
        }
        Matrix invertMatrix = new Matrix();
        m.invert(invertMatrix);
        invertMatrix.mapPoints(touch);
        return new PointF(touch[0], touch[1]);
    }

    /**
     * pitch updates
     *
     * @param newPitch
     * @return has changed
     */
    private boolean updatePitch(float newPitch) {
        // Stores the raw, unclamped angle. onDraw clamps it after picking the axis for the screen
        // rotation.
        if (Math.abs(newPitch - this.pitchRaw) > 0.1F) {
            this.pitchRaw = newPitch;
            return true;
        }
        return false;
    }

    /**
     * Zooms to targetScale so that the image point center ends up at the middle of the view.
     * offsetX reduces to width / 2 − imageX × targetScale. Example: width 1000, image x 300 and
     * target 2 give 400, before the edge correction. A null center does nothing.
     */
    private void animateZoomTo(PointF center, float targetScale) {
        this.refreshMatrixValues();
        if (center != null) {
            PointF originalBitmapPoint = mapPoint(center.x, center.y, this.imageMatrix);
            float zoomFactor = targetScale / this.scale;
            float offsetX = getMeasuredWidth() / 2.0f - (originalBitmapPoint.x - this.translateX) * zoomFactor;
            float offsetY = getMeasuredHeight() / 2.0f - (originalBitmapPoint.y - this.translateY) * zoomFactor;
            offsetX += computeEdgeOffset(getMeasuredWidth(), this.imageWidth * targetScale, offsetX, 0F);
            offsetY += computeEdgeOffset(getMeasuredHeight(), this.imageHeight * targetScale, offsetY, 0F);
            clearAnimation();
            Animation zoomAnimation = new ZoomAnimation(targetScale, offsetX, offsetY);
            zoomAnimation.setDuration(300);
            startAnimation(zoomAnimation);
        }
    }

    private boolean updateRoll(float newRoll) {
        if (Math.abs(newRoll - this.rollRaw) > 0.1F) {
            this.rollRaw = newRoll;
            return true;
        }
        return false;
    }


    /**
     * Lets enclosing scrollable parents know whether the map can still move on this axis. Rotation
     * is not taken into account.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        this.refreshMatrixValues();
        return canScrollAxis(getMeasuredWidth(), this.imageWidth * this.scale, this.translateX, direction);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean canScrollVertically(int direction) {
        this.refreshMatrixValues();
        return canScrollAxis(getMeasuredHeight(), this.imageHeight * this.scale, this.translateY, direction);
    }

    @Override
    public void clearAnimation() {
        // Overridden so that every cancel, from whatever caller, also ends the snapping state.
        super.clearAnimation();
        this.snapping = false;
    }

    /**
     * Switches to a map containing the location, then pans so that the location's pixel sits at
     * the view centre, limited by the edges. Throws IllegalStateException when there is no
     * drawable or geo mapper, or when the location lies outside the map and showOffMapLocation is
     * off.
     */
    private void centerOnLocation(Location location) {

        switchMapsForLocation(location);

        if (this.tileDrawable != null && this.tileDrawable.getGeoMapper() != null
                && (this.tileDrawable.getGeoMapper().containsLocation(location, this.mapRotation) || this.showOffMapLocation)) {
            Point position = this.tileDrawable.getGeoMapper().locationToPoint(location, this.imageWidth,
                    this.imageHeight, this.mapRotation);
            this.refreshMatrixValues();
            // The screen x of the location minus half the view width, which is the amount to
            // shift. Example: x 500, scale 1, translateX −100 and width 600 give 100, so a delta
            // of −100 brings the point to 300.
            float offsetX = (position.x * this.scale - getWidth() / 2) + this.translateX;
            float offsetY = (position.y * this.scale - getHeight() / 2) + this.translateY;
            // find best translations valid for gestures and not outside bounds
            float deltaX = computeEdgeOffset(getMeasuredWidth(), this.imageWidth * this.scale, this.translateX, -offsetX);
            float deltaY = computeEdgeOffset(getMeasuredHeight(), this.imageHeight * this.scale, this.translateY, -offsetY);
            this.imageMatrix.postTranslate(deltaX, deltaY);
            clearAnimation();
            refreshView();
        } else {
            throw new IllegalStateException("Location not found in Maps (mDrawable="
                    + (this.tileDrawable != null ? "set" : "null") + ","
                    + "gpsArea="
                    + (this.tileDrawable != null && this.tileDrawable.getGeoMapper() != null ? "set" : "null") + ","
                    + "showOffMapLocation=" + Boolean.toString(this.showOffMapLocation) + ")");
        }
    }

    public List<MapMarker> getNavSpecialItems() {
        return this.navSpecialItems;
    }

    public void setNavSpecialItems(List<MapMarker> navSpecialItems) {
        this.navSpecialItems = navSpecialItems;
    }

    /**
     * The pre-calls apply in reverse: the map is scaled, then rotated, then offset within the
     * parent, then the view transform is applied. The sub map is turned by the difference between
     * its rotation and the current map's.
     */
    private void applyMapTransform(TileMap map, FadeAnimator currentState) {
        // Example: a current map at 90° and a sub map at 30° give a 60° turn.
        float rotation = this.mapRotation - map.getRotation();
        Matrix matrix = new Matrix(this.imageMatrix);
        matrix.preTranslate(map.getOffsetX(), map.getOffsetY());
        matrix.preRotate(rotation);
        matrix.preScale(map.getScaleX(), map.getScaleY());
        currentState.setMatrix(matrix);
    }

    /**
     * Advances the map's fade by one step and sets its ready flag, which getAreasAt and
     * isMapEnabled read. Returns true while any fade is still running, so drawSubMaps schedules
     * another frame.
     */
    private boolean updateLayerAlpha(boolean needsRedraw, TileMap map, FadeAnimator currentState) {
        if (isMapVisible(map)) {
            if (currentState.getAlpha() < 255) {
                currentState.fadeIn();
                needsRedraw = true;
            } else {
                // Once fully opaque, the alpha is pinned and the animator's last-update time is
                // reset to 0.
                currentState.setAlpha(255);
                currentState.setLastUpdate(0);
            }
            map.setReady(true);
        } else {
            if (currentState.getAlpha() > 0) {
                currentState.fadeOut();
                needsRedraw = true;
            } else {
                currentState.setAlpha(0);
                currentState.setLastUpdate(0);
            }
            map.setReady(false);
        }
        return needsRedraw;
    }

    /**
     * A negative direction (left or up) is reported while the translation is below 0. A positive
     * direction (right or down) is reported while the far edge lies beyond the view. Rounding means
     * offsets under half a pixel count as already at the edge.
     */
    private static boolean canScrollAxis(float viewSize, float imageSize, float translation, int direction) {
        if (direction < 0) {
            return Math.round(translation) < 0;
        }
        if (direction > 0) {
            // Example: view 1000 and image 1500 give an end of −500, so a translation of −400 can
            // still move toward the far edge.
            float endTranslation = viewSize - Math.round(imageSize);
            return Math.round(translation) > endTranslation;
        }
        return false;
    }

    /**
     * Collects the areas under a point from the current map, then from every other map whose ready
     * flag is set, in list order. Returns null instead of an empty list.
     */
    private List<MapArea> getAreasAt(PointF point) {
        List<MapArea> onPoint = new ArrayList<>();
        if (this.areasByMap != null && this.mapListener != null) {
            List<MapArea> mapAreas = getAreasAtForMap(point, this.currentMapId);
            // get current Areas
            if (mapAreas != null) {
                onPoint.addAll(mapAreas);
            }
            // get other Areas
            if (this.maps != null && this.maps.size() > 0) {
                for (int i = 0; i < this.maps.size(); i++) {
                    String otherMapName = this.maps.get(i).getName();
                    // Skips the current map, which was searched above. The ready flag is set by
                    // updateLayerAlpha while that sub map is visible.
                    if (otherMapName != null && otherMapName.compareTo(this.currentMapId) != 0
                            && this.maps.get(i).isReady()) {
                        mapAreas = getAreasAtForMap(point, otherMapName);
                        if (mapAreas != null) {
                            onPoint.addAll(mapAreas);
                        }
                    }
                }
            }
        }
        return onPoint.size() <= 0 ? null : onPoint;
    }

    /**
     * Tests the same image point against every area stored for mapID, in list order. Returns null
     * when nothing matches or when no listener is set.
     */
    private List<MapArea> getAreasAtForMap(PointF point, String mapID) {
        List<MapArea> onPoint = new ArrayList<>();
        if (this.areasByMap != null && this.mapListener != null) {
            List<MapArea> areas = this.areasByMap.get(mapID);
            if (areas != null) {
                for (int j = 0; j < areas.size(); j++) {
                    if (areas.get(j).contains(point)) {
                        onPoint.add(areas.get(j));
                    }
                }
            }
        }
        return onPoint.size() <= 0 ? null : onPoint;
    }

    /**
     * Counts as zoomed in above 1.5 × the fit scale. Example: fit 0.5 gives a threshold of 0.75.
     */
    private boolean isZoomedIn(float scale) {
        float min = getMinScale();
        return scale > min + min / 2;
    }

    /**
     * Called after each pinch step, and reports to the listener only when the state flips.
     */
    private void updateZoomedIn() {
        // The listener is told only on change.
        boolean newZoomedIn = isZoomedIn(this.scale);
        if (this.zoomedIn != newZoomedIn && this.mapListener != null) {
            this.mapListener.onZoomChanged(newZoomedIn);
        }
        this.zoomedIn = newZoomedIn;
    }

    /**
     * Runs at the end of every onDraw. It zooms to the pending area only if the current map has
     * marked areas, and clears the request either way so it fires at most once.
     */
    private synchronized void focusSelectedArea() {
        if (this.selectedArea != null) {
            if (this.markedAreas.size() > 0 && this.markedAreas.get(this.currentMapId) != null) {
                List<MapArea> areas = this.markedAreas.get(this.currentMapId);
                if (areas != null && areas.size() > 0) {
                    animateZoomTo(this.selectedArea.getCenter(), getMinScale() * zoomInFactor);
                }
            }
            this.selectedArea = null;
        }
    }

    /**
     * Zeroes the raw angles and yaw. The clamped pitch and roll follow on the next rotated frame.
     */
    private void resetRotationState() {
        this.rollRaw = 0;
        this.pitchRaw = 0;
        this.yaw = 0;
        refreshView();
    }

    /**
     * The int[][] overload builds the drawable from tile states, and the File[][] overload below
     * builds it from tile files. Both pick the drawable class from navVisualMode.
     */
    private TiledMapDrawable createTileDrawable(int[][] tiles) throws IOException {
        switch (this.navVisualMode) {

            case FOOT_PRINTS:

                return new NavOverlay(this, tiles);

            case NORMAL:
            default:

                return new TiledMapDrawable(this, tiles);

        }
    }

    private TiledMapDrawable createTileDrawable(File[][] tiles) throws IOException {
        switch (this.navVisualMode) {

            case FOOT_PRINTS:

                return new NavOverlay(this, tiles);
            case NORMAL:
            default:

                return new TiledMapDrawable(this, tiles);
        }
    }

    /**
     * Draws every map other than the current one in list order, on top of the current map. Each
     * map gets its own transform and fade step, and fully transparent maps are skipped. It runs
     * only when sub maps are loaded, a current id is set and there are at least two maps.
     */
    private synchronized void drawSubMaps(Canvas canvas) {
        if (hasSubMaps()) {
            this.refreshMatrixValues();
            if (this.currentMapId != null && this.maps != null && this.maps.size() > 1) {
                // draw in correct order
                boolean needsRedraw = false;
                for (int i = 0; i < this.maps.size(); i++) {
                    TileMap map = this.maps.get(i);
                    if (map == null || this.currentMapId.compareTo(map.getName()) == 0) {
                        continue;
                    }
                    FadeAnimator currentState = this.layerStates.get(map.getName());
                    if (currentState == null) {
                        currentState = new FadeAnimator();
                        this.layerStates.put(map.getName(), currentState);
                    }
                    applyMapTransform(map, currentState);
                    needsRedraw = updateLayerAlpha(needsRedraw, map, currentState);
                    if (currentState.getAlpha() <= 0 || currentState.getMatrix() == null) {
                        continue;
                    }
                    TiledMapDrawable drawable = this.subMaps.get(map.getName());
                    if (drawable != null) {
                        canvas.save();
                        if (this.rotationMode != RotationMode.NOTHING) {
                            // canvas.setMatrix replaces the whole canvas matrix, including the
                            // camera rotation from onDraw, so that rotation is prepended here.
                            // Points then get the map transform first and the rotation second.
                            Matrix matrix = new Matrix(this.rotationMatrix);
                            matrix.preConcat(currentState.getMatrix());
                            canvas.setMatrix(matrix);
                        } else {
                            canvas.setMatrix(currentState.getMatrix());
                        }
                        drawable.setTileAlpha(currentState.getAlpha());
                        drawable.draw(canvas);
                        canvas.restore();
                    }
                }
                // While any layer is still fading, one invalidate is queued 10 ms later. The
                // runnable clears both fields so the next frame can queue another.
                if (needsRedraw && this.redrawHandler == null) {
                    this.redrawHandler = new Handler();
                    this.redrawRunnable = new Runnable() {
                        @Override
                        public void run() {
                            TouchImageView.this.redrawHandler = null;
                            TouchImageView.this.redrawRunnable = null;
                            TouchImageView.this.postInvalidate();
                        }
                    };
                    this.redrawHandler.postDelayed(this.redrawRunnable, 10L);
                }
            }
        }
    }

    private void switchMapsForLocation(Location location) {
        // Every map whose source contains the location is switched to in turn, so the last match
        // in list order becomes current. An IOException is logged and leaves the previous map in
        // place.
        for (final TileMap map : this.maps) {
            if (map.getSource() != null && map.getSource().containsLocation(location, this.mapRotation)) {
                try {
                    switchToMap(map);
                } catch (IOException e) {
                    final String stackTraceStr = DrawUtils.stackTraceToString(e);
                    DrawUtils.log(this.logger, stackTraceStr);
                }
            }
        }
    }

    /**
     * Returns null for an unknown name. switchToMap rejects that with a NullPointerException,
     * which selectMap does not catch.
     */
    private TileMap findMap(String mapName) {
        for (TileMap map : this.maps) {
            if (map.getName().equals(mapName)) {
                return map;
            }
        }
        return null;
    }

    /**
     * Only creates the sensor objects. startSensors registers them later. Accuracy changes are
     * stored and trigger a redraw.
     */
    private void initSensors() {
        this.sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        this.orientationSensor = new OrientationSensor(this);
        this.orientationSensor.setCompassAccuracyListener(new CompassAccuracyListener() {

            @Override
            public void onAccuracyChanged(short accuracy) {
                TouchImageView.this.compassAccuracy = accuracy;
                refreshView();
            }
        });
    }

    /**
     * Null-tolerant lookup by name that returns null when mapId or the map list is missing.
     */
    private TileMap findMapById(String mapId) {
        if (mapId != null && this.maps != null && this.maps.size() > 0) {
            for (TileMap map : this.maps) {
                if (mapId.compareTo(map.getName()) == 0) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * draw matrix if enabled rotate content
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // tile drawable is set(!)
        if (this.tileDrawable == null) {
            return;
        }
        // Each camera.save is paired with camera.restore below, so rotations do not build up
        // across frames.
        this.camera.save();
        // draw map
        canvas.save();
        // transformation
        if (this.rotationMode != RotationMode.NOTHING || this.showFov) {
            // Read every frame so a screen rotation takes effect without any extra callback.
            this.displayRotation = this.display.getRotation();
            // get azimuth
            this.azimuth = RotationMode.usesDisplayRotation(this.rotationMode) ? this.yaw + this.displayRotation
                    * 90F : this.yaw;
            if (this.rotationMode != RotationMode.NOTHING) {
                // calculate pitch and roll
                switch (this.displayRotation) {
                    case Surface.ROTATION_90:
                        this.pitch = clampPitch(-this.rollRaw);
                        this.roll = clampRoll(this.pitchRaw);
                        break;
                    case Surface.ROTATION_270:
                        this.pitch = clampPitch(this.rollRaw);
                        this.roll = clampRoll(-this.pitchRaw);
                        break;
                    case Surface.ROTATION_180:
                        this.pitch = clampPitch(this.pitchRaw);
                        this.roll = clampRoll(this.rollRaw);
                        break;
                    case Surface.ROTATION_0:
                    default:
                        this.pitch = clampPitch(-this.pitchRaw);
                        this.roll = clampRoll(-this.rollRaw);
                        break;
                }
                // choose directions
                switch (this.rotationMode) {
                    case ALL:
                        this.camera.rotateX(this.pitch);
                        this.camera.rotateY(this.roll);
                        this.camera.rotateZ(this.azimuth);
                        break;
                    case ONLY_DIRECTION:
                        this.camera.rotateZ(this.azimuth);
                        break;
                    case ONLY_PITCH:
                        this.camera.rotateX(this.pitch);
                        break;
                    case DIRECTION_AND_PITCH:
                        this.camera.rotateX(this.pitch);
                        this.camera.rotateZ(this.azimuth);
                        break;
                    default:
                        break;
                }
                // map to canvas matrix and add effects
                this.camera.getMatrix(this.rotationMatrix);
                // Moves the rotation pivot from the origin to the view centre. Example: a
                // 1080×1920 view turns about (540, 960).
                this.rotationMatrix.preTranslate(-0.5F * getWidth(), -0.5F * getHeight());
                this.rotationMatrix.postTranslate(0.5F * getWidth(), 0.5F * getHeight());
                canvas.concat(this.rotationMatrix);
            }
        }
        // super.setImageMatrix bypasses the override, which would compare the matrix with itself
        // and never pass it on.
        super.setImageMatrix(this.imageMatrix);
        // draw manual layers
        super.onDraw(canvas);
        // draw submaps if set
        drawSubMaps(canvas);
        canvas.restore();
        // draw map items
        this.tileDrawable.drawMarkers(canvas);
        // remove rotation
        this.camera.restore();
        // zoom to selected area
        focusSelectedArea();
    }

    /**
     * Get image matrix to draw relative layout
     *
     * @param mapName for Map
     * @return matrix for transform the map
     */
    public Matrix getMapMatrix(String mapName) {
        // Returns the matrix from the named map's most recent drawSubMaps pass, or the main matrix
        // for the current map or a map never drawn. Both are live instances, not copies.
        FadeAnimator currentState = this.layerStates.get(mapName);
        if (currentState != null) {
            return currentState.getMatrix();
        }
        return this.imageMatrix;
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int startWidth = getMeasuredWidth();
        int startHeight = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A redraw is requested only when the measured size actually changed.
        if (startWidth != getMeasuredWidth() || startHeight != getMeasuredHeight()) {
            refreshView();
        }
    }

    /**
     * orientation change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recorded so getDrawableStateBundle can save it and restoreState can detect a rotation
        // between saving and restoring.
        this.orientation = newConfig.orientation;
    }

    @Override
    public void onOrientationChanged(float[] sensorValues, float[] magneticValues, float[] orientation) {
        // Converts the three angles from radians to degrees. Example: π/2 gives 90.
        float yaw = (float) (orientation[0] * 180F / Math.PI);
        float pitch = (float) (orientation[1] * 180F / Math.PI);
        float roll = (float) (orientation[2] * 180F / Math.PI);
        boolean newValues = updateYaw(yaw);
        // Each update runs regardless of the earlier ones, so all three stored values stay current
        // even after one has already reported a change.
        newValues = updatePitch(pitch) ? true : newValues;
        newValues = updateRoll(roll) ? true : newValues;
        // check update
        if ((this.rotationMode != RotationMode.NOTHING || this.location != null) && newValues) {
            postInvalidate();
        }
    }

    /**
     * location is in image coordinates. It is zoomed to fit × 5 and centred, and a null point does
     * nothing.
     */
    public void zoomInAt(PointF location) {
        if (location != null) {
            animateZoomTo(location, getMinScale() * zoomInFactor);
        }
    }

    /**
     * Builds a drawable for every map except the current one and replaces any entry with the same
     * name. It needs a current map id, so call it after selectMap. An IOException skips just that
     * map, while any other exception stops the loop and is logged.
     */
    public void loadSubMaps() {
        if (this.maps != null && this.maps.size() > 0 && this.currentMapId != null) {
            if (this.subMaps == null) {
                this.subMaps = new HashMap<String, TiledMapDrawable>();
            }
            try {
                for (int i = 0; i < this.maps.size(); i++) {
                    TileMap map = this.maps.get(i);
                    if (this.currentMapId.compareTo(map.getName()) != 0) {
                        TiledMapDrawable drawable = null;
                        try {
                            // Tile states are preferred over tile files, the same choice
                            // switchToMap makes.
                            if (map.getTileStates() != null) {
                                drawable = createTileDrawable(map.getTileStates());
                            } else {
                                drawable = createTileDrawable(map.getTiles());
                            }
                        } catch (IOException e) {
                            // sub map is skipped
                        }
                        if (drawable != null) {
                            drawable.setGeoMapper(map.getSource());
                            drawable.setMapId(map.getName());
                            drawable.setForceRedraw(true);
                            this.subMaps.put(map.getName(), drawable);
                        }
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Log.d(TouchImageView.class.getSimpleName(), "Load Submap Error: " + e.getMessage());
            }
        }
    }

    /**
     * True only while a ready flag is set for that map. drawSubMaps sets these flags for sub maps
     * as they fade in or out.
     */
    public boolean isMapEnabled(String mapId) {
        TileMap map = findMapById(mapId);
        return map != null && map.isReady();
    }

    /**
     * The keys written here are exactly those restoreState reads. Pass the bundle to
     * setRestoreBundle on the new view before a map is selected.
     */
    public Bundle getDrawableStateBundle() {
        refreshMatrixValues();
        Bundle bundle = new Bundle();
        bundle.putFloat("transX", this.translateX);
        bundle.putFloat("transY", this.translateY);
        bundle.putFloat("scale", this.scale);
        bundle.putInt("orientation", this.orientation);
        bundle.putInt("oldWidth", getMeasuredWidth());
        bundle.putInt("oldHeight", getMeasuredHeight());
        return bundle;
    }

    public float getScale() {
        // Refreshes first, so the value is current even between frames.
        this.refreshMatrixValues();
        return this.scale;
    }

    /**
     * Only ScaleType.MATRIX is supported.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // The constructor uses super.setScaleType and does not pass through this check.
        if (scaleType != ScaleType.MATRIX) {
            throw new IllegalArgumentException("Unsupported scaleType. Only ScaleType.MATRIX is allowed.");
        }
        super.setScaleType(scaleType);
    }

    /**
     * tile drawable set. fixed matrix ImageView.
     */
    public void setImageDrawable(TiledMapDrawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null && this.textTypeface != null) {
            drawable.setTypeface(this.textTypeface);
        }
        // only if the drawable changed
        if (this.tileDrawable != drawable) {
            // release the previous drawable
            if (this.tileDrawable != null) {
                this.tileDrawable.recycle();
            }
            this.tileDrawable = drawable;
            // update properties
            if (this.tileDrawable != null) {
                this.imageWidth = this.tileDrawable.getIntrinsicWidth();
                this.imageHeight = this.tileDrawable.getIntrinsicHeight();
                // The bundle is not cleared after use, so each later drawable set here is also
                // restored from it instead of being reset.
                if (this.restoreBundle != null && (this.restoreBundle.containsKey("scale")
                        && this.restoreBundle.containsKey("transX") && this.restoreBundle.containsKey("transY"))) {
                    restoreState();
                } else {
                    resetTransform();
                }
            } else {
                this.imageWidth = 0;
                this.imageHeight = 0;
            }
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // A null matrix resets to identity. The matrix is copied into the field, and a redraw
        // happens only when the values differ.
        if (matrix == null) {
            matrix = new Matrix();
        }
        if (!this.imageMatrix.equals(matrix)) {
            this.imageMatrix.set(matrix);
            invalidate();
        }
    }

    /**
     * Scale that fills the view, possibly cropping. Example: a 1000×500 view and a 2000×2000 image
     * give max(0.5, 0.25) = 0.5. With no drawable, a positive size divided by 0 is infinity, which
     * the cap turns into maxScale.
     */
    private float getInitialScale() {
        // scale
        float scaleX = (float) getMeasuredWidth() / this.imageWidth;
        float scaleY = (float) getMeasuredHeight() / this.imageHeight;
        // initial scale image bounds to borders
        float scale = Math.max(scaleX, scaleY);
        // limit to max scale
        return scale > this.maxScale ? this.maxScale : scale;
    }

    /**
     * Scale that fits the whole image inside the view. The same 1000×500 view and 2000×2000 image
     * give 0.25.
     */
    private float getMinScale() {
        // scale
        float scaleX = (float) getMeasuredWidth() / this.imageWidth;
        float scaleY = (float) getMeasuredHeight() / this.imageHeight;
        // whole image inside the borders
        float scale = Math.min(scaleX, scaleY);
        // limit to max scale
        return scale > this.maxScale ? this.maxScale : scale;
    }

    /**
     * Below fit × 4 every sub map is hidden. Above it, the map's offset is mapped to screen space
     * and a box of the scaled size on each side of that anchor is tested for overlap with the
     * view. The sub map's own rotation is not included.
     */
    private boolean isMapVisible(TileMap map) {
        if (map == null) {
            return false;
        }
        if (this.scale < getMinScale() * minDetailZoom) {
            return false;
        }
        PointF mapAnchor = mapPoint(map.getOffsetX(), map.getOffsetY(), this.imageMatrix);
        float scaledWidth = map.getScaledWidth() * this.scale;
        float scaledHeight = map.getScaledHeight() * this.scale;
        return mapAnchor.x + scaledWidth > 0.0f && mapAnchor.y + scaledHeight > 0.0f
                && mapAnchor.x - scaledWidth < getMeasuredWidth() && mapAnchor.y - scaledHeight < getMeasuredHeight();
    }

    private void refreshMatrixValues() {
        // Must run before scale, translateX or translateY are read, because the matrix is also
        // changed by animations and gestures.
        this.imageMatrix.getValues(this.matrixValues);
        this.scale = this.matrixValues[Matrix.MSCALE_X];
        this.translateX = this.matrixValues[Matrix.MTRANS_X];
        this.translateY = this.matrixValues[Matrix.MTRANS_Y];
    }

    /**
     * Maps a point through m. A null matrix gives null.
     */
    private PointF mapPoint(float x, float y, Matrix m) {
        if (m != null) {
            float[] pt = new float[] {
                    x, y
            };
            m.mapPoints(pt);
            return new PointF(pt[0], pt[1]);
        }
        return null;
    }

    /**
     * Starts from identity, applies the chosen fit scale, then places the map. Example: a 1000×500
     * view, a 2000×2000 image and SEE_ALL give scale 0.25 and a 500×500 map, which CENTER moves to
     * (250, 0). Any placement other than CENTER or BOTTOM_RIGHT stays at the top-left.
     */
    private void resetTransform() {
        this.imageMatrix.reset();
        float scale = this.initialScaleType == InitialScaleType.SEE_ALL ? getMinScale() : getInitialScale();
        this.imageMatrix.postScale(scale, scale);
        float newTranslateX = 0;
        float newTranslateY = 0;
        float[] matrixValues = new float[9];
        this.imageMatrix.getValues(matrixValues);
        switch (this.initialTranslation) {
            case CENTER:
                newTranslateX = (getMeasuredWidth() - this.imageWidth * scale) / 2;
                newTranslateY = (getMeasuredHeight() - this.imageHeight * scale) / 2;
                break;
            case BOTTOM_RIGHT:
                newTranslateX = (getMeasuredWidth() - this.imageWidth * scale);
                newTranslateY = (getMeasuredHeight() - this.imageHeight * scale);
                break;
            default:
                newTranslateX = 0;
                newTranslateY = 0;
                break;
        }
        // place according to the initial translation
        this.imageMatrix.postTranslate(newTranslateX, newTranslateY);
        invalidate();
    }

    // map management
    private void setCurrentMapId(String map) {
        this.currentMapId = map;
        if (this.tileDrawable != null) {
            this.tileDrawable.setMapId(map);
        }
    }

    /**
     * Reapplies the saved scale and translation on top of the current matrix, bounded by the
     * edges. A missing or non-positive saved scale leaves the view untouched.
     */
    private void restoreState() {
        refreshMatrixValues();
        float restoreScale = this.restoreBundle.getFloat("scale");
        float restoreX = this.restoreBundle.getFloat("transX");
        float restoreY = this.restoreBundle.getFloat("transY");
        int restoreOrientation = this.restoreBundle.getInt("orientation");
        int oldWidth = this.restoreBundle.getInt("oldWidth");
        int oldHeight = this.restoreBundle.getInt("oldHeight");
        // update scale if exists
        if (restoreScale > 0) {
            // After an orientation change the saved translation is shifted by half the size change
            // so the same part stays centred. Example: 1080 wide before and 1920 now adds 420.
            if (getResources().getConfiguration().orientation != restoreOrientation) {
                int deltaX = (getMeasuredWidth() - oldWidth) / 2;
                int deltaY = (getMeasuredHeight() - oldHeight) / 2;
                restoreX += deltaX;
                restoreY += deltaY;
            }
            // relative scale
            float scaleFactor = restoreScale / this.scale;
            if (scaleFactor < getMinScale()) {
                scaleFactor = getMinScale();
            }
            // set current scrolling properties
            refreshMatrixValues();
            float scaledWidth = this.imageWidth * scaleFactor;
            float scaledHeight = this.imageHeight * scaleFactor;
            // Uses the same rotated-bounds method as onScroll so the restored translation respects
            // the edges of the rotated map.
            final double rotation = RotationMode.usesDisplayRotation(this.rotationMode) ? this.yaw + this.displayRotation
                    * 90F : 0;
            // calculate distance for rotated view
            float[] translate = new float[] {
                    -(restoreX - this.translateX), -(restoreY - this.translateY)
            };
            Matrix imageMatrix = new Matrix();
            imageMatrix.postRotate((float) rotation);
            imageMatrix.mapPoints(translate);
            float relativeRestoreX = translate[0];
            float relativeRestoreY = translate[1];
            // calculate rotated edge bounds
            RectF rotatedEdges = new RectF(0, 0, scaledWidth, scaledHeight);
            Matrix matrix = new Matrix();
            matrix.postRotate((float) rotation, rotatedEdges.centerX(), rotatedEdges.centerY());
            matrix.mapRect(rotatedEdges);
            float rotatedWidth = rotatedEdges.width();
            float rotatedHeight = rotatedEdges.height();
            // translate
            float translateX = this.translateX + ((scaledWidth - rotatedWidth) / 2);
            float translateY = this.translateY + ((scaledHeight - rotatedHeight) / 2);
            // compute max translations
            float afterTranslateX = computeEdgeOffset(getMeasuredWidth(), rotatedWidth, translateX,
                    -relativeRestoreX);
            float afterTranslateY = computeEdgeOffset(getMeasuredHeight(), rotatedHeight, translateY,
                    -relativeRestoreY);
            // translate and scale
            this.imageMatrix.postScale(scaleFactor, scaleFactor);
            this.imageMatrix.postTranslate(afterTranslateX, afterTranslateY);
            refreshMatrixValues();
            clearAnimation();
            refreshView();
        }
    }

    /**
     * Keeps a pinch focus inside the drawn map. If the map's left edge is inside the view and the
     * focus lies left of it, the edge is used, and likewise on the right. Example: view 1000,
     * image 800, translation 300 and focus 100 give 300.
     */
    private static float clampTranslation(float viewSize, float imageSize, float translation, float candidate) {
        if (translation > 0 && candidate < translation) {
            return translation;
        }
        if (translation < viewSize - imageSize && candidate > translation + imageSize) {
            return translation + imageSize;
        }
        return candidate;
    }

    /**
     * Returns the factor that keeps current × factor inside [minScale, maxScale]. Example: current
     * 1, max 3 and factor 4 give 3.
     */
    private static float clampScale(float minScale, float maxScale, float currentScale, float scaleFactor) {
        float targetScale = currentScale * scaleFactor;
        if (targetScale < minScale) {
            return minScale / currentScale;
        }
        if (targetScale > maxScale) {
            return maxScale / currentScale;
        }
        return scaleFactor;
    }

    /**
     * The allowed translation range is [0, view − image] when the map is smaller than the view,
     * and [view − image, 0] when it is larger. A delta that moves toward or within the range is
     * cut at its far bound. Example: view 1000, image 1500, translation −100 and delta 200 give
     * 100. A delta moving further out, or a start exactly on a bound, gives 0.
     */
    private static float limitTranslationDelta(float viewSize, float imageSize, float translation, float delta) {
        float minTranslate = viewSize > imageSize ? 0 : viewSize - imageSize;
        float maxTranslate = viewSize > imageSize ? viewSize - imageSize : 0;
        if (translation < minTranslate && delta > 0) {
            if (translation + delta > maxTranslate) {
                return maxTranslate - translation;
            }
            return delta;
        }
        if (translation > maxTranslate && delta < 0) {
            if (translation + delta < minTranslate) {
                return minTranslate - translation;
            }
            return delta;
        }
        if (translation > minTranslate && translation < maxTranslate) {
            float target = translation + delta;
            if (target < minTranslate) {
                return minTranslate - translation;
            }
            if (target > maxTranslate) {
                return maxTranslate - translation;
            }
            return delta;
        }
        return 0;
    }

    /**
     * A map narrower than the view is centred whatever the delta. Otherwise the delta is limited
     * so the left edge stays ≤ 0 and the right edge ≥ the view size. Example: view 1000, image
     * 1500, translation −100 and delta 300 give 100. With an image of 600, the result is 200 −
     * translation.
     */
    private static float computeEdgeOffset(float viewSize, float imageSize, float translation, float delta) {
        float empty = viewSize - imageSize;
        if (empty / 2 > 0) {
            return empty / 2 - translation;
        }
        float candidate = translation + delta;
        if (candidate > 0) {
            return -translation;
        }
        if (candidate < empty) {
            return empty - translation;
        }
        return delta;
    }

    private boolean hasSubMaps() {
        return this.subMaps != null && this.subMaps.size() > 0;
    }

    private void refreshView() {
        ViewUtils.refresh(this);
    }

    /**
     * One pinch step. It limits the focus to the map, pans by the focus movement since the last
     * step, limits the factor to [fit, maxScale], and scales around the focus. Example: a focus
     * moving from 500 to 520 pans 20 px if the range allows.
     */
    private void scaleAt(float x, float y, float scaleFactor) {
        refreshMatrixValues();
        float scaledWidth = this.imageWidth * this.scale;
        float scaledHeight = this.imageHeight * this.scale;
        // Bounds for focus point at scroll pointer
        float validX = clampTranslation(getMeasuredWidth(), scaledWidth, this.translateX, x);
        float validY = clampTranslation(getMeasuredHeight(), scaledHeight, this.translateY, y);
        // check difference and translate to window bounds for scrolling
        if (this.scalePivotX != null && this.scalePivotY != null) {
            float fromX = limitTranslationDelta(getMeasuredWidth(), scaledWidth, this.translateX,
                    validX - this.scalePivotX);
            float fromY = limitTranslationDelta(getMeasuredHeight(), scaledHeight, this.translateY,
                    validY - this.scalePivotY);
            if (fromX != 0 || fromY != 0) {
                this.imageMatrix.postTranslate(fromX, fromY);
            }
        }
        scaleFactor = clampScale(getMinScale(), this.maxScale, this.scale, scaleFactor);
        // set scroll point at current scaling to center to avoid bounds
        this.imageMatrix.postScale(scaleFactor, scaleFactor, validX, validY);
        this.scalePivotX = validX;
        this.scalePivotY = validY;
        clearAnimation();
        refreshView();
        updateZoomedIn();
    }

    /**
     * Moves imageMatrix linearly from the current scale and translation to the targets. The last
     * frame writes the exact targets into the matrix values, and the other entries are kept.
     */
    private class ZoomAnimation extends Animation {

        private final float startScale;
        private final float targetScale;

        private final float startTransX;
        private final float startTransY;
        private final float targetTransX;
        private final float targetTransY;
        {
            // Instance initializers run before the constructor body, so the start values read
            // there come from the current matrix.
            TouchImageView.this.refreshMatrixValues();
        }

        ZoomAnimation(float toScale, float toTransX, float toTransY) {
            this.startScale = TouchImageView.this.scale;
            this.startTransX = TouchImageView.this.translateX;
            this.startTransY = TouchImageView.this.translateY;
            this.targetScale = toScale;
            this.targetTransX = toTransX;
            this.targetTransY = toTransY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            TouchImageView.this.refreshMatrixValues();
            final int steps = 1;
            if (interpolatedTime >= 1) {
                TouchImageView.this.imageMatrix.getValues(TouchImageView.this.matrixValues);
                TouchImageView.this.matrixValues[Matrix.MSCALE_X] = this.targetScale;
                TouchImageView.this.matrixValues[Matrix.MSCALE_Y] = this.targetScale;
                TouchImageView.this.matrixValues[Matrix.MTRANS_X] = this.targetTransX;
                TouchImageView.this.matrixValues[Matrix.MTRANS_Y] = this.targetTransY;
                TouchImageView.this.imageMatrix.setValues(TouchImageView.this.matrixValues);
            } else {
                for (int i = 0; i < steps; i++) {
                    // The interpolated absolute scale is divided by the current scale to get the
                    // relative factor for postScale. Example: start 1, target 3 and time 0.5 give
                    // 2, so a current scale of 1.5 needs a factor of 1.33. The translation is then
                    // corrected to its interpolated value.
                    float calculatedScale = this.startScale + ((this.targetScale - this.startScale) * interpolatedTime);
                    calculatedScale /= TouchImageView.this.scale;
                    TouchImageView.this.imageMatrix.postScale(calculatedScale, calculatedScale);
                    TouchImageView.this.imageMatrix.getValues(TouchImageView.this.matrixValues);
                    float curX = TouchImageView.this.matrixValues[Matrix.MTRANS_X];
                    float curY = TouchImageView.this.matrixValues[Matrix.MTRANS_Y];
                    float calculatedTransX = this.startTransX + ((this.targetTransX - this.startTransX) * interpolatedTime);
                    float calculatedTransY = this.startTransY + ((this.targetTransY - this.startTransY) * interpolatedTime);
                    float deltaX = calculatedTransX - curX;
                    float deltaY = calculatedTransY - curY;
                    TouchImageView.this.imageMatrix.postTranslate(deltaX, deltaY);
                }
            }
            refreshView();
        }
    }


    public int getNavigationPathWidth() {
        return this.navigationPathWidth;
    }

    public void setNavigationPathWidth(int navigationPathWidth) {
        this.navigationPathWidth = navigationPathWidth;
    }

    /**
     * Appends to the map's list, keeping duplicates, and creates the list on first use. With
     * zoomIn, the first marked area of that map becomes the zoom target. The zoom happens in the
     * next onDraw only if the current map has marked areas.
     */
    public void addMarkedAreas(String mapID, List<MapArea> areas, boolean zoomIn) {
        List<MapArea> marked = this.markedAreas.get(mapID);
        if (marked == null) {
            marked = new ArrayList<>();
            this.markedAreas.put(mapID, marked);
        }
        for (MapArea area : areas) {
            marked.add(area);
        }
        if (zoomIn && marked.size() > 0) {
            this.selectedArea = marked.get(0);
        }
        postInvalidate();


    }

    public boolean isShowLocationOnMap() {
        return this.showLocationOnMap;
    }

    public Location getLocation() {
        return this.location;
    }

    public Float getArrowDirection() {
        return this.arrowDirection;
    }

    public void setArrowDirection(Float arrowDirection) {
        this.arrowDirection = arrowDirection;
    }

    public String getCurrentMapId() {
        return this.currentMapId;
    }

    @Override
    public Matrix getImageMatrix() {
        return this.imageMatrix;
    }

    public Bitmap getPositionBitmap() {
        return this.positionBitmap;
    }

    public boolean isShowFov() {
        return this.showFov;
    }



    public short getCompassAccuracy() {
        return this.compassAccuracy;
    }

    /**
     * With followLocation on, centerOnLocation runs here, and its IllegalStateException for an
     * off-map location propagates to the caller.
     */
    public void updateLocation(Location lastLocation, Location[] locations) {

        this.location = lastLocation;
        this.hasLocation = true;
        if (this.followLocation) {
            // center map on location
            centerOnLocation(lastLocation);
        }
        refreshView();
    }

    public void setPinPivot(Anchor anchor) {
        // Needs a drawable to be attached first.
        this.tileDrawable.setAnchor(anchor);
    }

    /**
     * Centres at once when enabled. Here, unlike in updateLocation, an off-map location is
     * tolerated.
     */
    public void setFollowLocation(boolean followLocation) {
        this.followLocation = followLocation;
        if (followLocation) {
            try {
                centerOnLocation(this.location);
            } catch (IllegalStateException e) {
                // ignored when the location is not on a map
            }
        }
    }


    public boolean isNavigationPathEnabled() {
        return this.navigationPathEnabled;
    }

    public void selectMap(String mapId) {
        try {
            // Loads the named map as the current one and logs an IOException. An unknown name
            // makes switchToMap throw a NullPointerException.
            switchToMap(findMap(mapId));
        } catch (IOException e) {
            final String stackTraceStr = DrawUtils.stackTraceToString(e);
            DrawUtils.log(this.logger, stackTraceStr);
        }
    }

    public int getLocationBitmapSize() {
        return locationBitmapSize;
    }

    /**
     * Returns the live list for the current map, or null if none has been marked.
     */
    public List<MapArea> getMarkedAreas() {
        return this.markedAreas.get(this.currentMapId);
    }

    public List<MapArea> getMarkedAreasFor(String map) {
        return this.markedAreas.get(map);
    }

    /**
     * Does nothing when the map is already current. Otherwise the new drawable is set first, which
     * restores or resets the transform and recycles the old one, and then the rotation, geo mapper
     * and id are applied to that new drawable.
     */
    private void switchToMap(TileMap map) throws IOException {
        Objects.requireNonNull(map, "map definition cannot be null");
        if (this.currentMapId == null || !this.currentMapId.equals(map.getName())) {
            if (map.getTileStates() != null) {
                DrawUtils.log(this.logger, "Select Map for Tiles" + Arrays.toString(map.getTileStates()));
                setImageDrawable(createTileDrawable(map.getTileStates()));
            } else {
                DrawUtils.log(this.logger, "Select Map for Tiles" + Arrays.toString(map.getTiles()));
                setImageDrawable(createTileDrawable(map.getTiles()));
            }
            // map rotation
            setDrawableRotation(map.getRotation());
            // geo mapping for the new map
            this.tileDrawable.setGeoMapper(map.getSource());
            setCurrentMapId(map.getName());
        }
    }

    public List<MapArea> getFlashAreas() {
        // Null when no flash areas exist for the current map.
        return getFlashAreasFor(this.currentMapId);
    }

    public List<MapArea> getFlashAreasFor(String map) {
        if (this.flashAreasByMap != null && map != null) {
            return this.flashAreasByMap.get(map);
        }
        return null;
    }

    public int getAreaRectColor() {
        return this.areaRectColor;
    }

    public int getHotSpotSize() {
        return this.hotSpotSize;
    }

    public void setHotSpotSize(int hotSpotSize) {
        this.hotSpotSize = hotSpotSize;
    }

    public int getHotSpotColor() {
        return this.hotSpotColor;
    }

    public void setHotSpotColor(int hotSpotColor) {
        this.hotSpotColor = hotSpotColor;
    }

    public int getLocationCircleColor() {
        return this.locationCircleColor;
    }

    public void setLocationCircleColor(int circleColor) {
        this.locationCircleColor = circleColor;
    }

    public int getLocationCircleStrokeColor() {
        return this.locationCircleStrokeColor;
    }

    public void setLocationCircleStrokeColor(int circleStroke) {
        this.locationCircleStrokeColor = circleStroke;
    }

    public boolean isAlwaysShowLocationCircle() {
        return this.alwaysShowLocationCircle;
    }

    public void setAlwaysShowLocationCircle(boolean alwaysShowCircle) {
        this.alwaysShowLocationCircle = alwaysShowCircle;
    }

    public int getFOVColor() {
        return this.fovColor;
    }

    public void setFOVColor(int fovColor) {
        this.fovColor = fovColor;
    }

    public int getFOVStrokeColor() {
        return this.fovStrokeColor;
    }

    public void setFOVStrokeColor(int fovStrokeColor) {
        this.fovStrokeColor = fovStrokeColor;
    }

    public void setAreaRectColor(int areaRectColor) {
        this.areaRectColor = areaRectColor;
    }

    public int getHotSpotTextColor() {
        return this.hotSpotTextColor;
    }

    public void setHotSpotTextColor(int hotSpotTextColor) {
        this.hotSpotTextColor = hotSpotTextColor;
    }

    public int getHotSpotTextSize() {
        return this.hotSpotTextSize;
    }

    public void setHotSpotTextSize(int hotSpotTextSize) {
        this.hotSpotTextSize = hotSpotTextSize;
    }

    public boolean isShowOffMapLocation() {
        return this.showOffMapLocation;
    }

    /**
     * Show Map outside of current coordinate bounds
     */
    public void setShowOffMapLocation(boolean showOffMapLocation) {
        this.showOffMapLocation = showOffMapLocation;
    }

    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public void clearMarkedAreas() {
        this.markedAreas.clear();
    }

    public Paint getCustomPaint() {
        return this.customPaint;
    }

    public float getMapRotation() {
        return this.mapRotation;
    }

    public void setMapRotation(Float mapRotation) {
        this.mapRotation = mapRotation;

    }

    public int getStrokeColor() {
        return this.strokeColor;
    }

    /**
     * Never requests a zoom.
     */
    public void addMarkedAreasForCurrentMap(List<MapArea> areas) {
        addMarkedAreas(this.currentMapId, areas, false);
    }

    /**
     * Stores the list only for the current map or for a sub map whose ready flag is set. Otherwise
     * the call is ignored and the colour is kept.
     */
    public void setFlashAreas(String mapID, List<MapArea> areas, int color) {
        if (this.flashAreasByMap == null) {
            this.flashAreasByMap = new HashMap<>();
        }
        if (mapID != null && (mapID.compareTo(this.currentMapId) == 0 || isMapEnabled(mapID))) {
            this.flashAreasByMap.put(mapID, areas);
            this.strokeColor = color;
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        // Always returns true, so the view keeps receiving the rest of every gesture.
        this.gestureHandler.onTouchEvent(rawEvent);
        return true;
    }

    /**
     * Replaces any list previously stored for that map.
     */
    public void setAreasForMap(String mapId, List<MapArea> mapAreas) {
        if (this.areasByMap == null) {
            this.areasByMap = new HashMap<>();
        }
        this.areasByMap.put(mapId, mapAreas);
    }

    public Path getCustomPath() {
        return this.customPath;
    }

    /**
     * Same as updateLocation without a location history.
     */
    public void setLocationManually(Location location) {
        updateLocation(location, null);
    }

    public Path getNodeNavigationPath() {
        return this.nodeNavigationPath;
    }

    public Path getEdgeNavigationPath() {
        return this.edgeNavigationPath;
    }

    public void setNavigationPaths(Path nodeNavigationPath, Path edgeNavigationPath) {
        this.edgeNavigationPath = edgeNavigationPath;
        this.nodeNavigationPath = nodeNavigationPath;
        postInvalidate();
    }

    public List<String> getCurrentPath() {
        return this.currentPath;
    }

    public void setDurationPerMeter(int durationPerMeter) {
        this.durationPerMeter = durationPerMeter;
    }

    public Path getSimPath() {
        return this.simPath;
    }

    public Point getCurrentSimPos() {
        return new Point(this.simX, this.simY);
    }

    public List<MapMarker> getNavLineItems() {
        return this.navLineItems;
    }

    public void setNavLineItems(List<MapMarker> navLineItems) {
        this.navLineItems = navLineItems;
    }

    /**
     * Needs an attached drawable. It clears the stored angles, and toggles the sensors only when
     * FOV display is off, because FOV keeps them running. The mode is copied to each loaded sub
     * map, so loadSubMaps should run before this call.
     */
    public void setRotationMode(RotationMode mode) throws IllegalAccessException {
        if (this.tileDrawable == null) {
            throw new IllegalAccessException("No bitmap attached. Add bitmap before setting rotation");
        }
        resetRotationState();
        this.rotationMode = mode;
        this.tileDrawable.setRotationMode(mode);
        // set orientation / rotation sensor
        if (!this.showFov) {
            if (mode != RotationMode.NOTHING) {
                startSensors();
            } else {
                stopSensors();
            }
        }
        // apply rotation mode
        if (this.subMaps != null && this.subMaps.size() > 0) {
            Iterator<String> it = this.subMaps.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                TiledMapDrawable subDrawable = this.subMaps.get(key);
                if (subDrawable != null) {
                    subDrawable.setRotationMode(mode);
                }
            }
        }
    }

    public RotationMode getRotationMode() {
        return this.rotationMode;
    }

    public float getPitch() {
        return this.pitch;
    }

    public float getRoll() {
        return this.roll;
    }

    public float getAzimuth() {
        return this.azimuth;
    }

    public void setShowLocationOnMap(boolean b) {
        this.showLocationOnMap = b;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public TiledMapDrawable getTileBitmapDrawable() {
        return this.tileDrawable;
    }

    public List<Hotspot> getHotspots() {
        return this.hotspots;
    }

    public void setHotspots(List<Hotspot> hotspots) {
        this.hotspots = hotspots;
        postInvalidate();
    }

    public Graph getGraph() {
        return null;
    }

    public void setGraph(Graph graph) {

    }

    public void setSimulationGraph(SimulationGraph simGraph) {

    }

    /**
     * Toggles the sensors only in RotationMode.NOTHING, because an active rotation mode already
     * needs them running.
     */
    public void setShowFOV(boolean showFov) {
        this.showFov = showFov;
        if (this.rotationMode == RotationMode.NOTHING) {
            if (showFov) {
                startSensors();
            } else {
                stopSensors();
            }
        }

    }

    public void setInitialTranslation(InitialTranslation initialTranslation) {
        this.initialTranslation = initialTranslation;
    }

    public void setInitialScaleType(InitialScaleType initialScaleType) {
        this.initialScaleType = initialScaleType;
    }

    /**
     * Only stores the list. selectMap and then loadSubMaps put it on screen.
     */
    public void setMaps(List<TileMap> maps) {
        this.maps = maps;
    }

    public NavVisualMode getNavVisualMode() {
        return this.navVisualMode;
    }

    public void setNavVisualMode(NavVisualMode navVisualMode) {
        this.navVisualMode = navVisualMode;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        postInvalidate();
    }

    /**
     * Needs an attached drawable. The resource is decoded again on every call.
     */
    public void setPinBitmap(int resId) {
        this.tileDrawable.setMarkerBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    public void setPinBitmap(Bitmap mMarkerBitmap) {
        this.tileDrawable.setMarkerBitmap(mMarkerBitmap);
    }

    public void setLocationBitmap(Bitmap bitmap) {
        this.positionBitmap = bitmap;
    }

    public void setLocationBitmap(int b) {
        this.positionBitmap = DrawUtils.drawableToBitmap(ContextCompat.getDrawable(getContext(), b));
    }

    /**
     * Limits later pinch steps and fit scales, and does not rescale the current view.
     */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Must be set before the drawable arrives through selectMap to take effect.
     */
    public void setRestoreBundle(Bundle drawableStateBundle) {
        this.restoreBundle = drawableStateBundle;
    }

    /**
     * Converts dp to pixels into the static field shared by all instances.
     */
    public void setLocationBitmapSize(int size) {
        locationBitmapSize = DrawUtils.dpToPx(size, getResources().getDisplayMetrics());
    }

    /**
     * Applied only to drawables later passed through setImageDrawable. Sub maps built by
     * loadSubMaps do not receive it.
     */
    public void setTextPaintTypeface(Typeface typeFace) {
        this.textTypeface = typeFace;
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }


}
