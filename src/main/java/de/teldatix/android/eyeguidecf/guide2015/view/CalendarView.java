/*
 * Draws one day of talks as a zoomable, scrollable grid: each source column becomes a titled
 * block, talks that overlap in time are pushed into extra side-by-side sub-columns, a left time
 * column labels the hours and a top row shows the column titles. load() runs LayoutTask
 * synchronously; it widens the hour range to fit every talk, flattens all boxes and grid lines
 * into float arrays of untransformed coordinates, and builds one ZoomMatrix each for entries,
 * header and time column. Drag and pinch gestures move those matrices together and re-map the
 * arrays that onDraw paints; the header moves only horizontally and the time column only
 * vertically. Taps report a talk or a column title through OnEntryClickListener, and saveState
 * plus the saved Bundle given to load() keep the viewport across recreation.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import app.api.ExhibitorSync;
import app.lecture.Talk;
import androidx.core.util.Pair;
import app.settings.AppLogger;
import app.util.ColorUtils;
import app.util.DisplayUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * CalendarView renders in a scrollable view a list of {@link Talk} arranged as columns of entry boxes for one day. 
 * Entries are arranged horizontally in columns and vertically over a daily timeline. 
 * The timeline is rendered in a third (leftmost) column.
 */
public final class CalendarView extends View {

    /**
     * Read once when the class is loaded. Every size constant below is derived from its
     * scaledDensity, so all instances share the same pixel sizes.
     */
    private static final DisplayMetrics displayMetrics = DisplayUtils.getWindowMetrics();

    /**
     * Stays null until setOnTalkEntryClickedListener is called; ACTION_UP checks for null before
     * reporting a tap.
     */
    OnEntryClickListener entryClickListener;

    private static final float columnWidth = 150f * displayMetrics.scaledDensity;
    /**
     * One hour of timeline is 150 scaled units tall. The derived minute height is hourHeight / 60,
     * so with scaledDensity 2 an hour is 300 px and a minute is 5 px.
     */
    private static final float hourHeight = 150f * displayMetrics.scaledDensity;
    private static final float minutePixels = hourHeight / 60f;
    private static final float smallGap = 4f * displayMetrics.scaledDensity;
    /**
     * The optional all-day row is one and a half hours tall; timeToY and the grid builder both add
     * an extra headerHeight after it.
     */
    private static final float allDayHeight = hourHeight + hourHeight * 0.5f;
    private static final float headerHeight = 20f * displayMetrics.scaledDensity;
    /**
     * Baseline origin for the hour labels: the header height plus ten minutes of timeline.
     */
    private static final float hourTextTop = headerHeight + minutePixels * 10f ; // 10 Min.
    private static final float strokeWidth = .5f * displayMetrics.scaledDensity * 2;
    private static final float cornerRadiusBase = 8f * displayMetrics.scaledDensity;
    private static final float textSize = 16f * displayMetrics.scaledDensity;
    private static final float timeColumnMinWidth = 50 * displayMetrics.scaledDensity;
    /**
     * Not final: each computeLayout overwrites it with the zoom that fits all content into the
     * view. Because it is static, every instance shares the last value written.
     */
    private static float minScale = .1f;

    /**
     * Follows the entry zoom (cornerRadiusBase times the entry scale) so rounded corners shrink
     * and grow with the boxes.
     */
    private float cornerRadius;
    /**
     * Written by ZoomMatrix.scaleAround with the entry scale from before the gesture, then stored
     * by saveState.
     */
    private float scale = 1.0f;

    /**
     * Orders timed talks by start date and places all-day talks after every timed one, so
     * layoutColumns handles the all-day talks last.
     */
    private final Comparator<Talk> entryOrder = new Comparator<Talk>() {

        @Override
        public int compare(Talk e1, Talk e2) {

            if (e1.isAllDay())
                return (e2.isAllDay()) ? 0 : 1;
            else if (e2.isAllDay())
                return (e1.isAllDay()) ? 0 : -1;
            else
                return e1.getStartDate().compareTo(e2.getStartDate());
        }
    };

    /**
     * Talk under the finger since ACTION_DOWN. It is drawn fully opaque, cleared by dragging or
     * pinching, and reported on ACTION_UP.
     */
    private Talk selectedEntry;
    /**
     * Title of the header box under the finger. It is reported only when no talk was hit.
     */
    private String selectedTitle;

    /**
     * Offset in entryPoints where the grid-line records begin, right after the six-float records
     * of all talk boxes.
     */
    private int firstDrawIndex = 0;
    private boolean noHeader;
    /**
     * Paints shared by every box of the same color, keyed by fillKey/outlineKey. drawEntryBox
     * briefly changes a shared fill paint's alpha and must restore it afterwards.
     */
    private HashMap<String, Paint> paintsByKey;
    private Paint selectionPaint;
    private Paint linePaint;
    private Paint lightLinePaint;
    private Paint nowLinePaint;
    private Paint textPaint;
    private Paint highlightTextPaint;
    private Paint backgroundPaint;
    /**
     * Keyed by each box's offset into entryPoints, which is also the key findEntryAt and
     * drawEntryBox use to read its coordinates.
     */
    private HashMap<Integer, EntryBox> timedBoxes;
    /**
     * Holds the column-title boxes of the top row, whose coordinates live in allDayPoints.
     */
    private ArrayList<EntryBox> allDayBoxes;
    /**
     * Entries pan on both axes, the header matrix copies only their horizontal movement and the
     * time-line matrix only their vertical movement, so all three stay aligned.
     */
    private ZoomMatrix entryMatrix;
    private ZoomMatrix headerMatrix;
    private ZoomMatrix timeLineMatrix;

    /**
     * Points visualizing Talk entry boxes
     */
    private float[] entryPoints;
    /**
     * Six floats per column-title box: left, top, right, bottom, text x, text y.
     */
    private float[] allDayPoints;
    /**
     * Points mapped from {@link #entryPoints} to ViewPort / canvas
     */
    private float[] entryMappedPoints;
    /**
     * Transformed copy of allDayPoints, refreshed after every change to headerMatrix.
     */
    private float[] allDayMappedPoints;
    /**
     * One Calendar instance reused by timeToY, prepareEntryHours, endOfDayOrSelf and the label
     * code. Each call overwrites its time, so its state is only meaningful right after it is set.
     */
    private Calendar calendar;
    /**
     * Hours shown as timeline rows in ascending order. A leading -1 marks the all-day row, which
     * getMinHour skips.
     */
    private ArrayList<Integer> hours;
    /**
     * One label per element of hours, in the same order, and drawn at the matching pair in
     * timeLineDrawPoints.
     */
    private ArrayList<String> hourTexts;
    /**
     * Drawing positions of the {@link #hourTexts} labels
     */
    private float[] timeLineDrawPoints;

    /**
     * Untransformed positions of the hour labels
     */
    private float[] timeLineMappedPoints;

    /**
     * 0 means idle, 1 one-finger drag, 2 two-finger pinch.
     */
    private int touchMode = 0;
    /**
     * Drag distances are measured from here rather than from the previous move, because
     * translateBy always starts again from the committed base matrix.
     */
    private PointF downPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger distance when the pinch started; the zoom ratio is the current distance divided by
     * this value.
     */
    private float pinchStartDistance = 1.0f;
    /**
     * Scratch buffer for Matrix.getValues, shared by all three ZoomMatrix instances.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Non-null only while load() is running; onDraw paints just the background until onLayoutDone
     * sets it back to null.
     */
    private LayoutTask layoutTask;

    /**
     * Basic constructor.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        // initPaints, reached through the other constructor, also creates the calendar and the
        // default hour range, so both are ready before load().
        this(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private float distance(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Needs at least two pointers on screen, which holds for ACTION_POINTER_DOWN and while
     * touchMode is 2.
     */
    private float pinchDistance(MotionEvent event) {
        return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    /**
     * Color ints are signed, so Color.RED (-65536) gives the key "fill-65536".
     */
    private String fillKey(int color) {
        return "fill" + Integer.toString(color);
    }

    private String outlineKey(int color) {
        return "outline" + Integer.toString(color);
    }

    /**
     * Pinch pivot: halfway between the first two pointers.
     */
    private void computeMidpoint(PointF out, MotionEvent event) {
        out.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Scales all three matrices around one shared pivot, relative to the state committed at the
     * start of the pinch. The caller must pass the total ratio since then, not a step. Afterwards
     * the mapped arrays, corner radius and text sizes are brought in line with the new entry
     * scale.
     */
    private void zoomBy(float scale) {
        float focusX = midPoint.x;
        float focusY = midPoint.y;

        // A pivot in the left half is moved left by the time-column width, and one in the upper
        // half is moved up by the header height, before it is applied to the matrices.
        if (focusX < getWidth()/2)
            focusX -= timeLineMatrix.getContentWidth();
        if (focusY < getHeight()/2)
            focusY -= headerMatrix.getContentHeight();

        PointF f = new PointF(focusX, focusY);

        headerMatrix.scaleAround(scale, f);
        headerMatrix.mapPoints(allDayMappedPoints, allDayPoints);

        entryMatrix.scaleAround(scale, f);
        entryMatrix.mapPoints(entryMappedPoints, entryPoints);

        cornerRadius = entryMatrix.scaleLength(cornerRadiusBase);

        // Text grows with the zoom: 32 px at base size becomes 16 px at scale 0.5. The highlight
        // paint copies the size so venue lines match the rest.
        float _textSize = textSize * entryMatrix.getScale();
        textPaint.setTextSize(_textSize);
        highlightTextPaint.setTextSize(textPaint.getTextSize());

        timeLineMatrix.scaleAround(scale, f);
        timeLineMatrix.mapPoints(timeLineDrawPoints, timeLineMappedPoints);
    }

    /**
     * Runs the whole layout on the calling thread. The view should already have its size, because
     * LayoutTask captures getWidth() and getHeight() for minScale and the initial scroll.
     */
    public void load(EntrySource es, Bundle savedState) {
        layoutTask = new LayoutTask(es, savedState);

        layoutTask.onLayoutDone(layoutTask.computeLayout(es, savedState));
    }

    /**
     * Default range 8 to 20 inclusive, thirteen rows; layoutColumns later widens it to fit the
     * talks.
     */
    void initHours() {
        this.hours = new ArrayList<Integer>();

        for (int i = 8; i <= 20; i++)
            this.hours.add(i);

    }

    /**
     * Subtracts the same amount from each RGB channel and keeps alpha. argb(255, 40, 100, 200)
     * darkened by 50 gives argb(255, 0, 50, 150).
     */
    int darkenColor(int color, int amount) {
        int alpha = Color.alpha(color);

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = subtractClamped(red, amount);
        green = subtractClamped(green, amount);
        blue = subtractClamped(blue, amount);

        return Color.argb(alpha, red, green, blue);
    }

    int subtractClamped(int c, int amount) {
        int result = c - amount;

        return (result < 0) ? 0 : result;
    }

    /**
     * Entries are painted first. The header row and time column then cover them with opaque
     * backgrounds, so scrolled boxes disappear beneath them, and the now-line is drawn last on top
     * of everything.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPaint(backgroundPaint);

        // Nothing but the background is drawn until a layout has produced points and finished.
        if (entryPoints == null || entryPoints.length <= 0 || null != layoutTask)
            return;

        drawEntries(canvas);

        if (!noHeader)
            drawAllDayRow(canvas);

        drawTimeColumn(canvas);

        drawNowLine (canvas);

    }

    /**
     * Only forwards to the base class; the layout, minScale and initial scroll keep the size
     * captured when load() ran.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are ignored until a layout has built the matrices.
        if (entryMatrix == null)
            return false;

        // Perform zooming when we have two fingers on the screen
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Committing on touch-down makes the gesture's translations relative to where the
                // content currently sits.
                entryMatrix.commit();
                headerMatrix.commit();
                timeLineMatrix.commit();

                downPoint.set(event.getX(), event.getY());
                selectedEntry = findEntryAt(event.getX(), event.getY());
                if (selectedEntry != null) {
                    // Talks carrying flag 2 are not selectable; the layout also paints them light
                    // gray when they have no color of their own.
                    if (selectedEntry.hasFlag(2)) {
                        selectedEntry = null;
                    }
                }
                // Tested independently of the talk hit; on release a talk takes precedence over a
                // title.
                selectedTitle = findEntryTitleAt(event.getX(), event.getY());

                this.touchMode = 1;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                this.pinchStartDistance = pinchDistance(event);

                // A second finger closer than 10 px to the first is ignored and the view stays in
                // drag mode.
                if (this.pinchStartDistance > 10f) {

                    // Commit again so the drag so far becomes the base that the pinch scales from.
                    entryMatrix.commit();
                    headerMatrix.commit();
                    timeLineMatrix.commit();

                    computeMidpoint(midPoint, event);
                    this.touchMode = 2;
                    selectedEntry = null;
                    selectedTitle = null;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Distances are totals since touch-down because translateBy restarts from the base
                // matrix each time; each translateBy also clamps the content to the view bounds.
                if (this.touchMode == 1) {
                    float distanceX = event.getX() - downPoint.x;
                    float distanceY = event.getY() - downPoint.y;

                    // Dragging cancels the pending entry selection
                    if (Math.abs(distanceX) >= 10 || Math.abs(distanceY) >= 10) {
                        selectedEntry = null;
                        selectedTitle = null;
                    }

                    entryMatrix.translateBy(distanceX, distanceY);
                    entryMatrix.mapPoints(entryMappedPoints, entryPoints);
                    headerMatrix.translateBy(distanceX, 0);
                    headerMatrix.mapPoints(allDayMappedPoints, allDayPoints);
                    timeLineMatrix.translateBy(0, distanceY);
                    timeLineMatrix.mapPoints(timeLineDrawPoints, timeLineMappedPoints);
                    invalidate();

                    // Returns early so the drag does not fall through to the shared invalidate
                    // below.
                    return true;
                }

                if (this.touchMode == 2) {
                    // Zooms only while the fingers are more than 10 px apart, which also keeps the
                    // ratio finite.
                    float distance = pinchDistance(event);

                    if (distance > 10f) {
                        zoomBy(distance / this.pinchStartDistance);
                    }
                }

                invalidate();
                return true;

            // Lifting any finger ends the gesture. Later moves of a remaining finger do nothing
            // because touchMode is 0, and a pinch has already cleared both selections, so no tap
            // is reported.
            case MotionEvent.ACTION_POINTER_UP:
                // Fall through

            case MotionEvent.ACTION_UP:

                touchMode = 0;
                if (null != entryClickListener) {
                    if (null != selectedEntry) {
                        entryClickListener.onEntryClicked(this.selectedEntry);
                    } else if (null != selectedTitle){
                        entryClickListener.onTalkClicked(this.selectedTitle);
                    }
                }

                break;
        }

        invalidate();

        return true;
    }

    /**
     * Left empty so ordinary click listeners cannot be attached; taps are delivered only through
     * setOnTalkEntryClickedListener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        /* Disable - override default behaviour */
    }

    public void setOnTalkEntryClickedListener(OnEntryClickListener listener) {
        this.entryClickListener = listener;
    }

    /**
     * @brief Save view-port data
     *
     * @param outState Save Bundle state
     */
    public void saveState(Bundle outState) {

        // Before the first load() there is no viewport, so the Bundle is left untouched.
        if (null == entryMatrix || null == headerMatrix || null == timeLineMatrix)
            return ;

        // Each matrix is stored as nine comma-separated floats under keys that restoreState reads
        // back.
        outState.putString("CalendarViewEntriesMatrixBundle", this.entryMatrix.serialize());
        outState.putString("CalendarViewTabsMatrixBundle", this.headerMatrix.serialize());
        outState.putString("CalendarViewTimeLineMatrixBundle", this.timeLineMatrix.serialize());
        outState.putFloat("scale", scale);

    }

    /**
     * Restores the view-port data written by {@link #saveState(Bundle)}.
     *
     * @return true if all matrices could be restored
     */
    private boolean restoreState(Bundle savedState) {
        // All three matrices must restore. Evaluation stops at the first failure, and any matrix
        // restored before it keeps its restored values while the method returns false.
        if (savedState != null
                && entryMatrix.restore(savedState.getString("CalendarViewEntriesMatrixBundle"))
                && headerMatrix.restore(savedState.getString("CalendarViewTabsMatrixBundle"))
                && timeLineMatrix.restore(savedState.getString("CalendarViewTimeLineMatrixBundle"))) {

            headerMatrix.mapPoints(allDayMappedPoints, allDayPoints);
            entryMatrix.mapPoints(entryMappedPoints, entryPoints);

            cornerRadius = entryMatrix.scaleLength(cornerRadiusBase);

            float _textSize = textSize * entryMatrix.getScale();
            // Here the text size is rounded to whole pixels, whereas zoomBy keeps the fractional
            // size.
            textPaint.setTextSize(Math.round(_textSize));
            highlightTextPaint.setTextSize(textPaint.getTextSize());

            timeLineMatrix.mapPoints(timeLineDrawPoints, timeLineMappedPoints);

            // The saved value is the entry scale from before the last zoom gesture. If it is below
            // the current minScale, zoomBy multiplies by minScale and scaleAround raises any
            // result below minScale to exactly minScale.
            scale = savedState.getFloat("scale");
            if (scale < minScale)
                zoomBy(minScale);

            return true;
        }

        return false;
    }

    /**
     * Shifts the canvas past the time column and header (plus 10 px each), so entryMappedPoints
     * are drawn in a coordinate space that starts at the content corner.
     */
    private void drawEntries(Canvas canvas) {

        canvas.save();
        canvas.translate(timeLineMatrix.getScaledWidth() + 10f, headerMatrix.getScaledHeight() + 10f );

        // The grid is drawn only when at least one talk box exists.
        if (timedBoxes != null && !timedBoxes.isEmpty()) {

            drawTimeGrid(canvas);

            for (EntryBox eb : timedBoxes.values())
                drawEntryBox(canvas, eb, this.entryMappedPoints, false);

        }

        canvas.restore();

    }

    /*
     * Simulates date & time views. 
     * Line strokes alternate between opaque and almost transparent.
     * If there is an all day row, the first box has a different color.
     */
    private void drawTimeGrid(Canvas c) {

        // Grid records are four floats (x1, y1, x2, y2) and alternate between hour lines and
        // half-hour lines, so the paint flips on every line. With 13 hours there are 13 hour lines
        // and 12 half-hour lines, 100 floats in total.
        boolean lightLine = false;
        for (int index = firstDrawIndex; index < this.entryMappedPoints.length; index += 4) {

            // The all-day row is filled instead of drawing its lines
            if (this.hasAllDayRow() && index == this.firstDrawIndex) {

                // The all-day row is painted as a gray band from its first line down by the scaled
                // all-day height.
                c.drawRect(
                        entryMappedPoints[index],           // X
                        entryMappedPoints[index + 1],       // Y
                        entryMappedPoints[index + 2],       // X
                        entryMappedPoints[index + 1] + entryMatrix.scaleLength(allDayHeight), // bottom
                        selectionPaint
                );
                // Together with the loop step this skips the all-day row's second line, so the
                // paint alternation still starts dark on the first real hour.
                index += 4;
            } else {
                Paint paint = (lightLine) ? lightLinePaint : linePaint;
                c.drawLine(entryMappedPoints[index], entryMappedPoints[index + 1], entryMappedPoints[index + 2],
                        entryMappedPoints[index + 3], paint);

                lightLine = !lightLine;
            }
        }
    }

    /**
     * timeToY gives an unscaled content y for the current time, which is then mapped through the
     * entry matrix. It is drawn every frame whether or not the time falls inside the shown hours,
     * so it may land off-screen.
     */
    private void drawNowLine(Canvas canvas) {

        canvas.save();
        canvas.translate(0f, headerMatrix.getScaledHeight() + 10);

        float[] dateLine = new float[]{0, 0};
        dateLine[1] = timeToY(new Date());

        entryMatrix.mapPoints(dateLine, dateLine);
        canvas.drawLine(dateLine[0], dateLine[1], getWidth(), dateLine[1], nowLinePaint);

        canvas.restore();
    }

    /**
     * Paints the column-title row. Its opaque background hides entries scrolled underneath, and
     * the titles are drawn with centered text.
     */
    private void drawAllDayRow(Canvas canvas) {

        canvas.save();

        canvas.drawRect(
                new RectF(
                        0,0,
                        getWidth(), headerMatrix.getScaledHeight()
                ),
                this.backgroundPaint
        );
        // Mark header panel for all-day events with an empty background
        canvas.translate(timeLineMatrix.getScaledWidth() + 10f, 0f);

        canvas.drawRect(
                new RectF(
                        0,0,
                        getWidth(), headerMatrix.getScaledHeight()
                ),
                backgroundPaint
        );

        canvas.drawLine(
                0 , headerMatrix.getScaledHeight(),
                getWidth(),  headerMatrix.getScaledHeight(),
                this.linePaint);

        // Titles use allDayMappedPoints, which move only horizontally with the header matrix.
        if (allDayBoxes != null && !allDayBoxes.isEmpty()) {
            for (EntryBox eb : allDayBoxes)
                drawEntryBox(canvas, eb, this.allDayMappedPoints, true);
        }

        canvas.restore();

    }

    /**
     * positions holds six floats per box starting at the box's index: left, top, right, bottom,
     * text x, text y, already mapped to screen space.
     */
    private void drawEntryBox(Canvas canvas, EntryBox eb, float[] positions, boolean allDay) {

        final int index = eb.getIndex();

        // registerPaints creates a fill paint for every box during layout, so this lookup is
        // expected to find one.
        Paint fillPaint = paintsByKey.get(fillKey(eb.getFillColor()));

        // Highlight a selected Entry by making solid color
        boolean fillTransparent = false;
        int fillAlpha = 255;
        // A selected box is drawn with alpha 255. The shared paint's alpha is put back right after
        // the fill, otherwise every box of that color would stay opaque.
        if (selectedEntry != null && selectedEntry.equals(eb.getEntry())) {

            fillAlpha = fillPaint.getAlpha();
            fillPaint.setAlpha(255);
            fillTransparent = true;
        }

        canvas.drawRoundRect(
                new RectF(positions[index],
                        positions[index + 1],
                        positions[index + 2],
                        positions[index + 3]),
                this.cornerRadius,
                this.cornerRadius,
                fillPaint
        );

        if (fillTransparent)
            fillPaint.setAlpha(fillAlpha);

        // Outline paints exist only for non-transparent highlight colors, so boxes without a
        // highlight get null and no outline.
        Paint bodyPaint = paintsByKey.get(outlineKey(eb.getHighlightColor()));

        if (bodyPaint != null)
            canvas.drawRoundRect(
                    new RectF(positions[index],
                            positions[index + 1],
                            positions[index + 2],
                            positions[index + 3]),
                    this.cornerRadius,
                    this.cornerRadius,
                    bodyPaint
            );

        // Adjustments for vertical text position:
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        // Each line moves the baseline down by -ascent, then by descent plus leading. With ascent
        // -30, descent 8 and leading 0, baselines fall at top+30, top+68 and top+106.
        float linePos = positions[index + 5];

        ArrayList<String> lines = eb.getLines();

        // The text paint is shared with the hour labels, so its color is set per box and reset to
        // black at the end.
        textPaint.setColor(eb.textColor);

        // While true, lines are drawn with the red highlight paint.
        boolean useHighlight = false;

        for (String txt : lines) {
            // Text vertical position is not relative to letter height but the Y position of the line baseline(!)
            linePos += -fontMetrics.ascent;

            // Align text centrally, if this is an all day row
            if (allDay)
                canvas.drawText(txt,
                                positions[index + 4] + ((positions[index + 2] - positions[index]) * .5f - textPaint.measureText(txt) * .5f),
                                linePos,
                                ((useHighlight) ? this.highlightTextPaint : this.textPaint)
                );
            else
                canvas.drawText(txt, positions[index + 4],
                        linePos, ((useHighlight) ? this.highlightTextPaint : this.textPaint));

            // An empty line ends the highlighted venue block
            if (useHighlight && txt.isEmpty())
                useHighlight = false;

            // Advances past the descent and line gap to the top of the next line.
            linePos += fontMetrics.descent + fontMetrics.leading;

            // For entries with hasRoomChangedFlag, the line containing the venue label turns on red
            // text for following lines until an empty line.
            if (eb.getEntry() != null && eb.getEntry().hasRoomChangedFlag()
                    && txt.contains(SymeVexCFApp.getInstance().getString(R.string.talk_venue_text))) {

                // Set after the label line is drawn, so the label itself keeps the normal color
                // and only the lines after it turn red.
                useHighlight = true;

            }

        }

        // Restores black for the hour labels drawn after the boxes.
        textPaint.setColor(Color.BLACK);

    }

    /**
     * Covers the full view height at the scaled time-column width so entries scrolled left are
     * hidden, then draws the right border and the labels 10 px lower.
     */
    private void drawTimeColumn(Canvas canvas) {

        // Mark header panel for time labels with an empty background
        canvas.drawRect(
                new RectF(
                        0,0,
                        timeLineMatrix.getScaledWidth(), getHeight()
                ),
                backgroundPaint
        );
        canvas.save();

        canvas.translate(0f, 10f );

        canvas.drawRect(
                new RectF(
                        0,0,
                        timeLineMatrix.getScaledWidth(), getHeight()
                ),
                backgroundPaint
        );

        // Draw right border
        canvas.drawLine(
                timeLineMatrix.getScaledWidth() , 0,
                timeLineMatrix.getScaledWidth(),  getHeight(),
                this.linePaint);

        drawHourLabels(canvas);

        canvas.restore();
    }

    /**
     * timeLineDrawPoints holds one (x, y) pair per label, so hourIndex always equals index / 2.
     * The catch logs both lengths when they disagree and rethrows the exception.
     */
    private void drawHourLabels(Canvas canvas) {

        int index = 0;
        int hourIndex = index;

        // Highlight all day row:
        if (hasAllDayRow()) {
            // The all-day highlight band is defined in unscaled time-column coordinates and mapped
            // through the time-line matrix, so it scrolls and zooms with the labels.
            float[] highlightMapRectPoints = new float[] {
                    0,
                    hourTextTop,
                    timeColumnMinWidth - linePaint.getStrokeWidth(),
                    hourTextTop + allDayHeight,
            };

            // Apply transformation:
            timeLineMatrix.mapPoints(highlightMapRectPoints, highlightMapRectPoints);

            canvas.drawRect(highlightMapRectPoints[0], highlightMapRectPoints[1],
                    highlightMapRectPoints[2], highlightMapRectPoints[3], selectionPaint);
        }

        try {
            while (index < timeLineDrawPoints.length) {
                canvas.drawText(this.hourTexts.get(hourIndex), timeLineDrawPoints[index], timeLineDrawPoints[index + 1], textPaint);

                hourIndex += 1;
                index += 2;
            }
        } catch (Exception ex) {
            AppLogger.info("timeLineDrawPoints.length: " + timeLineDrawPoints.length + " hourText..size(): " + hourTexts.size());
            throw ex;
        }
    }

    /**
     * Moves the touch point into the content-corner space by subtracting the scaled time-column
     * width and header height, then scans every timed box and returns the first whose mapped
     * rectangle contains the point.
     */
    private Talk findEntryAt(float x, float y) {
        if (entryPoints == null || entryPoints.length <= 0)
            return null;

        // map the touch point into the same canvas space
        x -= this.timeLineMatrix.getScaledWidth();
        y -= this.headerMatrix.getScaledHeight();

        for (EntryBox b : this.timedBoxes.values()) {
            int index = b.getIndex();

            if (x >= entryMappedPoints[index]
                    && y >= entryMappedPoints[index + 1]
                    && x <= entryMappedPoints[index + 2]
                    && y <= entryMappedPoints[index + 3])
                return b.getEntry();
        }

        return null;
    }

    /**
     * Find the title of an all-day event on a given point/coordinates
     */
    private String findEntryTitleAt(float x, float y) {
        // Nothing is hit-tested when the header row is hidden. Only x is shifted, because the
        // title row is drawn from the top of the view.
        if (noHeader || allDayPoints == null || allDayPoints.length <= 0)
            return null;

        // Only the X coordinate is mapped here, the header row starts at the top
        x -= this.timeLineMatrix.getScaledWidth();

        for (EntryBox b : this.allDayBoxes) {
            int index = b.getIndex();

            if (x >= allDayMappedPoints[index]
                    && y >= allDayMappedPoints[index + 1]
                    && x <= allDayMappedPoints[index + 2]
                    && y <= allDayMappedPoints[index + 3])
                return b.getTitle();
        }

        return null;
    }

    /**
     * Converts a clock time to an unscaled content y. Without an all-day row and with 8 as the
     * first hour, 9:30 gives headerHeight + 90 × minutePixels, which matches the grid, where hour
     * lines sit hourHeight apart starting at headerHeight.
     */
    private float timeToY(Date time) {
        // the start offset for the first entry based on whether we have a header bar
        // or not
        float startOffset = headerHeight;

        // With an all-day row, hours begin below it and its trailing header gap, as in the grid
        // built by computeLayout.
        if (hasAllDayRow())
            startOffset += allDayHeight + headerHeight;


        calendar.setTime(time);
        // Times before the first shown hour give negative minutes and land above the first hour
        // line.
        int hours = calendar.get(Calendar.HOUR_OF_DAY) - this.getMinHour();
        int minutes = calendar.get(Calendar.MINUTE);

        int totalMinutes = hours * 60 + minutes;
        float dim = startOffset + totalMinutes * minutePixels;

        return dim;
    }

    /**
     * Starts with every talk in one sub-column. Each list is sorted, and any talk that starts
     * before the end of the last talk kept before it is moved to the next list, which the same
     * loop then processes. For example, A 9:00–10:00, B 9:30–10:30 and C 10:15–11:00 give [[A, C],
     * [B]]. An empty input yields one empty list. Every talk visited widens the hour range.
     */
    private ArrayList<ArrayList<Talk>> layoutColumns(List<Talk> entries) {

        ArrayList<ArrayList<Talk>> result = new ArrayList<ArrayList<Talk>>();

        // The input is copied, so sorting and removing never change the source's list.
        result.add(new ArrayList<Talk>(entries));

        /* All events without overlap in the same column.
         */
        for (int i = 0; i < result.size(); i++) {
            ArrayList<Talk> list = result.get(i);

            // A single talk still needs its hours registered.
            if (list.size() == 1) {
                prepareEntryHours(list.get(0));
            } else if (list.size() > 1) {
                Collections.sort(list, entryOrder);

                for (int k = 1; k < list.size(); k++) {
                    Talk e = list.get(k);
                    Talk prev = list.get(k - 1);

                    // Calling this for both talks again and again is harmless, because
                    // prepareEntryHours only widens the range.
                    prepareEntryHours(e);
                    prepareEntryHours(prev);

                    // After an all-day talk every following talk counts as overlapping. Since
                    // all-day talks sort last, each sub-column keeps at most one all-day talk
                    // followed by nothing.
                    boolean overlap = (prev.isAllDay() || e.getStartDate().getTime() < minEndTime(prev));

                    if (overlap) {
                        // The next sub-column is created only when the current last one first
                        // needs to give away a talk.
                        if (i == result.size() - 1)
                            result.add(new ArrayList<Talk>());

                        list.remove(k);
                        /* Index should now be valid again, but list length is now less by one */
                        result.get(i + 1).add(e);
                        // Removal shifts the next talk into slot k, so k is decremented to compare
                        // it with the same kept predecessor.
                        k--;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Expects hours to be non-empty, which every reset and init guarantees with thirteen entries.
     */
    private boolean hasAllDayRow() {

        return hours.get(0) == -1;
    }

    /**
     * Skips the -1 sentinel so the first real hour is returned.
     */
    private int getMinHour() {

        int minHours = hours.get(0);

        if (hasAllDayRow())
            minHours = hours.get(1);

        return minHours;
    }

    private int getMaxHour() {
        return hours.get(hours.size() - 1);
    }

    /**
     * Appends every hour after the current last one up to maxHours inclusive; a last hour of 20
     * and a limit of 22 add 21 and 22.
     */
    private void extendHoursUntil(int maxHours) {
        int lowerBound = getMaxHour();
        int upperBound = maxHours;

        if (lowerBound >= maxHours)
            return;

        for (int i = lowerBound + 1; i <= upperBound; i++) {
            hours.add(i);
        }
    }

    /**
     * For -1, inserts the all-day sentinel once at the front. Otherwise inserts hour through the
     * current first hour minus one, right after any sentinel. [-1, 8 … 20] with hour 6 becomes
     * [-1, 6, 7, 8 … 20].
     */
    private void prependHoursFrom(int hour) {
        // Special case: All-Day event:
        if (hour == -1) {
            if (hasAllDayRow()) return;

            /* PREPEND at the first position */
            hours.add(0, -1);

            return;
        }

        int lowerBound = getMinHour();
        int upperBound = hour;


        // Insert all necessary hours at the first "index" position:
        if (lowerBound <= upperBound) return;

        // store the index for inserting extra hours:
        int insertAtIndex = hasAllDayRow() ? 1 : 0;

        hours.add(insertAtIndex++, upperBound);

        for (int i = upperBound + 1; i < lowerBound; ++i) {
            hours.add(insertAtIndex++, i);
        }

    }

    /**
     * Widens hours so a talk's start and (day-capped) end fall inside the range. An end with
     * minutes rounds up: an end at 21:30 with 20 as the last hour adds 21 and 22. A capped end of
     * 23:59 adds up to 24.
     */
    private void prepareEntryHours(Talk entry) {
        if (entry.isAllDay()) {
            prependHoursFrom(-1);
        } else {
            calendar.setTime(entry.getStartDate());
            int startHour = calendar.get(Calendar.HOUR_OF_DAY);

            if (startHour < this.getMinHour()) {
                prependHoursFrom(startHour);
            }

            calendar.setTime(endOfDayOrSelf(entry.getEndDate(), entry.getStartDate()));

            int endHour = calendar.get(Calendar.HOUR_OF_DAY);
            int endMinute = calendar.get(Calendar.MINUTE);

            if (endHour > getMaxHour() && !entry.isAllDay()) {
                if (endMinute > 0)
                    endHour += 1;
                extendHoursUntil(endHour);
            }
        }
    }

    // Limits the end date to the last minute of the day of the fallback date
    private Date endOfDayOrSelf(Date candidate, Date fallback) {
        calendar.setTime(fallback);
        int referenceYear = calendar.get(Calendar.YEAR);
        int referenceMonth = calendar.get(Calendar.MONTH);
        int referenceDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(candidate);

        if (referenceYear == calendar.get(Calendar.YEAR)
        && referenceMonth == calendar.get(Calendar.MONTH)
        && referenceDay == calendar.get(Calendar.DAY_OF_MONTH))
            return candidate;

        calendar.set(referenceYear, referenceMonth, referenceDay, 23, 59);

        return calendar.getTime();
    }

    /**
     * End time used for overlap tests: the day-capped end, but at least ten minutes after the
     * start. A 9:00–9:05 talk counts as lasting until 9:10.
     */
    private long minEndTime(Talk entry) {
        Date basis = endOfDayOrSelf(entry.getEndDate(), entry.getStartDate());

        long durationInSecs = (basis.getTime() - entry.getStartDate().getTime()) / 1000;
        long minDurationInSecs = 10*60;

        if (durationInSecs < minDurationInSecs)
            return entry.getStartDate().getTime() + minDurationInSecs * 1000;

        return basis.getTime();

    }

    /**
     * Besides the paints, creates the calendar and the default hours and resets selection-related
     * state, so it must run before load().
     */
    private void initPaints() {

        this.calendar = Calendar.getInstance();

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        selectionPaint = new Paint();
        selectionPaint.setColor(Color.LTGRAY);
        selectionPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(Color.argb(255, 191, 191, 191));
        linePaint.setStyle(Paint.Style.STROKE);

        // lighter gray for the alternating lines
        lightLinePaint = new Paint();
        lightLinePaint.setStrokeWidth(strokeWidth);
        lightLinePaint.setColor(Color.argb(255, 223, 223, 223));
        lightLinePaint.setStyle(Paint.Style.STROKE);

        nowLinePaint = new Paint();
        nowLinePaint.setStrokeWidth(2);
        nowLinePaint.setColor(Color.RED);
        nowLinePaint.setStyle(Paint.Style.STROKE);

        // Copies the bold typeface and size from the text paint before recoloring. Later size
        // changes are copied over explicitly in each place.
        highlightTextPaint = new Paint(this.textPaint);
        highlightTextPaint.setColor(Color.RED);

        this.firstDrawIndex = 0;
        this.paintsByKey = new HashMap<String, Paint>();

        initHours();
        cornerRadius = cornerRadiusBase;
        entryClickListener = null;

    }


    /**
     * Only hides the title row and its hit test; the layout and the entry offset still reserve the
     * header's height.
     */
    public void setNoHeader(boolean noHeader) {
        this.noHeader = noHeader;
    }

    /**
     * This class simulates a matrix where we store overall translation and scaling transformation.  
     */
    private final class ZoomMatrix {
        private Matrix baseMatrix;
        private Matrix matrix;
        private float contentHeight;
        private float contentWidth;

        public ZoomMatrix(float width, float height) {
            this.baseMatrix = new Matrix();
            this.matrix = new Matrix();
            this.contentWidth = width;
            this.contentHeight = height;
        }

        /**
         * Returns a correction to add to the translation. A positive translation, or content
         * smaller than the viewport, is pulled back to 0. With viewport 1000 and content 1500, a
         * translation of -700 exceeds the 500 px maximum scroll and gets +200; a translation of
         * -300 gets 0.
         */
        private float clampOffset(float maxViewport, float curEntrySize, float translation) {
            // more than maximally to the top (for Y) or left (for X), or content smaller than the viewport
            if (translation > 0 || maxViewport > curEntrySize)
                return -translation;

            if (curEntrySize >= maxViewport && translation < 0) {
                // Content scrolled beyond its far end: move it back into the visible area
                float maxScroll = (curEntrySize - maxViewport);

                if (maxScroll < Math.abs(translation))
                    return Math.abs(translation) - maxScroll;
            }

            // In all other cases, don't adjust offset
            return 0;
        }


        /**
         * Works out the content's scaled extent without translation, asks clampAxis for the
         * allowed translation on each axis, and applies the difference only when a value changed.
         */
        private void clampToBounds() {

            float values[] = CalendarView.this.matrixValues;

            matrix.getValues(values);

            // use values[2] as fx and values[5] as fy
            float translateX = values[2];
            float translateY = values[5];

            // Mapping the content rectangle through the matrix with its translation removed gives
            // the scaled content edges relative to the origin.
            RectF rect = new RectF(0, 0, contentWidth, contentHeight);

            Matrix temp = new Matrix(matrix);
            temp.postTranslate(-translateX, -translateY);
            temp.mapRect(rect);

            float x = clampAxis(translateX, rect.left, rect.right, CalendarView.this.getWidth());
            float y = clampAxis(translateY, rect.top, rect.bottom, CalendarView.this.getHeight());

            if (x != translateX || y != translateY)
                matrix.postTranslate(x - translateX, y - translateY);

        }

        /**
         * @param x Distance to translate X by
         * @param y Distance to translate Y by
         */
        public void translateBy(float x, float y) {
            // Offsets are totals since the last commit, because the matrix is rebuilt from
            // baseMatrix on each call.
            matrix.set(baseMatrix);
            matrix.postTranslate(x, y);

            clampToBounds();
        }

        /**
         * @param r Ratio to scale by
         * @param pivot Point to scale around
         */
        public void scaleAround(float r, PointF pivot) {
            // mapRadius(1) reads the uniform scale factor. The scale is kept between minScale and
            // 2, so an old scale of 1.5 with ratio 2 is capped to 2 by scaling with 2/1.5 instead.
            // Overshooting translations are then corrected with clampOffset.
            matrix.set(baseMatrix);

            float oldScale = matrix.mapRadius(1f);
            matrix.postScale(r, r, pivot.x, pivot.y);

            float newScale = matrix.mapRadius(1f);

            // Records the scale from before this gesture, not the clamped result.
            CalendarView.this.scale = oldScale;

            if (newScale < CalendarView.minScale) {
                matrix.set(baseMatrix);
                matrix.postScale(CalendarView.minScale / oldScale, CalendarView.minScale / oldScale, pivot.x, pivot.y);
            } else if (newScale > 2.0f) {
                matrix.set(baseMatrix);
                matrix.postScale(2.0f / oldScale, 2.0f / oldScale, pivot.x, pivot.y);
            }

            // keep the scaled entries within the visible area
            float values[] = CalendarView.this.matrixValues;

            matrix.getValues(values);

            // use values[2] as fx and values[5] as fy
            float translateX = values[2];
            float translateY = values[5];

            // Uses the already-scaled content size from the updated matrix.
            float offsetX = clampOffset(CalendarView.this.getWidth(), this.getScaledWidth(), translateX);
            float offsetY = clampOffset(CalendarView.this.getHeight(), this.getScaledHeight(), translateY);

            matrix.postTranslate(offsetX, offsetY);

        }

        /**
         * Writes the current matrix, not the base, as nine comma-separated floats in
         * Matrix.getValues order.
         */
        public String serialize() {
            float[] fs = new float[9];
            matrix.getValues(fs);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 9; i++) {
                sb.append(fs[i]);

                if (i != 8)
                    sb.append(",");
            }

            return new String(sb);
        }

        /**
         * Returns false and leaves the matrix unchanged on an empty string, fewer than nine parts
         * or an unparsable number. On success it commits the values as the new base and clamps
         * them to the current view size.
         */
        public boolean restore(String state) {
            if (TextUtils.isEmpty(state))
                return false;

            String[] values = state.split(",");

            if (values != null && values.length >= 9) {
                float[] fs = new float[9];

                for (int i = 0; i < 9; i++) {
                    try {
                        fs[i] = Float.parseFloat(values[i]);
                    } catch (Exception e) {
                        return false;
                    }
                }

                matrix.setValues(fs);
                commit();
                clampToBounds();

            } else {
                return false;
            }

            return true;
        }

        /**
         * Returns the translation to use, not a correction. With content 0..1500 and viewport
         * 1000, a translation of -600 returns -500 and +50 returns 0; content of 800 fits entirely
         * and returns -min.
         */
        private float clampAxis(float translation, float min, float max, float viewportEnd) {
            if (min > max) {
                float temp = min;
                min = max;
                max = temp;
            }

            if ((max - min) <= viewportEnd) {
                // Entire content fits to viewport: align its start with the screen border
                return (0 - min);
            }

            if (max + translation < viewportEnd) {
                // the end of the content was moved inside the viewport
                return (viewportEnd - max);
            }

            if (min + translation > 0) {
                // the start of the content was moved inside the viewport
                return (-min);
            }

            // Otherwise keep the requested translation
            return translation;

        }

        public float getContentHeight() {
            return this.contentHeight;
        }

        public float getContentWidth() {
            return this.contentWidth;
        }
        
        /**
         * Only uniform scaling is applied here, so this equals contentHeight times the current
         * scale.
         */
        public float getScaledHeight() {
            return this.matrix.mapRadius(this.contentHeight);
        }

        public float getScaledWidth() {
            return this.matrix.mapRadius(this.contentWidth);
        }

        public float getScale() {
            return this.matrix.mapRadius(1.0f);
        }

        public void mapPoints(float[] dst, float[] src) {
            this.matrix.mapPoints(dst, src);
        }


        public float scaleLength(float length) {
            return this.matrix.mapRadius(length);
        }

        /**
         * Makes the current state the base that the next translateBy or scaleAround starts from.
         */
        public void commit() {
            this.baseMatrix.set(this.matrix);
        }


    }

    /**
     * A laid-out box: its offset into a points array, its colors and its text wrapped once at
     * construction with the text paint's size at that moment, which computeLayout sets to the
     * unzoomed size first.
     */
    private final class EntryBox {
        final String text;
        final int index;
        final int fillColor;
        final int textColor;
        final int darkFillColor;
        final ArrayList<String> lines;
        int highlightColor;
        Talk entry = null;

        public EntryBox(String text, int index, int fillColor, int textColor, float width, float height) {
            this.index = index;
            // A text color of 0 selects a half-transparent fill and black text; otherwise the
            // colors are used as given.
            this.fillColor = (textColor == 0) ? Color.argb(128, Color.red(fillColor), Color.green(fillColor),
                    Color.blue(fillColor)) : fillColor;
            this.textColor = (textColor == 0) ? Color.BLACK : textColor;
            this.highlightColor = 0;
            this.darkFillColor = darkenColor(fillColor, 50);
            // Text is wrapped to the box size minus a small gap on each side.
            this.lines = wrapText(text, width - smallGap * 2f, height - smallGap * 2f);
            this.text = text;
        }

        /**
         * An item state with bit value 4 or 8 gives the box a green outline. Otherwise
         * highlightColor stays 0, which is transparent, so no outline paint is registered.
         */
        public EntryBox(Talk entry, int index, int fillColor, int textColor, float width, float height) {
            this(
                    entry.buildScheduleText(),
                    index,
                    fillColor,
                    textColor,
                    width, height
            );

            int state = ExhibitorSync.getInstance().getItemState(entry);

            if ((state & 4) != 0)
                this.highlightColor = Color.GREEN;

            if ((state & 8) != 0)
                this.highlightColor = Color.GREEN;

            this.entry = entry;
        }

        /**
         * Recursively splits text into lines. The first line, up to a newline, is shortened to
         * width at its last space, or character by character. When fewer than two lines fit into
         * height, the text is cut down to one line ending in an ellipsis and recursion stops.
         * Otherwise the rest is wrapped with one line less of height.
         */
        private ArrayList<String> wrapText(String text, float width, float height) {

            ArrayList<String> result = new ArrayList<String>();
            Paint.FontMetrics metrics = CalendarView.this.textPaint.getFontMetrics();
            float decent = metrics.descent;
            float ascent = metrics.ascent;
            float heightPerLine = -ascent + decent;

            // Position of the first line break, later of the last cut inside the line
            int breakIndex = text.indexOf("\n");
            String line = text;

            if (breakIndex >= 0)
                line = text.substring(0, breakIndex);

            // Start of the remaining text if the line could not be shortened any further
            int restIndex = 1;

            // remove '\r' at the end of the lines
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
                line = line.substring(0, line.length() - 1);

            float lineSize = CalendarView.this.textPaint.measureText(line);

            Boolean makeXtra = false;

            // With ascent -30 and descent 8 a line needs 38 px, so a height under 84 px allows
            // only one ellipsized line.
            if (height < 2 * heightPerLine + metrics.descent)
                makeXtra = true;

            int bonus = 0;

            // When more text follows but only one line fits, an ellipsis is appended up front;
            // bonus makes each later cut remove the ellipsis plus one character.
            if (makeXtra && breakIndex >= 0) {
                line += "\u2026";
                lineSize = CalendarView.this.textPaint.measureText(line);
                bonus = 1;
            }

            Boolean mustSplit = true;

            while (true) {

                // Once the line fits, restIndex is where the rest starts: the newline or cut
                // position, or -1 when nothing remains.
                if (!(lineSize > width)) {
                    restIndex = breakIndex;
                    break;
                }

                // if xtra is needed - cut the line character by character
                // until we can add the ... after it
                if (makeXtra) {
                    breakIndex = -1;
                } else {
                    breakIndex = line.lastIndexOf(" ");
                }

                mustSplit = true;

                // With no space left the word is cut before its last character, and
                // mustSplit=false keeps that character for the next line instead of skipping it as
                // a separator.
                if (breakIndex < 0) {
                    breakIndex = line.length() - 1 - bonus;
                    mustSplit = false;

                    // A line that cannot be shortened further is kept as it is.
                    if (breakIndex <= 0)
                        break;
                }

                line = line.substring(0, breakIndex);

                if (makeXtra) {
                    line += "\u2026";
                    // at most one added
                    bonus = 1;
                }

                lineSize = CalendarView.this.textPaint.measureText(line);
            }

            result.add(line);

            if (restIndex >= 0 && !makeXtra) {
                // Subtracts one line, its height truncated to whole pixels, plus the leading, so
                // each recursion step shrinks the height and ends in the ellipsis case.
                float newHeight = height - ((int) heightPerLine + metrics.leading);
                String rest = text.substring(restIndex + (mustSplit ? 1 : 0));

                result.addAll(wrapText(rest, width, newHeight));
            }

            return result;
        }

        public int getHighlightColor() {
            return this.highlightColor;
        }
        
        public int getFillColor() {
            return this.fillColor;
        }

        public int getIndex() {
            return this.index;
        }

        public Talk getEntry() {
            return this.entry;
        }

        /**
         * Returns the unwrapped text; for column-title boxes this is the title passed to
         * onTalkClicked.
         */
        public String getTitle() {
            return text;
        }

        public ArrayList<String> getLines() {
            return this.lines;
        }
    }

    /**
     * Captures the view size and context when created. load() runs computeLayout and onLayoutDone
     * directly on the calling thread.
     */
    private class LayoutTask {
        private EntrySource source;
        private final int viewWidth;
        private final int viewHeight;
        private Bundle savedState;
        private Context context;

        public LayoutTask(EntrySource es, Bundle savedState) {
            this.source = es;
            this.savedState = savedState;
            this.viewWidth = getWidth();
            this.viewHeight = getHeight();
            this.context = CalendarView.this.getContext();
        }

        /**
         * Timed talks get their length in minutes, at least 10, times minutePixels: 45 minutes is
         * three quarters of hourHeight. All-day talks get the all-day row minus a headerHeight
         * margin at top and bottom.
         */
        private float entryHeight(Talk e) {
            if (e.isAllDay())
                return allDayHeight - headerHeight * 2f;

            long delta = (e.getEndDate().getTime() - e.getStartDate().getTime()) / 1000 / 60;

            if (delta < 10)
                delta = 10;

            return delta * minutePixels;
        }

        /**
         * An all-day box starts one headerHeight inside the row that begins at headerHeight, which
         * centers it together with entryHeight.
         */
        private float entryTop(Talk e) {
            if (e.isAllDay())
                return headerHeight * 2f;

            return timeToY(e.getStartDate());
        }

        /**
         * Creates at most one paint per distinct color. Transparent highlight colors get no
         * outline paint, which is why drawEntryBox checks for null.
         */
        private void registerPaints(EntryBox eb) {
            String key = outlineKey(eb.getHighlightColor());

            if (eb.getHighlightColor() != Color.TRANSPARENT && !CalendarView.this.paintsByKey.containsKey(key)) {
                Paint bodyPaint = new Paint();
                bodyPaint.setStrokeWidth(strokeWidth);
                bodyPaint.setColor(eb.getHighlightColor());
                bodyPaint.setStyle(Paint.Style.STROKE);
                CalendarView.this.paintsByKey.put(key, bodyPaint);
            }

            key = fillKey(eb.getFillColor());

            if (!CalendarView.this.paintsByKey.containsKey(key)) {
                Paint fillPaint = new Paint();
                fillPaint.setColor(eb.getFillColor());
                fillPaint.setStyle(Paint.Style.FILL);
                CalendarView.this.paintsByKey.put(key, fillPaint);
            }
        }

        /**
         * Order matters: hours are reset and every column is passed through layoutColumns,
         * widening the hour range, before any y is computed, because timeToY depends on the final
         * first hour and the all-day sentinel.
         */
        protected Void computeLayout(Object... params) {
            float timelineFirstRowOffset = hourTextTop;

            // Clears state from the previous layout, because box indices and paints are rebuilt
            // from scratch.
            CalendarView.this.selectedEntry = null;
            CalendarView.this.paintsByKey.clear();
            CalendarView.this.timedBoxes = new HashMap<Integer, EntryBox>();
            CalendarView.this.allDayBoxes = new ArrayList<CalendarView.EntryBox>();

            /* Clear entryDrawList and recreate entry box data */
            ArrayList<Float> entryDrawList = new ArrayList<Float>();

            /* Recreate column header data */
            ArrayList<Float> headerDrawList = new ArrayList<Float>();

            // Boxes wrap their text at the unzoomed, whole-pixel size; zooming later scales the
            // paint and positions together.
            CalendarView.this.textPaint.setTextSize((float) Math.floor(textSize));
            CalendarView.this.highlightTextPaint.setTextSize(CalendarView.this.textPaint.getTextSize());


            /* Reset hours */
            this.resetHours();

            // Content x grows left to right: each sub-column adds columnWidth plus smallGap, and
            // each column adds one more smallGap.
            float currentLeft = smallGap;

            HashMap<Integer, ArrayList<ArrayList<Talk>>> entryLayout = new HashMap<Integer, ArrayList<ArrayList<Talk>>>();

            /* Distribute all entries into columns */
            for (int column = 0; column < source.getColumnCount(); column++) {
                // Only the first element of getColumnInfo is read below, as the column color.
                entryLayout.put(column, layoutColumns(source.getColumnEntries(column)));
            }

            for (int columnIndex = 0; columnIndex < source.getColumnCount(); columnIndex++) {

                ArrayList<ArrayList<Talk>> splittedEntries = entryLayout.get(columnIndex);
                int columnColor = source.getColumnInfo(columnIndex).first;

                // The title box spans all sub-columns of its column: two sub-columns give 2 ×
                // columnWidth + smallGap. It is ten minutes of timeline tall.
                EntryBox headerEb = new EntryBox(
                                        source.getColumnTitle(columnIndex),
                                        headerDrawList.size(),
                                        columnColor,
                                        ColorUtils.isLightColor(columnColor) ? Color.BLACK : Color.WHITE,
                                        splittedEntries.size() * columnWidth + (splittedEntries.size() - 1) * smallGap,
                                        minutePixels * 10f // Height of the header row
                                    );

                CalendarView.this.allDayBoxes.add(headerEb);
                registerPaints(headerEb);

                float headerW = splittedEntries.size() * columnWidth +
                                (splittedEntries.size() - 1) * smallGap;

                // Six floats per title box: left, top 0, right, bottom, text x, and text y one
                // smallGap below the top.
                headerDrawList.add(currentLeft);
                headerDrawList.add(0f);
                headerDrawList.add(headerW + currentLeft);
                headerDrawList.add(minutePixels * 10f);
                headerDrawList.add(currentLeft);
                headerDrawList.add(smallGap);

                float entryTop;
                float entryWidth;
                float entryHeight;
                float textLeft;
                float textTop;

                /*
                 * Each column is split into pages of entries that do not overlap
                 */
                for (int pageIndex = 0; pageIndex < splittedEntries.size(); pageIndex++) {
                    ArrayList<Talk> pageEntries = splittedEntries.get(pageIndex);

                    for (int entryIndex = 0; entryIndex < pageEntries.size(); entryIndex++) {
                        Talk entry = pageEntries.get(entryIndex);

                        /*
                         * entry corners X1,Y1,X2,Y2,, text corner X,Y
                         */
                        entryTop = entryTop(entry);

                        // Despite their names these hold the right edge x and the bottom y; the
                        // box receives the differences as width and height.
                        entryWidth = columnWidth + currentLeft;
                        entryHeight = entryTop + entryHeight(entry);

                        textLeft = currentLeft + smallGap;
                        textTop = entryTop + smallGap;

                        // -1 means the entry has no color of its own
                        int fillColor = entry.getColor();

                        // Talks without their own color are gray when flagged 2 and otherwise take
                        // the column color.
                        if (fillColor == -1) {
                            if (entry.hasFlag(2))
                                fillColor = Color.LTGRAY;
                            else
                                fillColor = columnColor;
                        }

                        // Black or white text is chosen for contrast with the fill.
                        int textColor = ColorUtils.isLightColor(fillColor) ? Color.BLACK : Color.WHITE;

                        // The current list size is the offset where this box's six floats will
                        // start.
                        EntryBox eb = new EntryBox(
                                entry,
                                entryDrawList.size(),
                                fillColor,
                                textColor,
                                entryWidth - currentLeft,
                                entryHeight - entryTop
                        );
                        CalendarView.this.timedBoxes.put(eb.getIndex(), eb);
                        registerPaints(eb);

                        entryDrawList.add(currentLeft);
                        entryDrawList.add(entryTop);
                        entryDrawList.add(entryWidth);
                        entryDrawList.add(entryHeight);

                        entryDrawList.add(textLeft);
                        entryDrawList.add(textTop);
                    }

                    // Add a column (page) ...
                    currentLeft += columnWidth + smallGap;
                }

                // Add a gap between columns
                currentLeft += smallGap;
            }

            /* Compute base matrix for entries */
            float totalContentWidth = currentLeft + columnWidth;
            // Every hours element, including the all-day sentinel, counts as one hourHeight. The
            // next line sets minScale so the whole content fits: a 1080×1920 view with content
            // 2000×3900 gives min(0.54, 0.49) = 0.49.
            float totalContentHeight = CalendarView.this.hours.size() * hourHeight;

            // define minimal zoom scale to make all entries visible in view
            CalendarView.minScale = Math.min(viewWidth / totalContentWidth, viewHeight / totalContentHeight);

            // Copied into a plain array because the matrices map float[] values.
            CalendarView.this.allDayPoints = new float[headerDrawList.size()];

            for (int index = 0; index < headerDrawList.size(); index++)
                CalendarView.this.allDayPoints[index] = headerDrawList.get(index);

            // The mapped copy starts equal to the source, matching the new identity matrix.
            CalendarView.this.allDayMappedPoints = Arrays.copyOf(allDayPoints, allDayPoints.length);
            // The header scrolls over the full content width, but its height is only ten minutes
            // of timeline.
            CalendarView.this.headerMatrix = new ZoomMatrix(totalContentWidth, minutePixels * 10f);

            // Grid-line records are appended after all box records, starting at this offset.
            CalendarView.this.firstDrawIndex = entryDrawList.size();

            // Each hour yields a line at its start and, except for the last hour, one at its half.
            // The all-day row uses halves of allDayHeight and adds headerHeight after it. Hours 8
            // to 20 give lines at headerHeight, +hourHeight/2, +hourHeight and so on.
            float lineHeight = headerHeight;

            /* Entry Rows (!):  */
            for (int i = 0; i < CalendarView.this.hours.size(); i++) {

                /* Line start */
                entryDrawList.add(0f);        /* X1 */
                entryDrawList.add(lineHeight); /* Y1 */
                entryDrawList.add(totalContentWidth); /* X2 */
                entryDrawList.add(lineHeight); /* Y2 */

                // All-Day Row has extra spacing!
                lineHeight += (CalendarView.this.hours.get(i) == -1) ? allDayHeight * .5f : hourHeight*.5f;

                /* Line or empty space for highlight end */
                if (i != CalendarView.this.hours.size() - 1) {
                    entryDrawList.add(0f);        /* X1 */
                    entryDrawList.add(lineHeight); /* Y1 */
                    entryDrawList.add(totalContentWidth); /* X2 */
                    entryDrawList.add(lineHeight); /* Y2 */

                    lineHeight += (CalendarView.this.hours.get(i) == -1) ? allDayHeight * .5f : hourHeight*.5f;
                }

                // All-Day Row has extra spacing!
                if (CalendarView.this.hours.get(i) == -1)
                    lineHeight += headerHeight;

            }

            // Copies the combined box and grid records into the array used for drawing and hit
            // tests.
            CalendarView.this.entryPoints = new float[entryDrawList.size()];

            for (int i = 0; i < entryDrawList.size(); i++)
                CalendarView.this.entryPoints[i] = entryDrawList.get(i);

            CalendarView.this.entryMappedPoints = Arrays.copyOf(entryPoints, entryPoints.length);
            // The entry matrix bounds panning by the total content size computed above.
            CalendarView.this.entryMatrix = new ZoomMatrix(totalContentWidth, totalContentHeight);

            /* Rebuild drawlist and build points for text */
            entryDrawList.clear();

            // The same list is reused for the hour labels, whose baselines start at hourTextTop
            // and step by hourHeight, or by allDayHeight plus headerHeight for the all-day row.
            lineHeight = timelineFirstRowOffset;

            CalendarView.this.hourTexts = new ArrayList<String>();

            // The system time format for this context, so labels follow the device's 12- or
            // 24-hour setting.
            DateFormat sdf = android.text.format.DateFormat.getTimeFormat(context);

            // measureTimeColumn also leaves the calendar's minute at 0, so the labels formatted
            // below show whole hours.
            float timeColumnWidth = measureTimeColumn();

            for (int i = 0; i < CalendarView.this.hours.size(); i++) {
                int hour = CalendarView.this.hours.get(i);

                if (hour == -1) {
                    // The all-day sentinel is labeled with an infinity sign instead of a time.
                    CalendarView.this.hourTexts.add("\u221e");
                } else {
                    // An hour of 24, added for ends capped at 23:59, is labeled as 0.
                    if (hour == 24)
                        hour = 0;

                    // Only the hour is changed; the date is whatever the calendar last held, which
                    // the format does not show.
                    CalendarView.this.calendar.set(Calendar.HOUR_OF_DAY, hour);
                    CalendarView.this.hourTexts.add(sdf.format(CalendarView.this.calendar.getTime()));
                }

                // Centers the label horizontally: (column width − label width) / 2.
                float textStartOffset = (timeColumnWidth - textPaint.measureText(hourTexts.get(hourTexts.size()-1)) )* .5f;

                // Horizontally center the timeline hour text label:
                entryDrawList.add(textStartOffset);

                // Baselines sit half a text size below the row top; the all-day label is
                // additionally moved to the middle of its taller row.
                if (hour == -1) {
                    // Vertically center All-Day Row Text in the enlarged All-Day row
                    entryDrawList.add(textPaint.getTextSize() * .5f + lineHeight + allDayHeight * .5f);
                    lineHeight += allDayHeight + headerHeight;
                } else {
                    entryDrawList.add(textPaint.getTextSize() * .5f + lineHeight);
                    lineHeight += hourHeight;
                }
            }

            // Holds the untransformed label positions; the draw copy is mapped from it after every
            // time-line change.
            CalendarView.this.timeLineMappedPoints = new float[entryDrawList.size()];

            for (int i = 0; i < entryDrawList.size(); i++)
                CalendarView.this.timeLineMappedPoints[i] = entryDrawList.get(i);

            CalendarView.this.timeLineDrawPoints = Arrays.copyOf(timeLineMappedPoints, timeLineMappedPoints.length);
            // The time column's content is as tall as the entries and as wide as the measured
            // label column.
            CalendarView.this.timeLineMatrix = new ZoomMatrix(timeColumnWidth, totalContentHeight);


            return null;
        }

        /**
         * Compute approximate space needed for the time labels column
         * @return time column with in pixel
         */
        float measureTimeColumn() {

            DateFormat sdf = android.text.format.DateFormat.getTimeFormat(CalendarView.this.getContext());

            float minTimeColumnWidth = timeColumnMinWidth;
            // Sets AM as well as the hour, so 12-hour formats render midnight's label.
            CalendarView.this.calendar.set(Calendar.AM_PM, Calendar.AM);
            CalendarView.this.calendar.set(Calendar.HOUR_OF_DAY, 0);
            CalendarView.this.calendar.set(Calendar.MINUTE, 0);

            float timeColumnWidth = CalendarView.this.textPaint.measureText(sdf.format(CalendarView.this.calendar.getTime()));

            if (timeColumnWidth >= minTimeColumnWidth)
                timeColumnWidth += 10 /* 10px spacing */;
            else
                timeColumnWidth = minTimeColumnWidth; /* Min width 50x Density */

            return timeColumnWidth;
        }

        /**
         * Restores the saved viewport when possible. Otherwise, when the current time lies below
         * the view, the time column and entries scroll so it sits at mid-height: y 2600 in a 1000
         * px view gives dy −2100, putting it at 500. In all other cases the entries shift right by
         * the time-column width.
         */
        protected void onLayoutDone(Void result) {

            if (!restoreState(this.savedState)) {

                float y = timeToY(new Date());

                // Scroll so that the current time is vertically centered
                if (y > this.viewHeight) {
                    float dy =  -y + this.viewHeight * 0.5f;

                    CalendarView.this.timeLineMatrix.translateBy(0, dy);
                    CalendarView.this.timeLineMatrix.mapPoints(CalendarView.this.timeLineDrawPoints, CalendarView.this.timeLineMappedPoints);

                    CalendarView.this.entryMatrix.translateBy(0, dy);
                    CalendarView.this.entryMatrix.mapPoints(CalendarView.this.entryMappedPoints, CalendarView.this.entryPoints);

                } else {
                    CalendarView.this.entryMatrix.translateBy(CalendarView.this.timeLineMatrix.getContentWidth(), 0);
                    CalendarView.this.entryMatrix.mapPoints(CalendarView.this.entryMappedPoints, CalendarView.this.entryPoints);
                }
            }

            // Clearing the task lets onDraw paint the new layout.
            CalendarView.this.layoutTask = null;

            // Redraw the view:
            CalendarView.this.invalidate();
        }

        /**
         * Reset the hours to the default range.
         */
        void resetHours() {

            CalendarView.this.hours = new ArrayList<Integer>();

            for (int i = 8; i <= 20; i++) {
                CalendarView.this.hours.add(i);
            }

        }
    }

    /**
     * Supplies columns indexed from 0 to getColumnCount() − 1. getColumnInfo(...).first is used as
     * the column color and getColumnTitle as the title-row text.
     */
    public interface EntrySource {
        public int getColumnCount();
        public List<Talk> getColumnEntries(int column);
        public Pair<Integer, Boolean> getColumnInfo(int colIndex);
        public String getColumnTitle(int colIndex);
    }

    /**
     * onEntryClicked receives a tapped timed talk; onTalkClicked receives the text of a tapped
     * title-row box.
     */
    public interface OnEntryClickListener {
        void onEntryClicked(Talk e);
        void onTalkClicked(String title);
    }
}
