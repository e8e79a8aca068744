/*
 * Checks two EventBus rules. A subscribe listener that returns false is removed after one
 * delivery, while a register listener stays. A post from another thread is queued to the main
 * looper, so after the join only two entries exist, and the third arrives on the main thread once
 * the looper idles.
 */
package com.obnomex.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void listenerThatDeclinesIsDroppedAndOtherThreadsPostToTheMainThread() throws Exception {
        List<String> got = new ArrayList<>();
        EventBus.subscribe("evTest", (name, payload) -> got.add("once:" + payload) && false);
        EventBus.register("evTest", (name, payload) -> got.add((Looper.myLooper() == Looper.getMainLooper()) + ":" + payload));

        EventBus.post("evTest", 1);
        Thread poster = new Thread(() -> EventBus.post("evTest", 2));
        poster.start();
        poster.join();
        assertEquals("not delivered off the main thread", 2, got.size());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("once:1", "true:1", "true:2"), got);
    }
}
