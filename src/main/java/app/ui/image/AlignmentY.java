/*
 * Selects where ImageScaler places a cropped image vertically.
 */
package app.ui.image;

/** Vertical alignment of a scaled image inside its view. */
public enum AlignmentY {
    START_Y, CENTER_Y, END_Y
}
