/*
 * Two placement constants, BOTTOM and CENTER.
 */
package map.tiles;

public enum Anchor {
    BOTTOM, CENTER
}
