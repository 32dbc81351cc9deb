/*
 * Stand-in for the Matomo Android SDK's TrackerBuilder. The server address, site id and base URL
 * are taken and left unused, since the stand-in Tracker sends nothing; the tracker name heads each
 * line that it logs.
 */
package org.matomo.sdk;

public class TrackerBuilder {
    private String trackerName;

    public static TrackerBuilder createDefault(String apiUrl, int siteId) {
        return new TrackerBuilder();
    }

    public TrackerBuilder setApplicationBaseUrl(String applicationBaseUrl) {
        return this;
    }

    public TrackerBuilder setTrackerName(String trackerName) {
        this.trackerName = trackerName;
        return this;
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(trackerName);
    }
}
