/*
 * Checks that the offer provider joins the backend's offers with the store's product details and
 * keeps the result for later. C1Backend holds three offers across two stores, the billing client
 * shadow serves a PlayStore with two products, and refresh() turns the listener-based refresh into
 * a direct return value. After the backend stops, a new connector built on the same settings must
 * serve the offers it stored earlier.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirovan.connector.sdk.StandIns.Result;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOffer;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOfferProvider;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.model.product.C1ConnectorRefreshedInAppOffers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.c1.C1Backend;
import standin.c1.PlayStore;

/** Job 5: the backend's offers with the store's prices, kept for when the backend fails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIns.ShadowBillingClientFactory.class, instrumentedPackages = "com.prirovan.connector.sdk.controller")
public class InAppOffersTest {

    @Test
    public void refreshPricesChangeFlagAndStoredListWhenTheBackendFails() throws Exception {
        C1Backend backend = new C1Backend(null, null).start();
        backend.addOffer("store-1", "app-1", "sku.monthly");
        backend.addOffer("store-1", "app-1", "sku.gone");
        backend.addOffer("store-2", "app-1", "sku.other");
        StandIns.ShadowBillingClientFactory.store = new PlayStore(StandIns.product("sku.monthly", 4990000, "Monthly"),
                StandIns.product("sku.other", 1000000, "Other"));
        C1ConnectorInAppOfferProvider offers = StandIns.connector(StandIns.settings(backend)).getInAppOfferProvider();

        C1ConnectorRefreshedInAppOffers first = refresh(offers);
        // Of the three offers only sku.monthly qualifies: sku.gone has no store product and
        // sku.other belongs to store-2.
        assertEquals("only the store's products of this store and app", 1, first.getResponse().getOffers().size());
        C1ConnectorInAppOffer monthly = offers.getInAppOffer("sku.monthly");
        // The 4990000 passed to StandIns.product comes back as a cached price of 4.99, that is
        // divided by one million.
        assertEquals(4.99, monthly.getCachedPrice(), 1e-9);
        assertEquals("EUR", monthly.getCachedCurrency());
        assertTrue(first.getResponse().isInAppOffersDidChange());
        // A second refresh over unchanged data reports no change.
        assertFalse(refresh(offers).getResponse().isInAppOffersDidChange());

        backend.stop();
        // This provider is new and the backend is down, so any offer it returns can only come from
        // the storage the first provider wrote.
        C1ConnectorInAppOfferProvider restarted = StandIns.connector(StandIns.settings(backend)).getInAppOfferProvider();
        C1ConnectorRefreshedInAppOffers cached = refresh(restarted);
        assertTrue(cached.isFromCache());
        assertEquals("Monthly", cached.getResponse().getOffers().get(0).getCachedTitle());
        assertNull("no store product before the store is asked", restarted.getStoreProduct("sku.monthly"));
    }

    /**
     * The listener is set before the refresh starts so that the callback cannot be missed; the
     * return value is the data the listener received.
     */
    private static C1ConnectorRefreshedInAppOffers refresh(C1ConnectorInAppOfferProvider offers) throws Exception {
        Result<C1ConnectorRefreshedInAppOffers> result = new Result<>();
        offers.setOnRefreshInAppOffersListener(result);
        offers.refreshInAppOffers(C1ConnectorProductSyncTrigger.MANUAL);
        return result.get().data;
    }
}
