/*
 * Models a session as three nested levels, from response to Session to User, and other responses
 * reuse these nested types for their user and session values. No class here assigns its fields, so
 * each level stays null until filled reflectively, and every level prints itself through
 * ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * A global or service session; JSON {"session":{"id":..,"user":{"id":..}}}.
 */
public class C1ConnectorSessionResponse {
    private Session session;

    public Session getSession() {
        return session;
    }

    public static class User {
        private String id;

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }
    public static class Session {
        private String id;
        private User user;

        public String getId() {
            return id;
        }

        public User getUser() {
            return user;
        }

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
