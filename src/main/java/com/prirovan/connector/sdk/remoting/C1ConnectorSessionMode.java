/*
 * Holds no ids or token itself; UserModel keeps those.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * How calls identify the user: by the session ids of the user model, or by its JSON web token.
 */
public enum C1ConnectorSessionMode {
    SESSION,
    JWT
}
