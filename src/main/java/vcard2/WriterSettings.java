/*
 * Immutable snapshot of the version, dialect and effective grouping flag, built per card by
 * VCardWriter and passed to scribes; only the version and grouping flag have getters.
 */
package vcard2;

import ezvcard.VCardVersion;

public class WriterSettings {
    private final VCardVersion version;
    private final VCardDialect dialect;
    private final boolean groupingEnabled;

    public WriterSettings(VCardVersion version, VCardDialect dialect, boolean groupingEnabled) {
        this.version = version;
        this.dialect = dialect;
        this.groupingEnabled = groupingEnabled;
    }

    public VCardVersion getVersion() {
        return version;
    }

    public boolean isGroupingEnabled() {
        return groupingEnabled;
    }
}
