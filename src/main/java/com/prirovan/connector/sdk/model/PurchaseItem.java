package com.prirovan.connector.sdk.model;

/**
 * A product offered for purchase by the older purchase API (which no longer lists any).
 */
public class PurchaseItem {
}
