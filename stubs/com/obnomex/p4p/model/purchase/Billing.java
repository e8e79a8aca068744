package com.obnomex.p4p.model.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app store's purchases per account. Stand-in for the store's billing service, which this
 * machine cannot have: it answers "nothing bought" until the store reports a purchase through
 * onPurchased (here only a test does that).
 */
public class Billing {

    private final Map<String, List<Purchase>> purchases = new HashMap<>();

    public synchronized List<Purchase> getPurchases(String accountId) {
        List<Purchase> list = purchases.get(accountId);
        return list == null ? new ArrayList<Purchase>() : new ArrayList<>(list);
    }

    public synchronized void onPurchased(String accountId, Purchase purchase) {
        List<Purchase> list = purchases.get(accountId);
        if (list == null) {
            list = new ArrayList<>();
            purchases.put(accountId, list);
        }
        list.add(purchase);
    }
}
