/*
 * Stand-in for the Matomo Android SDK's Tracker. No Matomo server can be reached here, so it
 * dispatches nothing and its dispatch settings change nothing: each event that it is handed is
 * written to the log under the tag "Matomo", with the tracker name and the user id.
 */
package org.matomo.sdk;

import android.util.Log;

import org.matomo.sdk.dispatcher.DispatchMode;

public class Tracker {
    private final String name;
    private String userId;

    Tracker(String name) {
        this.name = name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDispatchGzipped(boolean dispatchGzipped) {
    }

    public void setDispatchMode(DispatchMode dispatchMode) {
    }

    public void setDispatchInterval(long dispatchInterval) {
    }

    public void track(String event) {
        Log.i("Matomo", name + ": " + event + " [user " + userId + "]");
    }
}
