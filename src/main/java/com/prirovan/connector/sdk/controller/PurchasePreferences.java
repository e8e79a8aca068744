package com.prirovan.connector.sdk.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PurchasePreferences ensures that all communication with the shared preferences is
 * run synchronously. Throughout this class all reads and writes should be done via
 * the store and load methods and if necessary encoded/decoded using the appropriate
 * adapter.
 */
class PurchasePreferences {

    /**
     * Every write uses commit() rather than apply(), so each change is on disk before the method
     * returns. The synchronous access promised in the class comment depends on this, hence the
     * lint suppressions.
     */
    private final SharedPreferences sharedPref;

    PurchasePreferences(Context context) {
        this.sharedPref = context.getSharedPreferences(PurchaseController.PURCHASE_PREFERENCES, Context.MODE_PRIVATE);
    }


    @SuppressLint("ApplySharedPref")
    void clearStoredUserId() {
        SharedPreferences.Editor preferenceEditor = sharedPref.edit();
        preferenceEditor.remove(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID);
        preferenceEditor.commit();
    }


    /**
     * Deletes any preceding assignments with the given productId
     */
    void deletePrecedingAssignments(String productId) {
        // This is a read, filter, write over ASSIGNED_PURCHASES that drops every identity with
        // this product id. An empty or undecodable stored value becomes an empty set and is
        // written back.
        Set<PurchaseIdentity> assignedItems = loadPurchaseIdentitySet(PurchaseController.ASSIGNED_PURCHASES);
        Set<PurchaseIdentity> keptItems = new HashSet<>();
        for (PurchaseIdentity item : assignedItems) {
            // Every stored identity needs a non-null product id, or this comparison throws.
            if (!item.getProductId().equals(productId)) {
                keptItems.add(item);
            }
        }
        savePurchaseIdentitySet(PurchaseController.ASSIGNED_PURCHASES, keptItems);
    }

    /**
     * Checks which purchases which have been assigned to the user, clears the list if the id has changed since the last check.
     *
     * @param currentUserId The current user id to which the purchases should be assigned.
     * @return A list of purchases which has already been assigned to this user.
     */
    Set<PurchaseIdentity> getAssignedPurchaseIds(String currentUserId) {
        Set<PurchaseIdentity> assignedPurchaseIdentities;
        // A changed user wipes the assigned set and then stores the new id, so the set always
        // belongs to the id stored beside it. For example, assigning for A, then B, leaves an
        // empty set owned by B. Switching back to A starts empty again and does not restore A's
        // set.
        if (sharedPref.getString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, "").equals(currentUserId)) {
            assignedPurchaseIdentities = loadPurchaseIdentitySet(PurchaseController.ASSIGNED_PURCHASES);
        } else {
            assignedPurchaseIdentities = new HashSet<>();
            savePurchaseIdentitySet(PurchaseController.ASSIGNED_PURCHASES, assignedPurchaseIdentities);
            store(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, currentUserId);
        }

        return assignedPurchaseIdentities;
    }

    /**
     * This follows the same reset rule as getAssignedPurchaseIds, keyed on the tracking id and
     * REGISTERED_PURCHASES.
     */
    Set<PurchaseIdentity> getRegisteredPurchaseIds(String trackingId) {
        Set<PurchaseIdentity> registeredPurchaseIdentities;
        if (sharedPref.getString(PurchaseController.PURCHASE_REGISTRATION_TRACKING_ID, "").equals(trackingId)) {
            registeredPurchaseIdentities = loadPurchaseIdentitySet(PurchaseController.REGISTERED_PURCHASES);
        } else {
            registeredPurchaseIdentities = new HashSet<>();
            savePurchaseIdentitySet(PurchaseController.REGISTERED_PURCHASES, registeredPurchaseIdentities);
            store(PurchaseController.PURCHASE_REGISTRATION_TRACKING_ID, trackingId);
        }

        return registeredPurchaseIdentities;
    }

    /**
     * If the user has stored a user id for purchases, get it.
     *
     * @return The stored userId. Empty if no userId is stored.
     */
    String getStoredUserId() {
        return sharedPref.getString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, "");
    }

    /**
     * A missing, empty or undecodable value yields a fresh empty HashSet.
     */
    Set<PurchaseIdentity> loadPurchaseIdentitySet(String preferenceKey) {
        return loadJsonPreference(preferenceKey, getPurchaseIdentitySetJsonAdapter(), new HashSet<>());
    }

    void savePurchaseIdentitySet(String preferenceKey, Set<PurchaseIdentity> purchaseIdentities) {
        store(preferenceKey, getPurchaseIdentitySetJsonAdapter().toJson(purchaseIdentities));
    }

    /**
     * A new adapter is built on every call. After decoding, contains() checks depend on
     * PurchaseIdentity equality.
     */
    private JsonAdapter<Set<PurchaseIdentity>> getPurchaseIdentitySetJsonAdapter() {
        Moshi moshi = new Moshi.Builder().build();
        Type setType = Types.newParameterizedType(Set.class, PurchaseIdentity.class);
        return moshi.adapter(setType);
    }

    /**
     * Compares registered purchases to version on file to get a list of unvalidated purchases
     *
     * @param currentPurchases  The current purchases identified by the Play Store
     * @param registeredPurchases Currently registered purchases identities
     * @return List of unknown purchases
     */
    private List<Purchase> getUnknownPurchases(Map<String, Purchase> currentPurchases, Set<PurchaseIdentity> registeredPurchases) {
        // A purchase is added once for each of its product ids that is not registered. A purchase
        // with two unregistered ids therefore appears twice.
        List<Purchase> unknownPurchases = new ArrayList<>();
        for (Purchase purchase : currentPurchases.values()) {
            for (String productId : purchase.getSkus()) {
                PurchaseIdentity purchaseIdentity = new PurchaseIdentity(productId, purchase);
                if (!registeredPurchases.contains(purchaseIdentity)) {
                    unknownPurchases.add(purchase);
                }
            }
        }
        return unknownPurchases;
    }

    /**
     * Load a JSON encoded preference of any type from the shared preferences. Returns the given default value if no such value is found or it can't be decoded.
     */
    private <T> T loadJsonPreference(String preferenceKey, JsonAdapter<T> jsonAdapter, T defaultValue) {
        // Decode errors are swallowed, so a corrupt value reads as the default until something
        // overwrites it.
        String encodedObject = sharedPref.getString(preferenceKey, "");
        if (TextUtils.isEmpty(encodedObject)) {
            return defaultValue;
        }

        try {
            return jsonAdapter.fromJson(encodedObject);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Stores the given values in the shared preferences
     */
    @SuppressLint("ApplySharedPref")
    private void store(String key, String value) {
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.commit();
    }
}
