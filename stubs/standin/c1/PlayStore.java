/* Stand-in for the Play Store behind Play Billing 4 (not on this machine): a catalogue and an unpaid account. */
package standin.c1;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's products with their prices, and the purchases of the device's account: none, for
 * the account cannot pay (the billing flow answers BILLING_UNAVAILABLE). Only a test's own call
 * (addPurchase) gives it a purchase. newClient makes a connected BillingClient on this store.
 */
public class PlayStore {
    private final List<SkuDetails> products = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();

    /**
     * @param productsJson the store's products as Play's SkuDetails JSON
     *                     ({"productId","type","price","price_amount_micros","price_currency_code","title","description"})
     */
    public PlayStore(String... productsJson) throws JSONException {
        for (String product : productsJson) {
            products.add(new SkuDetails(product));
        }
    }

    public synchronized void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public synchronized List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    /**
     * The listener is ignored, so purchase updates never reach the caller, whereas a real
     * BillingClient built with a PurchasesUpdatedListener reports new purchases through it.
     */
    public BillingClient newClient(PurchasesUpdatedListener listener) {
        return new Client();
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private final class Client extends BillingClient {
        private boolean connected;

        @Override
        public int getConnectionState() {
            return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        }

        @Override
        public boolean isReady() {
            return connected;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // The connection succeeds at once and the setup callback runs on the calling thread
            // before startConnection returns, while a real BillingClient binds to the Play service
            // and answers later.
            connected = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        }

        @Override
        public void endConnection() {
            connected = false;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // Every feature is reported unsupported, unlike the real client, which answers OK for
            // features the device supports.
            return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return result(BillingResponseCode.BILLING_UNAVAILABLE, "this account cannot pay");
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails product : products) {
                if (params.getSkusList().contains(product.getSku()) && product.getType().equals(params.getSkuType())) {
                    found.add(product);
                }
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            // skuType is ignored, so purchases of every type come back, unlike the real query,
            // which returns only those of the type asked; queryPurchases below does the same.
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), getPurchases());
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), getPurchases());
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            synchronized (PlayStore.this) {
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        try {
                            JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                            purchases.set(i, new Purchase(json.toString(), purchase.getSignature()));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
                        return;
                    }
                }
            }
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, params.getPurchaseToken()));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // Always ITEM_NOT_OWNED, even for a purchase this store holds, which the real client
            // would consume.
            listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "subscriptions are not consumed"), params.getPurchaseToken());
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
            listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, ""));
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
            listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), new ArrayList<>());
        }
    }
}
