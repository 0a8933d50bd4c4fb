/*
 * Holds one update list entry and its files as two parallel lists. They are filled only through
 * addFile, so a name and its size always share an index.
 */
package app.feed;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the content server's update list: a content type ("data", "pics" or "web") in a newer version,
 * delivered as one or more zip files. The group key is the list's update message (shown in the update dialog).
 */
public class ContentItem {
    private final String type;
    private final String version;
    private final List<String> fileNames = new ArrayList<>();
    private final List<Long> fileSizes = new ArrayList<>();
    private final String groupKey;

    public ContentItem(String type, String version, String groupKey) {
        this.type = type;
        this.version = version;
        this.groupKey = groupKey;
    }

    /**
     * Package-private, so only code in this package can add files.
     */
    void addFile(String name, long size) {
        fileNames.add(name);
        fileSizes.add(size);
    }

    public String getType() {
        return type;
    }

    /** The version as a plain number string (the name of the version directory). */
    public String getVersion() {
        return version;
    }

    public int getFileCount() {
        return fileNames.size();
    }

    public String getFileName(int index) {
        return fileNames.get(index);
    }

    /** Sum of the file sizes in bytes, or null when the list gave no sizes. */
    public Integer getTotalSize() {
        long size = getSize();
        // A zero sum means no sizes were given and becomes null. Larger sums are clamped, so
        // 3,000,000,000 bytes gives 2,147,483,647.
        return size > 0 ? (int) Math.min(size, Integer.MAX_VALUE) : null;
    }

    /** Sum of the file sizes in bytes (0 when unknown). */
    public long getSize() {
        long sum = 0;
        // Missing sizes were stored as 0, so they add nothing.
        for (Long s : fileSizes) {
            sum += s;
        }
        return sum;
    }

    public String getGroupKey() {
        return groupKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContentItem)) return false;
        ContentItem other = (ContentItem) o;
        // Equality uses type, version and file names only. Sizes and the group key are ignored,
        // and hashCode combines the same three fields.
        return type.equals(other.type) && version.equals(other.version) && fileNames.equals(other.fileNames);
    }

    @Override
    public int hashCode() {
        return (type.hashCode() * 31 + version.hashCode()) * 31 + fileNames.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + version + " " + fileNames;
    }
}
