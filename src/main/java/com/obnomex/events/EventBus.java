/*
 * Keeps listeners per event name in one static map, guarded by locking on that map. post routes
 * delivery to the main thread. deliver works on a copy of the list, so listeners may subscribe or
 * unsubscribe while it runs, and afterwards it drops those that returned false.
 */
package com.obnomex.events;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named-event bus. Events are delivered on the main thread: at once when posted from it, else
 * through its looper. A listener stays subscribed while its onEvent returns true.
 */
public final class EventBus {

    private static final Map<String, List<EventListener>> listeners = new HashMap<>();
    private static Handler mainHandler;

    private EventBus() {
    }

    /**
     * A listener is added once per name; subscribing it again to the same name is ignored.
     */
    public static void subscribe(String event, EventListener listener) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(event);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(event, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    /** Takes the listener off every event. */
    public static void unsubscribe(EventListener listener) {
        synchronized (listeners) {
            for (List<EventListener> list : listeners.values()) {
                list.remove(listener);
            }
        }
    }

    /** Same as subscribe. */
    public static void register(String event, EventListener listener) {
        subscribe(event, listener);
    }

    public static void post(final String event, final Object payload) {
        // On the main thread, delivery happens before post returns, so listeners run inside the
        // caller's code.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, payload);
            return;
        }
        // The handler is created lazily, under the map's lock, so concurrent first posts share a
        // single handler.
        synchronized (listeners) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(event, payload);
            }
        });
    }

    private static void deliver(String event, Object payload) {
        List<EventListener> copy;
        synchronized (listeners) {
            List<EventListener> list = listeners.get(event);
            if (list == null || list.isEmpty()) {
                return;
            }
            // Copying under the lock lets listeners change subscriptions during delivery; a
            // listener removed meanwhile still receives this event.
            copy = new ArrayList<>(list);
        }
        for (EventListener listener : copy) {
            boolean keep;
            try {
                keep = listener.onEvent(event, payload);
            } catch (Throwable t) {
                Log.e("EventBus", "listener of " + event + " failed", t);
                keep = true;
            }
            if (!keep) {
                // Removal touches only this event's list; the listener stays subscribed to other
                // names.
                synchronized (listeners) {
                    List<EventListener> list = listeners.get(event);
                    if (list != null) {
                        list.remove(listener);
                    }
                }
            }
        }
    }
}
