// Stand-in for the Matomo Android SDK (org.matomo.sdk:tracker, not served): org.matomo.sdk.Matomo.
// The per-app entry point trackers are built against; the stand-in's trackers keep their hits in the app.
package org.matomo.sdk;

import android.content.Context;

public class Matomo {

    private static Matomo instance;
    private final Context context;

    private Matomo(Context context) {
        this.context = context;
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }
}
