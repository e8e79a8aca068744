/*
 * Every method only describes a request. Retrofit.create turns the interface into an
 * implementation whose methods return an unstarted Call, and nothing is sent until that Call is
 * executed or enqueued; each Call runs once, so clone it to repeat. User calls mostly come in
 * pairs: the session form takes the id as a header parameter, and its twin usually has just that
 * parameter fewer. Call<Void> results drop any body. By Retrofit's defaults, @Path values are
 * URL-encoded and must not be null, while a null @Header or @Query value is left out of the
 * request.
 */
package com.prirovan.connector.sdk.remoting;

import com.prirovan.connector.sdk.datamodel.ApiOffer;
import com.prirovan.connector.sdk.datamodel.parameter.*;
import com.prirovan.connector.sdk.datamodel.responses.*;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The API of the backend (base URL: settings apiBaseUrl). A session id goes in the "session" header;
 * each ...Jwt twin has "jwt/" in its path, where WebService adds the user's JSON web token as the "JWT" header.
 */
public interface C1Service {
    /**
     * Takes no session header; its only input is the body, which Retrofit rejects with an
     * exception when null.
     */
    @POST("auth/global_session")
    Call<C1ConnectorSessionResponse> authCreateGlobalSession(@Body CreateGlobalSessionParameterInfo info);

    /**
     * A POST with neither body nor parameters; nothing in this declaration names the user.
     */
    @POST("auth/login_ticket")
    Call<C1ConnectorGetLoginTicketResponse> authCreateLoginTicket();

    /**
     * Service tickets and service sessions take all their input in the body, so their paths carry
     * no ids.
     */
    @POST("auth/service_ticket")
    Call<C1ConnectorGetServiceTicketResponse> authCreateServiceTicket(@Body CreateServiceTicketParameterInfo info);

    @POST("auth/service_session")
    Call<C1ConnectorSessionResponse> authCreateServiceSession(@Body CreateServiceSessionParameterInfo info);

    /**
     * Returns Call<Void>, so success carries no data; accepting a status such as the 404 named in
     * ApiResponseStatus is up to the code that runs this Call.
     */
    @DELETE("auth/global_session/{session_id}")
    Call<Void> authTerminateGlobalSessions(@Path("session_id") String sessionId);

    /**
     * The global session id fills the first segment and the service session id the second; swapped
     * arguments still compile but address another resource.
     */
    @DELETE("auth/global_session/{session_id}/service_session/{service_session_id}")
    Call<Void> authTerminateServiceSession(@Path("session_id") String sessionId, @Path("service_session_id") String serviceSessionId);

    /**
     * A null session id makes Retrofit throw IllegalArgumentException while building the request,
     * so nothing is sent.
     */
    @GET("auth/global_session/{session_id}")
    Call<C1ConnectorSessionResponse> authValidateGlobalSession(@Path("session_id") String sessionId);

    /**
     * The parameter named sessionId fills service_session_id, which comes before the service id in
     * the path.
     */
    @GET("auth/service_session/{service_session_id}/{service_id}")
    Call<C1ConnectorSessionResponse> authValidateServiceSession(@Path("service_session_id") String sessionId, @Path("service_id") String serviceId);

    @POST("externalsso/global_session")
    Call<C1ConnectorSSOSessionResponse> externalssoCreateGlobalSSOSession(@Body CreateGlobalSSOSessionParameterInfo info);

    /**
     * Service and provider go in the path and the SSO details in the body; both SSO create calls
     * return C1ConnectorSSOSessionResponse rather than the plain session response.
     */
    @POST("externalsso/{service_id}/{provider_id}/service_session")
    Call<C1ConnectorSSOSessionResponse> externalssoCreateServiceSSOSession(@Path("service_id") String serviceId, @Path("provider_id") String providerId, @Body CreateServiceSSOSessionParameterInfo info);

    /**
     * Terminates per provider; no session id is passed here.
     */
    @DELETE("externalsso/global_session/{provider_id}")
    Call<Void> externalssoTerminateGlobalSSOSessions(@Path("provider_id") String providerId);

    /**
     * Here the provider id follows the service session id, unlike the service-first order of the
     * create call.
     */
    @DELETE("externalsso/service_session/{service_session_id}/{provider_id}")
    Call<Void> externalssoTerminateServiceSSOSession(@Path("service_session_id") String sessionId, @Path("provider_id") String providerId);

    /**
     * extend_expiration is a primitive, so it is always sent, as true or false; with a Void body,
     * the HTTP status alone carries the outcome.
     */
    @GET("externalsso/service_session/{service_session_id}/{provider_id}")
    Call<Void> externalssoValidateServiceSSOSession(@Path("service_session_id") String sessionId, @Path("provider_id") String providerId, @Query("extend_expiration") boolean extendExpiration);

    /**
     * The login data travels entirely in the body.
     */
    @POST("oauth/login")
    Call<C1ConnectorOAuthLoginResponse> oauthSigning(@Body OAuthLoginParameterInfo info);

    /**
     * The path order is service, provider, app, then the fixed validate segment; the token to
     * check is in the body.
     */
    @POST("oauth/{service_id}/{provider_id}/{app_id}/validate")
    Call<C1ValidateAppleRefreshtokenResult> validateAppleRefreshToken(@Path("service_id") String serviceId, @Path("provider_id") String providerId, @Path("app_id") String appId, @Body ValidateAppleSignInParameterInfo info);

    /**
     * Uses the same three path segments as the validate call, as a GET without a body.
     */
    @GET("cockpit/{service_id}/{provider_id}/{app_id}")
    Call<C1ValidateCockpitConfigurationResponse> validateCockpitConfiguration(@Path("service_id") String serviceId, @Path("provider_id") String providerId, @Path("app_id") String appId);

    /**
     * Registration sends no session header; everything goes in the body.
     */
    @POST("user/register")
    Call<C1ConnectorRegisterUserResponse> userRegister(@Body RegisterUserParameterInfo info);

    /**
     * With a null session id, Retrofit leaves the header out and still sends the request.
     */
    @DELETE("user/account")
    Call<Void> userAccountDelete(@Header("session") String sessionId);

    /**
     * Once the session header is gone, the twin takes no arguments.
     */
    @DELETE("jwt/user/account")
    Call<Void> userAccountDeleteJwt();

    /**
     * Account state comes in four forms: global or per service, each with a session header or
     * under jwt/; the service forms add service_id as the last segment.
     */
    @GET("user/account/state")
    Call<C1ConnectorGetUserStateResponse> userAccountGetState(@Header("session") String sessionId);

    @GET("jwt/user/account/state")
    Call<C1ConnectorGetUserStateResponse> userAccountGetStateJwt();

    @GET("user/account/state/{service_id}")
    Call<C1ConnectorGetUserStateResponse> userAccountServiceGetState(@Header("session") String sessionId, @Path("service_id") String serviceId);

    @GET("jwt/user/account/state/{service_id}")
    Call<C1ConnectorGetUserStateResponse> userAccountServiceGetStateJwt(@Path("service_id") String serviceId);

    /**
     * State changes are PUTs without a body; the target state is the final path segment (active,
     * inactive, locked, unlocked), so each state needs its own four methods.
     */
    @PUT("user/account/state/active")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateActive(@Header("session") String sessionId);

    @PUT("jwt/user/account/state/active")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateActiveJwt();

    /**
     * In per-service changes the service id comes before the state, e.g.
     * user/account/state/abc/active for service abc.
     */
    @PUT("user/account/state/{service_id}/active")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateActive(@Header("session") String sessionId, @Path("service_id") String serviceId);

    @PUT("jwt/user/account/state/{service_id}/active")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateActiveJwt(@Path("service_id") String serviceId);

    @PUT("user/account/state/inactive")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateInactive(@Header("session") String sessionId);

    @PUT("jwt/user/account/state/inactive")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateInactiveJwt();

    @PUT("user/account/state/{service_id}/inactive")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateInactive(@Header("session") String sessionId, @Path("service_id") String serviceId);

    @PUT("jwt/user/account/state/{service_id}/inactive")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateInactiveJwt(@Path("service_id") String serviceId);

    @PUT("user/account/state/locked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateLocked(@Header("session") String sessionId);

    @PUT("jwt/user/account/state/locked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateLockedJwt();

    @PUT("user/account/state/{service_id}/locked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateLocked(@Header("session") String sessionId, @Path("service_id") String serviceId);

    @PUT("jwt/user/account/state/{service_id}/locked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateLockedJwt(@Path("service_id") String serviceId);

    @PUT("user/account/state/unlocked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateUnlocked(@Header("session") String sessionId);

    @PUT("jwt/user/account/state/unlocked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateUnlockedJwt();

    @PUT("user/account/state/{service_id}/unlocked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateUnlocked(@Header("session") String sessionId, @Path("service_id") String serviceId);

    @PUT("jwt/user/account/state/{service_id}/unlocked")
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateUnlockedJwt(@Path("service_id") String serviceId);

    /**
     * Login info depends on the session alone; no user id is passed.
     */
    @GET("user/login")
    Call<C1ConnectorUserLoginNameResponse> userLoginGetInfo(@Header("session") String sessionId);

    @GET("jwt/user/login")
    Call<C1ConnectorUserLoginNameResponse> userLoginGetInfoJwt();

    /**
     * Name, alias and password updates each have their own path and body type, and none returns
     * data.
     */
    @PUT("user/login/name")
    Call<Void> userLoginUpdateName(@Header("session") String sessionId, @Body ChangeLoginParameterInfo info);

    @PUT("jwt/user/login/name")
    Call<Void> userLoginUpdateNameJwt(@Body ChangeLoginParameterInfo info);

    @PUT("user/login/alias")
    Call<Void> userLoginUpdateAlias(@Header("session") String sessionId, @Body ChangeLoginAliasParameterInfo info);

    @PUT("jwt/user/login/alias")
    Call<Void> userLoginUpdateAliasJwt(@Body ChangeLoginAliasParameterInfo info);

    @PUT("user/login/password")
    Call<Void> userLoginUpdatePassword(@Header("session") String sessionId, @Body ChangePasswordParameterInfo info);

    @PUT("jwt/user/login/password")
    Call<Void> userLoginUpdatePasswordJwt(@Body ChangePasswordParameterInfo info);

    /**
     * Unlike the login calls, user info names the user in the path, in both the session form and
     * the jwt form.
     */
    @GET("user/{user_id}/info")
    Call<C1ConnectorGetUserInfoResponse> userGetInfo(@Header("session") String sessionId, @Path("user_id") String userId);

    @GET("jwt/user/{user_id}/info")
    Call<C1ConnectorGetUserInfoResponse> userGetInfoJwt(@Path("user_id") String userId);

    @GET("user/masterdata")
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterData(@Header("session") String sessionId);

    @GET("jwt/user/masterdata")
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterDataJwt();

    /**
     * {key} selects one master data field; Retrofit URL-encodes the key into a single segment,
     * slashes included.
     */
    @GET("user/masterdata/{key}")
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterDataValue(@Header("session") String sessionId, @Path("key") String key);

    @GET("jwt/user/masterdata/{key}")
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterDataValueJwt(@Path("key") String key);

    @DELETE("user/masterdata/{key}")
    Call<Void> userDeleteMasterDataValue(@Header("session") String sessionId, @Path("key") String key);

    @DELETE("jwt/user/masterdata/{key}")
    Call<Void> userDeleteMasterDataValueJwt(@Path("key") String key);

    /**
     * The whole update is a string map in the body, handed to the converter as given.
     */
    @PUT("user/masterdata")
    Call<Void> userUpdateMasterData(@Header("session") String sessionId, @Body Map<String, String> masterData);

    @PUT("jwt/user/masterdata")
    Call<Void> userUpdateMasterDataJwt(@Body Map<String, String> masterData);

    /**
     * Each map entry becomes one query parameter; Retrofit throws if the map or any value is null,
     * and an empty map adds nothing.
     */
    @GET("user/optins")
    Call<C1ConnectorGetOptInResponse[]> userOptInGet(@Header("session") String sessionId, @QueryMap Map<String, String> query);

    @GET("jwt/user/optins")
    Call<C1ConnectorGetOptInResponse[]> userOptInGetJwt(@QueryMap Map<String, String> query);

    /**
     * Opt-ins are written as one array body, and the call returns no data.
     */
    @PUT("user/optins")
    Call<Void> userOptInSet(@Header("session") String sessionId, @Body ModifyUserOptinParameterInfo[] optIns);

    @PUT("jwt/user/optins")
    Call<Void> userOptInSetJwt(@Body ModifyUserOptinParameterInfo[] optIns);

    /**
     * The session forms identify the user twice: by the session header and by user_id in the path.
     */
    @GET("user/{user_id}/properties")
    Call<C1UserPropertyResponse[]> getAllUserProperties(@Header("session") String sessionId, @Path("user_id") String userId);

    @GET("jwt/user/{user_id}/properties")
    Call<C1UserPropertyResponse[]> getAllUserPropertiesJwt(@Path("user_id") String userId);

    @GET("user/{user_id}/properties/{name}")
    Call<C1UserPropertyResponse> getUserProperty(@Header("session") String sessionId, @Path("user_id") String userId, @Path("name") String name);

    @GET("jwt/user/{user_id}/properties/{name}")
    Call<C1UserPropertyResponse> getUserPropertyJwt(@Path("user_id") String userId, @Path("name") String name);

    @POST("user/{user_id}/properties")
    Call<C1UserPropertyResponse> addUserProperty(@Header("session") String sessionId, @Path("user_id") String userId, @Body UserPropertyParameterInfo property);

    @POST("jwt/user/{user_id}/properties")
    Call<C1UserPropertyResponse> addUserPropertyJwt(@Path("user_id") String userId, @Body UserPropertyParameterInfo property);

    /**
     * The /multiple path takes one body object and answers with an array, while the single add
     * answers with one property.
     */
    @POST("user/{user_id}/properties/multiple")
    Call<C1UserPropertyResponse[]> addMultipleUserProperties(@Header("session") String sessionId, @Path("user_id") String userId, @Body MultipleUserPropertiesParameterInfo properties);

    @POST("jwt/user/{user_id}/properties/multiple")
    Call<C1UserPropertyResponse[]> addMultipleUserPropertiesJwt(@Path("user_id") String userId, @Body MultipleUserPropertiesParameterInfo properties);

    @DELETE("user/{user_id}/properties/{name}")
    Call<Void> deleteUserProperty(@Header("session") String sessionId, @Path("user_id") String userId, @Path("name") String name);

    @DELETE("jwt/user/{user_id}/properties/{name}")
    Call<Void> deleteUserPropertyJwt(@Path("user_id") String userId, @Path("name") String name);

    /**
     * No session here: the device is named by tracking_id in the path and the user by a user_id
     * header, which is omitted when null.
     */
    @POST("tracking/{tracking_id}/properties")
    Call<Void> addUserPropertyToTrackingId(@Path("tracking_id") String trackingId, @Header("user_id") String userId, @Body UserPropertyParameterInfo property);

    @GET("tracking/{tracking_id}/properties/{name}")
    Call<C1UserPropertyResponse> getUserPropertyForTrackingId(@Path("tracking_id") String trackingId, @Header("user_id") String userId, @Path("name") String name);

    /**
     * Bookmarks are added with PUT to a given bookmark_id, so repeating the call addresses the
     * same resource.
     */
    @PUT("user/{user_id}/bookmarks/{bookmark_id}")
    Call<Void> userAddBookmark(@Header("session") String sessionId, @Path("user_id") String userId, @Path("bookmark_id") String bookmarkId, @Body BookmarkParameterInfo info);

    @PUT("jwt/user/{user_id}/bookmarks/{bookmark_id}")
    Call<Void> userAddBookmarkJwt(@Path("user_id") String userId, @Path("bookmark_id") String bookmarkId, @Body BookmarkParameterInfo info);

    /**
     * content is an optional query filter; a null value leaves the parameter out.
     */
    @GET("user/{user_id}/bookmarks")
    Call<C1GetBookmarksResponse[]> userGetBookmarks(@Header("session") String sessionId, @Path("user_id") String userId, @Query("content") String content);

    @GET("jwt/user/{user_id}/bookmarks")
    Call<C1GetBookmarksResponse[]> userGetBookmarksJwt(@Path("user_id") String userId, @Query("content") String content);

    @GET("user/{user_id}/bookmarks/{bookmark_id}")
    Call<C1IsBookmarkedResponse> userIsBookmarked(@Header("session") String sessionId, @Path("user_id") String userId, @Path("bookmark_id") String bookmarkId, @Query("content") String content);

    @GET("jwt/user/{user_id}/bookmarks/{bookmark_id}")
    Call<C1IsBookmarkedResponse> userIsBookmarkedJwt(@Path("user_id") String userId, @Path("bookmark_id") String bookmarkId, @Query("content") String content);

    /**
     * Deletion takes the same content filter as the reads.
     */
    @DELETE("user/{user_id}/bookmarks/{bookmark_id}")
    Call<Void> userDeleteBookmark(@Header("session") String sessionId, @Path("user_id") String userId, @Path("bookmark_id") String bookmarkId, @Query("content") String content);

    @DELETE("jwt/user/{user_id}/bookmarks/{bookmark_id}")
    Call<Void> userDeleteBookmarkJwt(@Path("user_id") String userId, @Path("bookmark_id") String bookmarkId, @Query("content") String content);

    /**
     * Read documents are listed per user id and returned as an array.
     */
    @GET("user/{user_id}/read_documents")
    Call<C1GetUserReadDocumentsResponse[]> userGetReadDocuments(@Header("session") String sessionId, @Path("user_id") String userId);

    @GET("jwt/user/{user_id}/read_documents")
    Call<C1GetUserReadDocumentsResponse[]> userGetReadDocumentsJwt(@Path("user_id") String userId);

    @GET("user/contractors")
    Call<C1ConnectorGetContractorsResponse> getContractors(@Header("session") String sessionId);

    @GET("jwt/user/contractors")
    Call<C1ConnectorGetContractorsResponse> getContractorsJwt();

    /**
     * Contractors are addressed by username in the path; deleteContractors, without a name,
     * targets the whole collection.
     */
    @PUT("user/contractors/{username}")
    Call<Void> updateContractor(@Header("session") String sessionId, @Path("username") String username);

    @PUT("jwt/user/contractors/{username}")
    Call<Void> updateContractorJwt(@Path("username") String username);

    @DELETE("user/contractors/{username}")
    Call<Void> deleteContractor(@Header("session") String sessionId, @Path("username") String username);

    @DELETE("jwt/user/contractors/{username}")
    Call<Void> deleteContractorJwt(@Path("username") String username);

    @DELETE("user/contractors")
    Call<Void> deleteContractors(@Header("session") String sessionId);

    @DELETE("jwt/user/contractors")
    Call<Void> deleteContractorsJwt();

    /**
     * The non-jwt form carries no session header and names the user only by user_id in the path;
     * its jwt twin has no user_id at all.
     */
    @GET("user/{user_id}/entitlements")
    Call<C1ConnectorGetEntitlementsResponse> userGetEntitlement(@Path("user_id") String userId, @QueryMap Map<String, String> query);

    @GET("jwt/user/entitlements")
    Call<C1ConnectorGetEntitlementsResponse> userGetEntitlementJwt(@QueryMap Map<String, String> query);

    /**
     * Needs no user: the {token} segment takes the tracking value, and the query map must be
     * non-null.
     */
    @GET("tracking/{token}/entitlements")
    Call<C1ConnectorGetEntitlementsResponse> userGetEntitlementByTrackingId(@Path("token") String token, @QueryMap Map<String, String> query);

    /**
     * User groups are looked up per store with a query map and no user identity.
     */
    @GET("usergroups/{store_id}/actions")
    Call<C1ConnectorMatchingUserGroupsResponse> getMatchingUserGroups(@Path("store_id") String storeId, @QueryMap Map<String, String> query);

    /**
     * Recommendations and offers exist only with a session header; neither has a jwt/ form.
     */
    @GET("recommendations")
    Call<C1ConnectorGetRecommendationResponse> getContentRecommendation(@Header("session") String sessionId, @QueryMap Map<String, String> query);

    @GET("offers")
    Call<ApiOffer[]> offerGet(@Header("session") String sessionId);

    /**
     * The body is typed Object, so any value the converter can serialize is accepted; null makes
     * Retrofit throw.
     */
    @POST("tracking/id")
    Call<C1ConnectorTrackingIdResponse> trackingGenerateId(@Body Object body);

    /**
     * The service id is in the path and the device data in the body; updateDevice reuses that body
     * type and adds the tracking id to the path.
     */
    @POST("tracking/{service_id}/device")
    Call<C1ConnectorTrackingIdResponse> trackingGenerateIdForDevice(@Path("service_id") String serviceId, @Body DeviceParameterInfo info);

    @PUT("tracking/{service_id}/device/{tracking_id}")
    Call<C1ConnectorTrackingIdResponse> updateDevice(@Path("service_id") String serviceId, @Path("tracking_id") String trackingId, @Body DeviceParameterInfo info);

    /**
     * A ready okhttp RequestBody is sent as is, bypassing the converter, so its content type is
     * whatever the caller set; parameter is an extra query value, omitted when null.
     */
    @POST("tracking/{service_id}/events")
    Call<C1ConnectorFlushEventsResponse> trackingSendEvents(@Path("service_id") String serviceId, @Query("parameter") String parameter, @Body RequestBody events);
}
