/*
 * Stand-in for the Matomo Android SDK, which is not served here: one instance per process that the
 * app's tracker is built on. Nothing is sent anywhere; see Tracker.
 */
package org.matomo.sdk;

import android.content.Context;

public class Matomo {
    private static Matomo instance;

    private Matomo() {
    }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo();
        }
        return instance;
    }
}
