/*
 * Tests session and account handling in WebService and C1Connector against C1Backend, checking
 * what the connector stored in its UserModel. The main flow registers a user, opens a global
 * session, gets a service ticket, turns it into a service session, deactivates the account and
 * ends the session. Other tests capture a register request with a local HttpServer, check the
 * failures for a wrong password and for a missing session, tolerate ending an unknown session, and
 * run a connector in JWT mode.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prirovan.connector.sdk.StandIns.Result;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceException;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.c1.C1Backend;

/** Job 1: sessions, tickets and the user's account. */
@RunWith(RobolectricTestRunner.class)
public class SessionAndAccountTest {
    private C1Backend backend;
    private C1Connector connector;
    private WebService web;
    private UserModel user;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new backend, stopped in tearDown.
        backend = new C1Backend(null, null).start();
        connector = StandIns.connector(StandIns.settings(backend));
        web = connector.getWebService();
        // The connector stores session ids, ticket and user id here, which is what the assertions
        // read.
        user = connector.getModelContext().getUserModel();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void loginTicketsServiceSessionAndEnd() throws Exception {
        StandIns.call(r -> web.registerUser("anna", "pw", "anna@example.org", "Anna", "Berg", null, null, null, null, null, r));
        // The id of the returned session must be the one the connector stored.
        String globalSession = session(StandIns.call(r -> web.createGlobalSession("anna", "pw", null, null, null, null, true, r))).getId();
        assertEquals(globalSession, user.getSessionId());

        // A service ticket needs the global session created above.
        StandIns.call(r -> connector.createServiceTicket("service-1", r));
        assertNotNull(user.getServiceTicket());
        C1ConnectorSessionResponse.Session serviceSession = session(StandIns.call(r -> connector.createServiceSession("service-1", r)));
        assertEquals(user.getUserId(), serviceSession.getUser().getId());
        assertEquals(serviceSession.getId(), user.getSessionServiceId());
        assertNull("the ticket is used up", user.getServiceTicket());
        assertEquals(ApiResponseStatus.OK, StandIns.call(r -> web.validateServiceSession(serviceSession.getId(), "service-1", r)).status);

        // The deactivated account then reports the state "inactive".
        StandIns.call(r -> web.updateUserAccountState(globalSession, ManagerEntity.UserState.DEACTIVATE, null, r));
        assertEquals("inactive", ((C1ConnectorGetUserStateResponse) StandIns.call(r -> web.getUserAccountState(globalSession, r)).data).getState());

        // Ending the session clears the stored id, and the backend answers 404 for the old id
        // afterwards.
        assertEquals(ApiResponseStatus.OK, StandIns.call(connector::terminateGlobalSession).status);
        assertNull(user.getSessionId());
        assertEquals(404, ((WebServiceException) StandIns.call(r -> web.validateGlobalSession(globalSession, r)).failure).status);
    }

    @Test
    public void registerUserSendsTheSubscribedChoice() throws Exception {
        String[] sent = new String[1];
        // Port 0 makes the server take a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler records the body and replies 500 with no body; the call fails, but only the
        // sent body matters here.
        server.createContext("/api/user/register", exchange -> {
            sent[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            // With the base URL ending in /api/, the register request reaches the
            // /api/user/register context.
            WebService recorded = StandIns.connector(StandIns.settings(backend, "apiBaseUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api/")).getWebService();
            StandIns.call(r -> recorded.registerUser("dora", "pw", null, null, null, null, null, null, null, true, r));
            // The last argument before the callback was true, and it arrives as the boolean
            // subscribed.
            assertTrue(sent[0], new JSONObject(sent[0]).optBoolean("subscribed"));
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void wrongPasswordAndMissingSessionFail() throws Exception {
        StandIns.call(r -> web.registerUser("ben", "pw", null, null, null, null, null, null, null, null, r));
        // A wrong password yields a 401 failure and stores no session id.
        Result<Object> login = StandIns.call(r -> web.createGlobalSession("ben", "wrong", null, null, null, null, false, r));
        assertEquals(401, ((WebServiceException) login.failure).status);
        assertNull(user.getSessionId());
        try {
            // Without a session the call throws PreferencesException at once, naming the missing
            // key, instead of reporting through the callback.
            connector.createServiceTicket("service-1", new Result<>());
            fail();
        } catch (PreferencesException e) {
            assertEquals("session_id", e.getKey());
        }
    }

    @Test
    public void endingAnUnknownSessionIsToleratedAndKeepsTheUser() throws Exception {
        user.setUserId("U-1");
        // Ending an unknown session counts as TOLERATED and leaves the stored user id alone.
        assertEquals(ApiResponseStatus.TOLERATED, StandIns.call(r -> web.terminateGlobalSession("GS-gone", r)).status);
        assertEquals("U-1", user.getUserId());
    }

    @Test
    public void jwtModeSendsTheTokenOnJwtPathsInsteadOfTheSession() throws Exception {
        StandIns.call(r -> web.registerUser("carl", "pw", "carl@example.org", null, null, null, null, null, null, null, r));
        String userId = user.getUserId();
        // A second connector on the same backend in JWT mode starts with no session id.
        C1Connector jwtConnector = StandIns.connector(StandIns.settings(backend, "sessionMode", "JWT"));
        UserModel jwtUser = jwtConnector.getModelContext().getUserModel();
        assertNull(jwtUser.getSessionId());
        // The token's middle part is the JSON {"sub": userId}, base64url-encoded without line
        // breaks; the token ends in a dot with nothing after it.
        jwtUser.setJwt("eyJhbGciOiJub25lIn0." + android.util.Base64.encodeToString(("{\"sub\":\"" + userId + "\"}").getBytes(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP) + ".");
        com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse info =
                (com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse)
                        StandIns.call(r -> jwtConnector.getWebService().getUserInfo(null, userId, r)).data;
        assertEquals("carl@example.org", info.getEmail());
    }

    /**
     * Casts the result data, so a failed call surfaces as an exception here.
     */
    static C1ConnectorSessionResponse.Session session(Result<Object> result) {
        return ((C1ConnectorSessionResponse) result.data).getSession();
    }
}
