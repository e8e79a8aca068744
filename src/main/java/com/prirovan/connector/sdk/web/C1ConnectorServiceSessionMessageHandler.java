/*
 * Receives a session message from web content through a JavaScript interface and turns it into a
 * service session on the connector. auth parses the JSON with Moshi and stores the service ticket
 * on the connector. It then starts session creation with the service id, and results go to the
 * callback given at construction.
 */
package com.prirovan.connector.sdk.web;

import android.webkit.JavascriptInterface;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.util.ModelPrinter;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public class C1ConnectorServiceSessionMessageHandler {

    public static String INTERFACE_NAME = "Android";

    private final C1Connector connector;
    private final WebServiceCallback<C1ConnectorSessionResponse> callback;

    public C1ConnectorServiceSessionMessageHandler(C1Connector connector, WebServiceCallback<C1ConnectorSessionResponse> callback) {
        this.connector = connector;
        this.callback = callback;
    }

    @JavascriptInterface
    public void auth(String payload) {
        // Any failure, such as malformed JSON or a payload without a session object, goes to
        // callback.onFailure and not back to the page. The ticket is set before the session
        // request is made.
        try {
            SessionPayload data = parsePayload(payload);
            connector.setServiceTicket(data.session.service_ticket);
            connector.createServiceSession(data.service_id, callback);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    private SessionPayload parsePayload(String payload) throws Exception {
        // the payload carries the service ticket, so its content is not logged
        C1Logger.verbose("[parsePayload]");
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<SessionPayload> jsonAdapter = moshi.adapter(SessionPayload.class);
        return jsonAdapter.fromJson(payload);
    }

    /**
     * The field names must match the JSON keys, because Moshi's reflective adapter reads keys by
     * field name, so renaming a field changes which key is parsed.
     */
    private static class SessionPayload {
        String service_id;
        SessionData session;

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }

    private static class SessionData {
        String service_ticket;

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }
}
