/*
 * Dispatches events to handlers registered per event class, each handler running on the executor
 * it was registered with. Until drainPendingEvents is called, publish only queues events. Draining
 * swaps the queue out for null under the lock and republishes each queued event, and from then on
 * publish delivers at once. The subscribers map is guarded by this object's monitor, while each
 * per-type handler map is concurrent so delivery can iterate it outside the lock.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Publisher, Subscriber {
    private final Executor defaultExecutor;
    /**
     * Keyed by exact event class; a handler map is removed when its last handler unsubscribes, so
     * a present key always has at least one handler.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribers = new HashMap<>();
    /**
     * Non-null only before the first drain; null marks the bus as delivering directly.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    EventBus(Executor defaultExecutor) {
        this.defaultExecutor = defaultExecutor;
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Events are queued until the pending queue has been drained.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // Runs outside the lock over the live concurrent entry set, so handlers added or removed
        // meanwhile may or may not receive this event.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.subscribers.get(event.getType());
        return handlers == null ? Collections.emptySet() : handlers.entrySet();
    }

    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!this.subscribers.containsKey(type)) {
            this.subscribers.put(type, new ConcurrentHashMap<>());
        }
        ((ConcurrentHashMap) this.subscribers.get(type)).put(handler, executor);
    }

    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.defaultExecutor, handler);
    }

    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(eventHandler);
        if (this.subscribers.containsKey(type)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> map = this.subscribers.get(type);
            map.remove(eventHandler);
            if (map.isEmpty()) {
                this.subscribers.remove(type);
            }
        }
    }

    final void drainPendingEvents() {
        Queue<Event<?>> eventsToDrain = null;
        synchronized (this) {
            if (this.pendingEvents != null) {
                // Taking the queue and nulling the field in one locked step means the republish
                // below, and any later publish, goes straight to handlers instead of being queued
                // again.
                eventsToDrain = this.pendingEvents;
                this.pendingEvents = null;
            }
        }
        if (eventsToDrain != null) {
            for (Event<?> event : eventsToDrain) {
                publish(event);
            }
        }
    }
}
