package com.fenralin.limecart.android.service.dummy;

import com.fenralin.limecart.android.service.SyncService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cycles through all statuses, one step per sync() call.
 */
public
class DummySyncService implements SyncService
{

    public static final SyncService INSTANCE = new DummySyncService();

    private final List<Listener> listenerList;

    /**
     * Index into Status.values(), starting at 0, which is NO_NETWORK.
     */
    private int statusIndex;

    private
    DummySyncService()
    {
        // Copy-on-write lets a listener remove itself inside onStatusChange without breaking the
        // loop in sync.
        listenerList = new CopyOnWriteArrayList<>();
        statusIndex = 0;
    }

    @Override
    public Status getStatus()
    {
        return Status.values()[statusIndex];
    }

    @Override
    public void sync() {
        // Wraps after the last value: from FAIL at 3, (3 + 1) % 4 gives 0, which is NO_NETWORK
        // again.
        statusIndex = (statusIndex + 1) % Status.values().length;
        for (Listener l: listenerList) {
            l.onStatusChange(getStatus());
        }
    }

    @Override
    public void addListener(Listener l)
    {
        listenerList.add(l);
        // A new listener receives the current status at once, so it need not call getStatus first.
        l.onStatusChange(getStatus());
    }

    @Override
    public void removeListener(Listener l)
    {
        listenerList.remove(l);
    }

}
