// Stand-in for the Matomo Android SDK (not served): org.matomo.sdk.TrackMe, the parameters of one hit.
package org.matomo.sdk;

import java.util.HashMap;
import java.util.Map;

public class TrackMe {

    private final Map<String, String> values = new HashMap<>();

    public synchronized TrackMe set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return this;
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized Map<String, String> toMap() {
        return new HashMap<>(values);
    }
}
