/*
 * Contract for starting a sync and observing its status. Listeners receive each new Status, and
 * SynchronizationException is an unchecked exception type with no extra members.
 */
package com.fenralin.limecart.android.service;

public
interface SyncService
{

    void sync();

    Status getStatus();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    public static
    enum Status
    {
        NO_NETWORK,
        IN_PROGRESS,
        SUCCESS,
        FAIL
    }

    static
    interface Listener
    {
        void onStatusChange(Status status);
    }

    static
    class SynchronizationException extends RuntimeException
    {
    }
}
