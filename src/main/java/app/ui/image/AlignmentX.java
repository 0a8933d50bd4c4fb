/*
 * Selects where ImageScaler places a cropped image horizontally.
 */
package app.ui.image;

/** Horizontal alignment of a scaled image inside its view. */
public enum AlignmentX {
    START_X, CENTER_X, END_X
}
