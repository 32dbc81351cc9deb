/*
 * Stand-in for the Matomo Android SDK's TrackHelper: builds an event or an exception report and
 * hands it to a Tracker as one line of text.
 */
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

public class TrackHelper {
    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public ExceptionBuilder exception(Throwable throwable) {
        return new ExceptionBuilder(throwable);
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

        public void with(Tracker tracker) {
            // The event reaches the tracker as text, unlike Matomo, where the builder hands the
            // tracker a TrackMe that holds the event's query parameters.
            tracker.track("event " + category + "/" + action + (name == null ? "" : " name=" + name) + (value == null ? "" : " value=" + value));
        }
    }

    public static class ExceptionBuilder {
        private final Throwable throwable;
        private boolean fatal;

        ExceptionBuilder(Throwable throwable) {
            this.throwable = throwable;
        }

        public ExceptionBuilder fatal(boolean fatal) {
            this.fatal = fatal;
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track("exception " + throwable + (fatal ? " fatal" : ""));
        }
    }
}
