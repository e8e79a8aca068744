/*
 * Checks the tracking calls against a C1Backend started without key or secret. One test takes a
 * tracking id and flushes a page view from a device the server does not know yet: the first answer
 * reports "unknown_device", and later flushes report "active" once the device update has gone
 * through. The other test checks how TrackEntity maps event values to parameter names and that a
 * missing mandatory key raises a PreferencesException naming that key.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.remoting.WebService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.c1.C1Backend;

/** Job 6: tracking id, device, events. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private C1Backend backend;
    private C1Connector connector;

    @Before
    public void setUp() throws Exception {
        // Null key and secret, unlike SignedRequestsTest, where the server is started with a
        // key-1/secret-1 pair.
        backend = new C1Backend(null, null).start();
        // StandIns.connector drops the WebService of the previous test, so each test talks to its
        // own backend.
        connector = StandIns.connector(StandIns.settings(backend));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void eventsOfAnUnknownDeviceRegisterIt() throws Exception {
        WebService web = connector.getWebService();
        StandIns.call(web::generateTrackingId);
        String trackingId = connector.getTrackingId();
        // A single page view event without a session id.
        JSONArray events = new JSONArray().put(StandIns.params(StandIns.pageView("article-1", null)));

        assertEquals("unknown_device", flush(web, events).getStream_status());
        // the device update runs after the answer: the stream becomes active
        StandIns.await(() -> "active".equals(flush(web, events).getStream_status()));
        // The device's registration leaves the tracking id unchanged.
        assertEquals(trackingId, connector.getTrackingId());
    }

    @Test
    public void eventParameters() throws Exception {
        JSONObject params = StandIns.params(StandIns.pageView("article-1", null));
        // URL comes out as "_u", ACTION as "pageview", 53.5511 as the integer 535511, and appid is
        // taken from the getParams argument; referrer was never set, so it is absent.
        assertEquals("https://epaper.example/article-1", params.getString("_u"));
        assertEquals("pageview", params.getString("action"));
        assertEquals(535511, params.getInt("latitude"));
        assertEquals("app-1", params.getString("appid"));
        assertFalse(params.has("referrer"));
        try {
            // Only URL and ACTION are set, so getParams rejects the event, and the exception's key
            // is "origin".
            new TrackEntity<TrackEntity.Event>().addParam(TrackEntity.Event.URL, "u").addParam(TrackEntity.Event.ACTION, "a")
                    .getParams(TrackEntity.Event.class);
            fail();
        } catch (PreferencesException e) {
            assertEquals("origin", e.getKey());
        }
    }

    /**
     * Turns checked exceptions into AssertionError so the helper can run inside the
     * BooleanSupplier that await takes.
     */
    private static C1ConnectorFlushEventsResponse flush(WebService web, JSONArray events) {
        try {
            return (C1ConnectorFlushEventsResponse) StandIns.call(r -> web.trackEvents("service-1", null, events, r)).data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
