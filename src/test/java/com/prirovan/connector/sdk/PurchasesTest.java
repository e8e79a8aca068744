/*
 * Drives PurchaseController against C1Backend and the PlayStore object served by the billing
 * client shadow. setUp offers sku.monthly, puts that product in the store, then registers a user
 * and opens a global session, so that purchases can be assigned to a logged-in user. The callbacks
 * from init() write into the two outcome slots, and each test waits with StandIns.await until the
 * slot it needs is filled. One test syncs a purchase the store already holds; the other delivers a
 * new payment through the recorded listener and then assigns it to a second user.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.StandIns.Result;
import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener2;
import com.prirovan.connector.sdk.controller.PurchaseController;
import com.prirovan.connector.sdk.controller.PurchaseResultHandler;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitializeInAppPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseDetailResponse;
import com.prirovan.connector.sdk.remoting.WebService;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.c1.C1Backend;
import standin.c1.PlayStore;

/** Job 4: purchases through the Play Store stand-in, registered and assigned at the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIns.ShadowBillingClientFactory.class, instrumentedPackages = "com.prirovan.connector.sdk.controller")
public class PurchasesTest {
    private C1Backend backend;
    private C1Connector connector;
    private PlayStore store;
    private Activity activity;
    /**
     * Slot 0 receives the initialization response or exception, and slot 1 receives a purchase
     * detail or an error code. Both start as null, which the await conditions rely on.
     */
    private final Object[] outcome = new Object[2];

    @Before
    public void setUp() throws Exception {
        backend = new C1Backend(null, null).start();
        backend.addOffer("store-1", "app-1", "sku.monthly");
        store = new PlayStore(StandIns.product("sku.monthly", 4990000, "Monthly"));
        // The shadow reads this static field when the connector creates its billing client, so it
        // is set before the connector is built.
        StandIns.ShadowBillingClientFactory.store = store;
        connector = StandIns.connector(StandIns.settings(backend));
        WebService web = connector.getWebService();
        // StandIns.call runs each request and waits for its result, so tracking id, registration
        // and login happen strictly in this order.
        StandIns.call(web::generateTrackingId);
        StandIns.call(r -> web.registerUser("anna", "pw", null, null, null, null, null, null, null, null, r));
        StandIns.call(r -> web.createGlobalSession("anna", "pw", null, null, null, null, true, r));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops this test's backend so the next test starts with a fresh one.
        backend.stop();
    }

    @Test
    public void syncRegistersAndAssignsTheStoresPurchaseAndAnUnpaidBuyFails() throws Exception {
        // The purchase is in the store before init, so the sync that runs during initialization
        // finds it.
        store.addPurchase(purchase("tok-1"));
        PurchaseController controller = init();
        StandIns.await(() -> outcome[0] != null);
        // If onFailure stored an exception instead, this cast throws ClassCastException and the
        // test fails.
        C1ConnectorInitializeInAppPurchasesResponse response = (C1ConnectorInitializeInAppPurchasesResponse) outcome[0];
        assertTrue(response.toString(), response.isSuccess());
        assertEquals(Collections.singletonList("sku.monthly"), response.getAcknowledged());
        assertEquals(Collections.singletonList("sku.monthly"), response.getAssigned());
        // Acknowledgement reaches the store's own purchase record, not just the response.
        assertTrue(store.getPurchases().get(0).isAcknowledged());
        assertEquals("sku.monthly", entitlements().getEntitlements()[0].getProduct_id());

        // Buying a product the user already owns ends in the error code for a failed billing
        // start.
        controller.makePurchase(activity, "sku.monthly");
        StandIns.await(() -> outcome[1] != null);
        assertEquals(PurchaseController.ERROR_CODE_BILLING_START_FAILED, outcome[1]);
    }

    @Test
    public void aPaidPurchaseIsRegisteredThenAssignedToAnotherUser() throws Exception {
        PurchaseController controller = init();
        StandIns.await(() -> outcome[0] != null);
        // the test's own call: the Play Store completes a payment
        Purchase paid = purchase("tok-2");
        store.addPurchase(paid);
        // Calls the listener the shadow recorded, as the billing library would after a payment;
        // response code 0 is the billing library's OK.
        StandIns.ShadowBillingClientFactory.lastListener.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(paid));
        StandIns.await(() -> outcome[1] != null);
        assertEquals("sku.monthly", ((C1ConnectorPurchaseDetailResponse) outcome[1]).getSku());

        // A second user logs in, and its id becomes the connector's current user id, which the
        // assignment targets.
        WebService web = connector.getWebService();
        StandIns.call(r -> web.registerUser("ben", "pw", null, null, null, null, null, null, null, null, r));
        StandIns.call(r -> web.createGlobalSession("ben", "pw", null, null, null, null, true, r));
        Result<C1ConnectorAssignPurchasesResponse> assigned = new Result<>();
        controller.assignPurchasesToUser(connector.getUserId(), assigned);
        // Exactly one purchase id is sent for the paid purchase.
        assertEquals(1, assigned.get().data.getPurchaseIds().length);
        assertEquals("sku.monthly", entitlements().getEntitlements()[0].getProduct_id());

        Result<C1ConnectorAssignPurchasesResponse> again = new Result<>();
        controller.assignPurchasesToUser(connector.getUserId(), again);
        // A second assignment finds nothing left to assign and sends an empty array.
        assertArrayEquals("already assigned: nothing sent", new String[0], again.get().data.getPurchaseIds());
    }

    /**
     * Wires both callback sets into outcome so the tests can wait on them;
     * onPurchaseServiceConnected is ignored.
     */
    private PurchaseController init() {
        return connector.initPurchases(activity, new InitInAppPurchasesListener2() {
            @Override public void onPurchasesInitialized(C1ConnectorInitializeInAppPurchasesResponse response) {
                outcome[0] = response;
            }
            @Override public void onPurchaseServiceConnected() {
            }
            @Override public void onFailure(Exception e) {
                outcome[0] = e;
            }
        }, new PurchaseResultHandler() {
            @Override public void onPurchaseSuccess(C1ConnectorPurchaseDetailResponse detail) {
                outcome[1] = detail;
            }
            // Only the code is kept; the message and the cancel flag are dropped.
            @Override public void onPurchaseFailure(int code, String message, boolean closeDueToCancel) {
                outcome[1] = code;
            }
        });
    }

    /**
     * Reads the entitlements of whichever user is current at the time of the call.
     */
    private C1ConnectorGetEntitlementsResponse entitlements() throws Exception {
        return (C1ConnectorGetEntitlementsResponse) StandIns.call(r -> connector.getWebService().getEntitlements(connector.getUserId(), r)).data;
    }

    /**
     * Builds a purchase of sku.monthly that is not yet acknowledged; the token also forms the
     * order id and the signature, so each token yields a distinct purchase.
     */
    private static Purchase purchase(String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"de.tortano.epaper.android.uni\",\"productId\":\"sku.monthly\","
                + "\"purchaseTime\":1765000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "sig-" + token);
    }
}
