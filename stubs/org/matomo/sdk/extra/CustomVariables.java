// Stand-in for the Matomo Android SDK (not served): org.matomo.sdk.extra.CustomVariables.
// Visit-scope custom variables, injected into a hit as the "_cvar" JSON the Matomo HTTP API takes.
package org.matomo.sdk.extra;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.TrackMe;

public class CustomVariables {

    private final JSONObject variables = new JSONObject();

    public CustomVariables put(int index, String name, String value) {
        try {
            // No checks are made here, whereas the SDK skips an index below 1 or a null name or
            // value and cuts names and values to 200 characters.
            variables.put(Integer.toString(index), new JSONArray().put(name).put(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public TrackMe injectVariables(TrackMe trackMe) {
        trackMe.set("_cvar", variables.length() > 0 ? variables.toString() : null);
        return trackMe;
    }
}
