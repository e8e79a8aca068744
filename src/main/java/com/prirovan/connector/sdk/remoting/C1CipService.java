/*
 * Declares the in-app purchase calls as Retrofit methods returning unstarted Calls: offer lookup
 * by store and app in the path, a migration upload, and purchase assignment and registration with
 * their parameters in the body.
 */
package com.prirovan.connector.sdk.remoting;

import com.prirovan.connector.sdk.datamodel.parameter.AssignPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The in-app purchase API of the backend (base URL: settings cipBaseUrl).
 */
public interface C1CipService {
    @GET("inappoffers/{store_id}/{app_id}")
    Call<C1ConnectorGetInAppOffersResponse> getAvailableInAppOffers(@Path("store_id") String storeId, @Path("app_id") String appId);

    /**
     * This is the only call here with a session header; the JSON arrives as a ready string body,
     * and a null session leaves the header out.
     */
    @POST("migration")
    Call<Void> migrateJsonData(@Header("session") String sessionId, @Body String structuredJsonData);

    @POST("purchase/assign")
    Call<C1ConnectorPurchaseResponse> purchaseAssignToUser(@Body AssignPurchaseParameterInfo info);

    @POST("purchase/register")
    Call<C1ConnectorPurchaseResponse> purchaseRegister(@Body RegisterPurchaseParameterInfo info);
}
