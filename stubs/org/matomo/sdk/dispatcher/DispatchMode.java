/*
 * Stand-in for the Matomo Android SDK's DispatchMode: when the tracker may send its events.
 */
package org.matomo.sdk.dispatcher;

public enum DispatchMode {
    ALWAYS
}
