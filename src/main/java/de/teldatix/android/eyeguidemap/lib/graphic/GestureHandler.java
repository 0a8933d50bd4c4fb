/*
 * onTouchEvent gives every event to the ScaleGestureDetector first, and to the GestureDetector
 * only while no pinch is under way. Both detectors forward their callbacks to the single
 * GestureListener. The result is true when either detector handled the event. The scroll and
 * long-press adapters also check isInProgress, so they stay silent if a pinch starts during a
 * gesture the GestureDetector is already tracking.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Feeds touch events to a pinch detector and a tap / scroll / fling detector and reports both to
 * one listener. While a pinch is in progress, scrolls and taps are not reported.
 */
public class GestureHandler {

    /**
     * Mirrors the callbacks of both Android detectors, so a map view implements one interface for
     * all of its gestures.
     */
    public interface GestureListener {
        boolean onDoubleTap(MotionEvent e);

        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        void onLongPress(MotionEvent e);

        boolean onScale(ScaleGestureDetector detector);
    }

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public GestureHandler(Context context, final GestureListener listener) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return listener.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return listener.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                listener.onScaleEnd(detector);
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true marks the down event as handled, so a host view that returns this
                // result keeps receiving the gesture's later events.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // During a pinch this returns false without calling the listener.
                return !scaleDetector.isInProgress() && listener.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return listener.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!scaleDetector.isInProgress()) {
                    listener.onLongPress(e);
                }
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            // The detector call comes first in the ||, so it runs even when the scale detector has
            // already handled the event.
            handled = gestureDetector.onTouchEvent(event) || handled;
        }
        return handled;
    }
}
