package de.teldatix.android.eyeguidemap.lib.graphic;

/**
 * Touch state of a map view's gesture; the view only creates it (the gesture detectors of
 * GestureHandler keep the actual state).
 */
class TouchState {
}
