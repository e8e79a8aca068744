/*
 * Tags each offer refresh result with the cause that started it.
 */
package com.prirovan.connector.sdk.model.product;

/**
 * What refreshes the in-app offers: the app's start (setting the refresh listener), or the app.
 */
public enum C1ConnectorProductSyncTrigger {
    START,
    MANUAL
}
