/*
 * Keeps the app's list of in-app subscription offers: it fetches them from the web service,
 * enriches them with SKU details from the Play Billing client, caches them in memory and in
 * SharedPreferences, and reports results through a registered refresh callback. A refresh goes
 * from refreshInAppOffers to queryAndUpdateAvailableProducts, then to updateAndPersistInAppOffers,
 * and ends at the listener; if the web call fails, the persisted copy is served instead. Every
 * store query goes through executeOnConnected, which lazily creates one shared BillingClient and
 * queues work until setup reports back. connectionLock guards the client and its pending
 * listeners, and inAppOffersLock guards the offer list and its persistence.
 */
package com.prirovan.connector.sdk.model.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.controller.BillingClientFactory;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.remoting.WebServiceException;
import com.prirovan.connector.sdk.util.ModelPrinter;
import com.prirovan.connector.sdk.web.NetworkSecurity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class C1ConnectorInAppOfferProvider implements PurchasesUpdatedListener {

    /**
     * Name of the private SharedPreferences file; the two keys below hold the serialized offer
     * list and the last-seen serialization used for change detection.
     */
    private static final String IN_APP_OFFERS_PREFERENCES = "com.prirovan.connector.sdk.inAppOffers";
    private static final String KEY_IN_APP_OFFERS = "c1_connector_in_app_offers";
    private static final String REFRESH_OFFERS_HASH = "c1_connector_in_app_offers_md5_hash";

    private final Context context;
    private final WebService webService;
    private final C1ConnectorSettings connectorSettings;
    private final SharedPreferences sharedPreferences;


    /**
     * Stays null until setOnRefreshInAppOffersListener is called, so every path that reports
     * refresh results checks it first and otherwise does nothing.
     */
    private WebServiceCallback<C1ConnectorRefreshedInAppOffers> inAppOffersRefreshListener;
    private BillingClient billingClient;
    /**
     * connectionLock covers billingClient and connectionListeners; inAppOffersLock covers
     * inAppOffers and the writes that persist it.
     */
    private final Object connectionLock = new Object();
    private final Object inAppOffersLock = new Object();

    private List<BillingConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * Null means nothing has been loaded yet, which is different from an empty list; getInAppOffer
     * and restoreInAppOffers both rely on that difference.
     */
    private List<C1ConnectorInAppOffer> inAppOffers;

    public C1ConnectorInAppOfferProvider(Context context, WebService webService,
            C1ConnectorSettings connectorSettings) {
        this.context = context;
        this.webService = webService;
        this.connectorSettings = connectorSettings;
        this.sharedPreferences = context.getSharedPreferences(IN_APP_OFFERS_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Only logs the result code and purchase count; this provider starts no purchase flow and does
     * not process purchases.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
            List<Purchase> purchases) {
        int resultCode = billingResult.getResponseCode();
        int purchasesCount = purchases == null ? 0 : purchases.size();
        C1Logger.error("received onPurchasesUpdated() with code: " + resultCode + " #purchases: " + purchasesCount);
    }

    /**
     * Linear search by identifier under inAppOffersLock; returns null both when no list is loaded
     * and when no offer matches.
     */
    public C1ConnectorInAppOffer getInAppOffer(String productIdentifier) {
        synchronized (inAppOffersLock) {
            if (inAppOffers == null) {
                return null;
            }

            for (C1ConnectorInAppOffer offer : inAppOffers) {
                if (offer.getIdentifier().equals(productIdentifier)) {
                    return offer;
                }
            }
        }
        return null;
    }

    public SkuDetails getStoreProduct(String productIdentifier) {
        // getInAppOffer takes the same lock again, which Java's reentrant monitors allow, so
        // lookup and store-product read happen as one step.
        synchronized (inAppOffersLock) {
            C1ConnectorInAppOffer offer = getInAppOffer(productIdentifier);

            if (offer != null && offer.getStoreProduct() != null) {
                return offer.getStoreProduct();
            }

            return null;
        }
    }

    /**
     * The server list is fetched first; on success the store is queried for those identifiers, and
     * on failure the persisted list is reported with the change flag set to false.
     */
    public void refreshInAppOffers(C1ConnectorProductSyncTrigger trigger) {
        webService.getAvailableInAppOffers(connectorSettings.getStoreId(),
                connectorSettings.getAppId(), new WebServiceCallback<C1ConnectorGetInAppOffersResponse>() {
                    @Override
                    public void onCancel() {
                        // A cancelled web call is passed straight to the listener, and the cached
                        // list is left untouched.
                        if (inAppOffersRefreshListener != null) {
                            inAppOffersRefreshListener.onCancel();
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // we were not able to retrieve an updated list check if we have an old list persisted
                        synchronized (inAppOffersLock) {
                            // restoreInAppOffers only loads from preferences when nothing is in
                            // memory, so an offer list already held from an earlier refresh is
                            // what gets reported.
                            restoreInAppOffers();
                            if (inAppOffersRefreshListener != null) {
                                if (inAppOffers != null) {
                                    C1ConnectorGetInAppOffersResponse getInAppOffersResponse = new C1ConnectorGetInAppOffersResponse();
                                    getInAppOffersResponse.setOffers(inAppOffers);
                                    getInAppOffersResponse.setInAppOffersDidChange(false);
                                    // The third constructor argument is true here and false on the
                                    // store-backed success path, which tells the listener which of
                                    // the two paths produced the result.
                                    inAppOffersRefreshListener.onSuccess(ApiResponseStatus.OK, (new C1ConnectorRefreshedInAppOffers(getInAppOffersResponse, trigger, true)));
                                } else {
                                    inAppOffersRefreshListener.onFailure(exception);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status,
                            final C1ConnectorGetInAppOffersResponse response) {
                        C1Logger.info("refreshInAppOffers(): retrieved product list");

                        // The change flag is computed before the list is stored, because
                        // hasProductsHashChanged also overwrites the saved value; calling it twice
                        // for the same list would report false the second time.
                        response.setInAppOffersDidChange(hasProductsHashChanged(
                                response.getOffers()));

                        synchronized (inAppOffersLock) {
                            // save products for later use
                            inAppOffers = response.getOffers();
                        }

                        // The server offers held here are replaced by offers rebuilt from store
                        // details once the SKU query succeeds, so an identifier the store does not
                        // return is dropped from the cache.
                        queryAndUpdateAvailableProducts(response, trigger);
                    }
                });
    }

    /**
     * Queries one subscription SKU and merges it into the cached offers without discarding the
     * others.
     */
    public void refreshStoreProduct(final String identifier,
            final WebServiceCallback<C1ConnectorRefreshStoreProductResponse> callback) {
        executeOnConnected(new BillingConnectionListener() {
            @Override
            public void onConnected() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(Collections.singletonList(identifier));
                params.setType(BillingClient.SkuType.SUBS);

                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        C1Logger.info("queried single SkuDetails from store with response: " + responseCode);

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            SkuDetails skuDetails = null;

                            // An OK response with no matching SKU still reaches
                            // callback.onSuccess, with a null product.
                            if (skuDetailsList != null && skuDetailsList.size() >= 1) {
                                skuDetails = skuDetailsList.get(0);
                            }

                            C1ConnectorRefreshStoreProductResponse response = new C1ConnectorRefreshStoreProductResponse();
                            response.setProduct(skuDetails);

                            if (skuDetails != null) {
                                // fetchUpdatedList false merges this SKU into the existing list
                                // instead of rebuilding it.
                                updateAndPersistInAppOffers(Collections.singletonList(skuDetails), false);
                            }

                            callback.onSuccess(ApiResponseStatus.OK, response);
                        } else {
                            handleBillingFailure(callback, responseCode);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int responseCode) {
                handleBillingFailure(callback, responseCode);
            }
        });
    }

    /**
     * The listener is stored before the optional START-triggered refresh, so that refresh's result
     * reaches it.
     */
    public void setOnRefreshInAppOffersListener(
            WebServiceCallback<C1ConnectorRefreshedInAppOffers> onInAppOffersRefreshListener) {

        this.inAppOffersRefreshListener = onInAppOffersRefreshListener;

        if (connectorSettings.getInAppOfferSyncTrigger() == C1ConnectorProductSyncTrigger.START) {
            refreshInAppOffers(C1ConnectorProductSyncTrigger.START);
        }
    }

    /**
     * A null offer list from the server gives an empty identifier list instead of an exception.
     */
    private List<String> getIdentifiers(C1ConnectorGetInAppOffersResponse response) {
        List<String> identifiers = new ArrayList<String>();

        List<C1ConnectorInAppOffer> products = response.getOffers();
        if (products == null) {
            products = new ArrayList<C1ConnectorInAppOffer>();
        }

        for (C1ConnectorInAppOffer offer : products) {
            identifiers.add(offer.getIdentifier());
        }

        return identifiers;
    }

    private void queryAndUpdateAvailableProducts(
            final C1ConnectorGetInAppOffersResponse response,
            final C1ConnectorProductSyncTrigger trigger) {
        executeOnConnected(new BillingConnectionListener() {
            @Override
            public void onConnected() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(getIdentifiers(response));
                params.setType(BillingClient.SkuType.SUBS);

                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        C1Logger.info("queried SkuDetails from store with response: " + responseCode);

                        // A null SKU list with an OK code is treated as empty, which rebuilds the
                        // cache and persists it as an empty list.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList == null) {
                                skuDetailsList = new ArrayList<>();
                            }

                            // true rebuilds inAppOffers only from the store results, in the order
                            // the store returned them.
                            updateAndPersistInAppOffers(skuDetailsList, true);

                            if (inAppOffersRefreshListener != null) {
                                // The response's offers are overwritten with store details before
                                // delivery, so the listener sees the same data as the cache.
                                response.overwriteOffers(skuDetailsList);
                                inAppOffersRefreshListener.onSuccess(ApiResponseStatus.OK, (new C1ConnectorRefreshedInAppOffers(response, trigger, false)));
                            }
                        } else {
                            if (inAppOffersRefreshListener != null) {
                                handleBillingFailure(inAppOffersRefreshListener, responseCode);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int responseCode) {
                if (inAppOffersRefreshListener != null) {
                    handleBillingFailure(inAppOffersRefreshListener, responseCode);
                }
            }
        });
    }

    /**
     * Converts a billing response code into the exception handed to onFailure:
     * SERVICE_DISCONNECTED becomes HTTP 503, DEVELOPER_ERROR becomes HTTP 400, and any other code
     * becomes a plain Exception that carries the code in its message.
     */
    private <T> void handleBillingFailure(WebServiceCallback<T> callback, int responseCode) {

        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                callback.onFailure(new WebServiceException(HttpURLConnection.HTTP_UNAVAILABLE,
                        "Service unavailable! Response failed with BillingResponse code: " + responseCode));
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                callback.onFailure(new WebServiceException(HttpURLConnection.HTTP_BAD_REQUEST,
                        "Wrong parameters! Response failed with BillingResponse code: " + responseCode));
                break;
            default:
                callback.onFailure(new Exception("Response failed with BillingResponse code: " + responseCode));
                break;
        }
    }

    /**
     * Callback that executeOnConnected uses to run store work once the billing client is ready, or
     * to report why it could not connect.
     */
    interface BillingConnectionListener {
        void onConnected();

        void onFailure(int responseCode);
    }

    /**
     * There are three cases. With no client, the listener is queued and a new client is started.
     * When isReady() is true, the listener runs at once on the calling thread while connectionLock is
     * held. Otherwise the listener waits for the pending setup result.
     */
    private void executeOnConnected(BillingConnectionListener billingConnectionListener) {
        synchronized (connectionLock) {
            if (billingClient == null) {
                // The listener is queued before startConnection() starts the connection, so the setup callback
                // finds it in the list.
                connectionListeners.add(billingConnectionListener);

                billingClient = BillingClientFactory.createBillingClient(context, this);
                billingClient.startConnection(connectionStateListener);
            } else if (billingClient.isReady()) {
                billingConnectionListener.onConnected();
            } else {
                // add listener to execute it once connection is established
                connectionListeners.add(billingConnectionListener);
            }
        }
    }

    /**
     * Shared by every client this provider creates; the callbacks below drain the queued listeners
     * under connectionLock.
     */
    private final BillingClientStateListener connectionStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {

            synchronized (connectionLock) {
                int responseCode = billingResult.getResponseCode();
                C1Logger.info("Billing setup finished " + "(Response Code " + responseCode + ")");

                // Each queued listener is told the same outcome, and because this runs under
                // connectionLock, their store queries are issued while the lock is held.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (BillingConnectionListener listener : connectionListeners) {
                        listener.onConnected();
                    }
                } else {
                    for (BillingConnectionListener listener : connectionListeners) {
                        listener.onFailure(responseCode);
                    }
                }

                // A fresh list replaces the drained one, so no listener runs twice.
                connectionListeners = new ArrayList<>();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // a new client is created on the next connection request
            C1Logger.info("In app billing service disconnected");

            synchronized (connectionLock) {
                // Ending and clearing the client makes the next executeOnConnected call take the
                // create-and-connect branch.
                if (billingClient != null) {
                    billingClient.endConnection();
                    billingClient = null;
                }

                for (BillingConnectionListener listener : connectionListeners) {
                    // Waiting listeners fail with SERVICE_DISCONNECTED, which handleBillingFailure
                    // turns into an HTTP 503 WebServiceException.
                    listener.onFailure(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
                }

                connectionListeners = new ArrayList<>();
            }
        }
    };

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Compares the stored string under REFRESH_OFFERS_HASH with the Moshi JSON of the list; a
     * missing entry reads as an empty string, so the first call returns true. On a change it saves
     * the new string and returns true, and an identical list afterwards returns false.
     */
    private boolean hasProductsHashChanged(List<C1ConnectorInAppOffer> list) {
        String savedProductsHash = sharedPreferences.getString(REFRESH_OFFERS_HASH, "");
        String newProductsHash = getC1ConnectorInAppOfferJsonAdapter().toJson(list);
        NetworkSecurity.generateMD5(newProductsHash);

        if (savedProductsHash.equals(newProductsHash)) {
            return false;
        } else {
            saveStringPreference(REFRESH_OFFERS_HASH, newProductsHash);
            return true;
        }
    }

    /**
     * With fetchUpdatedList true, or when nothing is cached yet, the list is rebuilt from the
     * SKUs. Otherwise each SKU either updates a matching existing offer in place or is appended,
     * with matching done through C1ConnectorInAppOffer's equals. For example, cached [A, B] plus
     * SKU B updates B, and plus SKU C gives [A, B, C].
     */
    private void updateAndPersistInAppOffers(List<SkuDetails> skuDetailsList,
            boolean fetchUpdatedList) {
        synchronized (inAppOffersLock) {
            if (inAppOffers == null || fetchUpdatedList == true) {
                inAppOffers = new ArrayList<>();

                for (SkuDetails skuDetails : skuDetailsList) {
                    addProductToInAppOffers(skuDetails);
                }
            } else {
                for (SkuDetails skuDetails : skuDetailsList) {
                    // A temporary offer built from the SKU acts only as the key for contains and
                    // indexOf; the existing instance keeps its place and gets the new details.
                    C1ConnectorInAppOffer offer = new C1ConnectorInAppOffer();
                    offer.setSkuDetailsInformation(skuDetails);

                    if (inAppOffers.contains(offer)) {
                        int position = inAppOffers.indexOf(offer);
                        C1ConnectorInAppOffer existingOffer = inAppOffers.get(position);
                        existingOffer.setSkuDetailsInformation(skuDetails);
                    } else {
                        addProductToInAppOffers(skuDetails);
                    }
                }
            }

            // Every path persists the whole resulting list, so the stored JSON matches memory
            // after each update.
            persistInAppOffers(inAppOffers);
        }
    }

    /**
     * Requires inAppOffers to be non-null; callers either just created it or checked it.
     */
    private void addProductToInAppOffers(SkuDetails skuDetails) {
        synchronized (inAppOffersLock) {
            C1ConnectorInAppOffer offer = new C1ConnectorInAppOffer();
            offer.setSkuDetailsInformation(skuDetails);
            inAppOffers.add(offer);
        }
    }


    /**
     * Fills the in-memory list from preferences only when it is null; a missing or empty entry, or
     * JSON that fails to parse, leaves it null, so callers see no cached offers.
     */
    private void restoreInAppOffers() {
        synchronized (inAppOffersLock) {
            if (inAppOffers != null) {
                return;
            }

            JsonAdapter<List<C1ConnectorInAppOffer>> jsonAdapter = getC1ConnectorInAppOfferJsonAdapter();

            String productsJSON = sharedPreferences.getString(KEY_IN_APP_OFFERS, null);
            C1Logger.info("retrieve InAppOffers JSON: " + productsJSON);

            if (!TextUtils.isEmpty(productsJSON))
                try {
                    inAppOffers = jsonAdapter.fromJson(productsJSON);
                } catch (Exception e) {
                    e.printStackTrace();
                    inAppOffers = null;
                }
        }
    }

    /**
     * Builds a new Moshi instance and list adapter on each call; the same adapter type is used for
     * persistence and change detection, so both see identical JSON for an identical list.
     */
    private JsonAdapter<List<C1ConnectorInAppOffer>> getC1ConnectorInAppOfferJsonAdapter() {
        Moshi moshi = new Moshi.Builder().build();
        Type inAppOfferType = Types.newParameterizedType(List.class, C1ConnectorInAppOffer.class);
        return moshi.adapter(inAppOfferType);
    }

    private void persistInAppOffers(List<C1ConnectorInAppOffer> products) {
        synchronized (inAppOffersLock) {
            JsonAdapter<List<C1ConnectorInAppOffer>> jsonAdapter = getC1ConnectorInAppOfferJsonAdapter();
            String productsJSON = jsonAdapter.toJson(products);
            C1Logger.info("persist InAppOffers JSON: " + productsJSON);
            saveStringPreference(KEY_IN_APP_OFFERS, productsJSON);
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * later read in this process already sees the value.
     */
    private void saveStringPreference(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
