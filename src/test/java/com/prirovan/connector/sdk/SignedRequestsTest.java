/*
 * Starts a local C1Backend that knows one client key with secret-1, then builds connectors that
 * sign their requests with that key and a chosen secret, and checks what the server makes of them.
 * With the matching secret, the connector gets a tracking id, stores a user property on it and
 * reads the property back. With another secret, the very first call fails with status 401.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.remoting.WebServiceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.c1.C1Backend;

/** Job 7: requests signed by NetworkSecurity reach the server and verify; others do not. */
@RunWith(RobolectricTestRunner.class)
public class SignedRequestsTest {
    private C1Backend backend;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server that holds the key-1/secret-1 pair; connector() always
        // sends key-1, so only the secret differs between the tests.
        backend = new C1Backend("key-1", "secret-1").start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void signedRequestsWithAndWithoutBody() throws Exception {
        C1Connector connector = connector("secret-1");
        // The tracking id is read from the connector only after this call has answered, so this
        // call must come first.
        StandIns.call(connector.getWebService()::generateTrackingId);
        String trackingId = connector.getTrackingId();
        // The value holds a non-ASCII character, so reading back the same string shows that the
        // signed body arrived intact.
        StandIns.Result<Object> added = StandIns.call(r -> connector.getWebService().addUserPropertyToTrackingId(trackingId, null,
                new UserPropertyParameterInfo("edition", "Nord ä"), r));
        assertNull(added.failure);
        assertEquals("Nord ä", ((com.prirovan.connector.sdk.datamodel.responses.C1UserPropertyResponse) StandIns.call(r ->
                connector.getWebService().getUserPropertyForTrackingId(trackingId, null, "edition", r)).data).getValue());
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        C1Connector connector = connector("secret-2");
        // The server was started with secret-1, so the signature made with secret-2 does not
        // verify and the call ends in onFailure.
        WebServiceException refused = (WebServiceException) StandIns.call(connector.getWebService()::generateTrackingId).failure;
        assertEquals(401, refused.status);
    }

    private C1Connector connector(String secret) throws Exception {
        return StandIns.connector(StandIns.settings(backend, "clientKey", "key-1", "clientSecret", secret,
                "networkSecurityHeaderEnabled", true, "ntpServers", new org.json.JSONArray()));
    }
}
