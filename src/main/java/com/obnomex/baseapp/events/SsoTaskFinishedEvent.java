/*
 * Immutable payload of a finished SSO task: its type, the access-check result, and the backend's
 * answer. The constructor wraps the raw JSON text of that answer in a Response.
 */
package com.obnomex.baseapp.events;

import com.obnomex.p4p.model.AccessCheck;

/** An SSO task ended (task type 1: the login check) with its result and the backend's answer. */
public class SsoTaskFinishedEvent {
    public static final String EVENT_NAME = "evSSOTaskFinished";

    private final int taskType;
    private final AccessCheck.Result result;
    private final Response response;

    public SsoTaskFinishedEvent(int taskType, AccessCheck.Result result, String json) {
        this.taskType = taskType;
        this.result = result;
        this.response = new Response(json);
    }

    public int getTaskType() {
        return taskType;
    }

    public AccessCheck.Result getResult() {
        return result;
    }

    public Response getResponse() {
        return response;
    }

    /** The backend's answer as JSON text (handed to the login page). */
    public static class Response {
        private final String json;

        /**
         * Package-private, so only this event builds a Response; the JSON is kept as text and
         * never parsed here.
         */
        Response(String json) {
            this.json = json;
        }

        public String getJsonString() {
            return json;
        }
    }
}
