/*
 * Callback for EventBus; its result decides whether it stays subscribed.
 */
package com.obnomex.events;

/**
 * Receives named events from the EventBus. Returning false drops the listener from that event.
 */
public interface EventListener {
    boolean onEvent(String name, Object payload);
}
