// Stand-in for the Matomo Android SDK (not served): org.matomo.sdk.Tracker.
// track() fills in the site, visitor and session parameters as the SDK does and keeps the hit in the app: it goes
// to the dry-run target when one is set, else to the stand-in's own in-memory queue. Nothing is sent to a server.
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Tracker {

    private final String apiUrl;
    private final int siteId;
    private String visitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private long sessionTimeout = 30 * 60 * 1000;
    private long lastEvent;
    private List<TrackMe> dryRunTarget;
    private final List<TrackMe> queue = new ArrayList<>();

    Tracker(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public void setSessionTimeout(int milliseconds) {
        sessionTimeout = milliseconds;
    }

    /** A list here takes the hits instead of the dispatcher; null turns dry-run off. */
    public void setDryRunTarget(List<TrackMe> target) {
        // The SDK's dry-run target receives the built Packet objects its dispatcher would send,
        // whereas this stub's list receives the TrackMe itself.
        dryRunTarget = target;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public Tracker setVisitorId(String visitorId) {
        this.visitorId = visitorId;
        return this;
    }

    public synchronized Tracker track(TrackMe trackMe) {
        long now = System.currentTimeMillis();
        if (lastEvent == 0 || now - lastEvent > sessionTimeout) {
            trackMe.set("new_visit", "1");
        }
        lastEvent = now;
        trackMe.set("idsite", Integer.toString(siteId));
        trackMe.set("_id", visitorId);
        trackMe.set("rec", "1");
        // The apiUrl key is this stub's own record of the endpoint; the SDK sends the hit to that
        // URL rather than storing it among the parameters.
        trackMe.set("apiUrl", apiUrl);
        (dryRunTarget != null ? dryRunTarget : queue).add(trackMe);
        return this;
    }

    /** The hits kept so far (the stand-in's local record instead of the Matomo server). */
    public synchronized List<TrackMe> getQueue() {
        return new ArrayList<>(queue);
    }
}
