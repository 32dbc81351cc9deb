/*
 * Checks EventBus built with Runnable::run as its default executor: events published before
 * drainPendingEvents are held, and draining delivers each one on its handler's executor, inline
 * when no executor was given. The later::add executor stores each delivery for the test to run by
 * hand. Unsubscribed handlers and handlers for other types receive nothing, and publishing null
 * throws.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventBusTest {
    @Test
    public void queuesUntilDrainedThenDeliversOnEachHandlersExecutorUntilUnsubscribed() {
        List<String> delivered = new ArrayList<>();
        List<Runnable> later = new ArrayList<>();
        EventBus bus = new EventBus(Runnable::run);
        EventHandler<String> direct = event -> delivered.add("direct " + event.getPayload());
        bus.subscribe(String.class, direct);
        bus.subscribe(String.class, later::add, event -> delivered.add("later " + event.getPayload()));
        bus.subscribe(Integer.class, event -> delivered.add("number"));

        bus.publish(new Event<>(String.class, "1"));
        assertEquals(List.of(), delivered);
        bus.drainPendingEvents();
        assertEquals(List.of("direct 1"), delivered);
        later.remove(0).run();
        assertEquals(List.of("direct 1", "later 1"), delivered);

        bus.unsubscribe(String.class, direct);
        // Once drained, the bus passes new events straight on, so "2" reaches only the later
        // handler without another drain.
        bus.publish(new Event<>(String.class, "2"));
        later.remove(0).run();
        assertEquals(List.of("direct 1", "later 1", "later 2"), delivered);
        assertThrows(NullPointerException.class, () -> bus.publish(null));
    }
}
