/*
 * Refresh intervals, each holding a length in milliseconds. isExpired reports whether more than
 * that length has passed since a timestamp, so ON_START expires for any earlier time. Display
 * labels come from a static array indexed by ordinal.
 */
package app.database2;

import java.util.Date;

public enum UpdateInterval {
    NEVER(Long.MAX_VALUE),
    ON_START(0),
    DAILY(24 * 60 * 60 * 1000);

    private final long millis;
    private static String[] labels = null;

    UpdateInterval(long millis) {
        this.millis = millis;
    }

    public String label() {
        if (labels != null) return labels[this.ordinal()];
        else return "";
    }

    public boolean isExpired(long timestampMillis) {
        return new Date().getTime() - timestampMillis > getMillis();
    }

    public static void setLabels(String[] labels) {
        app.database2.UpdateInterval.labels = labels;
    }

    public long getMillis() {
        return millis;
    }
}
