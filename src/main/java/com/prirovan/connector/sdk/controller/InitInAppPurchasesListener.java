/*
 * Callback pair: connected to the billing service, or the exception why not.
 */
package com.prirovan.connector.sdk.controller;

/**
 * Told when the billing service is connected, or that it cannot be.
 */
public interface InitInAppPurchasesListener {
    void onPurchaseServiceConnected();

    void onFailure(Exception e);
}
