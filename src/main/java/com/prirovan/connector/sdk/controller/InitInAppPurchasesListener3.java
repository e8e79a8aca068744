/*
 * Adds a disconnect callback on top of the connection and initialization calls.
 */
package com.prirovan.connector.sdk.controller;

/**
 * Also told when the billing service disconnects (instead of onFailure).
 */
public interface InitInAppPurchasesListener3 extends InitInAppPurchasesListener2 {
    void onPurchaseServiceDisconnected();
}
