/*
 * Lists four cache targets, with UNDEFINED meaning no target has been chosen.
 */
package app.feed;

public enum CacheTarget {
	UNDEFINED, DATABASE, PICTURES, WEB
}
