/*
 * Picks which side of the view ImageScaler.scaleFor matches when scaling an image.
 */
package app.ui.image;

/**
 * How a scaled image meets its view: FIT_X matches the view width, FIT_Y the height, FIT_INSIDE
 * shows the whole image, FILL covers the whole view.
 */
public enum FitMode {
    FIT_X, FIT_Y, FIT_INSIDE, FILL
}
