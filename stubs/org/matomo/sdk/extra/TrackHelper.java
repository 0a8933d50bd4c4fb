// Stand-in for the Matomo Android SDK (not served): org.matomo.sdk.extra.TrackHelper, event part only.
// The event parameters carry the Matomo HTTP API names (e_c, e_a, e_n, e_v).
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;

public class TrackHelper {

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public static class EventBuilder {
        private final String category;
        private final String action;
        private String name;
        private Float value;

        EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public EventBuilder name(String name) {
            this.name = name;
            return this;
        }

        public EventBuilder value(Float value) {
            this.value = value;
            return this;
        }

        /**
         * The SDK's builder also takes a path and sends the hit itself via with(tracker); here
         * build() only returns the TrackMe for the caller to track.
         */
        public TrackMe build() {
            TrackMe trackMe = new TrackMe()
                    .set("e_c", category)
                    .set("e_a", action)
                    .set("e_n", name);
            if (value != null) {
                trackMe.set("e_v", Float.toString(value));
            }
            return trackMe;
        }
    }
}
