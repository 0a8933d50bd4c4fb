// Stand-in for Google Analytics v4 for Android (not served): com.google.android.gms.analytics.Tracker.
// send() adds the tracking id to the hit and keeps it in memory (getHits); nothing is sent to a server.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        hits.add(hit);
    }

    /** The hits sent so far (the stand-in's local record instead of the Analytics server). */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
