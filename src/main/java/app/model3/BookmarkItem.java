package app.model3;

/**
 * A detail entity that can be bookmarked: marked as favourite, given a text or picture note and shared.
 */
public interface BookmarkItem extends Exhibitable {
}
