/*
 * Runs the time provider against a local SntpServer. With a server that answers, synchronizeTime
 * reports success, the offset comes out as 3000 ms within 250 ms, and the provider records a
 * successful sync and counts as synchronized. With an address where no server listens any more,
 * the callback reports failure.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProviderImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.c1.SntpServer;

/** Job 8: the NTP offset from the SNTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrustedTimeTest {

    @Test
    public void synchronizeTimeGetsTheServersOffset() throws Exception {
        // The server is built with -3000 and the provider reports +3000, so the provider's offset
        // has the opposite sign; the 250 ms tolerance covers the round trip.
        SntpServer server = new SntpServer(-3000).start();
        try {
            C1ConnectorTimeProviderImpl time = new C1ConnectorTimeProviderImpl(RuntimeEnvironment.getApplication(),
                    new String[]{server.getAddress()});
            // A one-element array, because a lambda may only capture locals that never change;
            // null means that no answer has arrived yet.
            Boolean[] result = new Boolean[1];
            time.synchronizeTime((success, synced) -> result[0] = success);
            StandIns.await(() -> result[0] != null);
            assertTrue(result[0]);
            assertEquals(3000, time.getTimeOffset(), 250);
            assertNotNull(time.getLastSuccessfulTimeSync());
            assertTrue(time.isSynchronized());
        } finally {
            server.stop();
        }
    }

    @Test
    public void noAnsweringServerFailsTheSync() throws Exception {
        // The address is taken and the server stopped at once, so nothing answers there.
        SntpServer gone = new SntpServer(0);
        String address = gone.getAddress();
        gone.stop();
        C1ConnectorTimeProviderImpl time = new C1ConnectorTimeProviderImpl(RuntimeEnvironment.getApplication(), new String[]{address});
        Boolean[] result = new Boolean[1];
        time.synchronizeTime((success, synced) -> result[0] = success);
        StandIns.await(() -> result[0] != null);
        assertFalse(result[0]);
    }
}
