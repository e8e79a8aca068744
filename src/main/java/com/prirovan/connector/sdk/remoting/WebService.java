package com.prirovan.connector.sdk.remoting;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.prirovan.connector.sdk.datamodel.ApiOffer;
import com.prirovan.connector.sdk.datamodel.parameter.AssignPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.BookmarkParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangeLoginAliasParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangeLoginParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangePasswordParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateGlobalSSOSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateGlobalSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceSSOSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceTicketParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.EntitlementParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ModifyUserOptinParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.MultipleUserPropertiesParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.OAuthLoginParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterUserParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ValidateAppleSignInParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetContractorsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetLoginTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetOptInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetRecommendationResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorMatchingUserGroupsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorOAuthLoginResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRegisterUserResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSSOSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUpdateUserAccountStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUserLoginNameResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetBookmarksResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetUserReadDocumentsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1IsBookmarkedResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1UserPropertyResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ValidateAppleRefreshtokenResult;
import com.prirovan.connector.sdk.datamodel.responses.C1ValidateCockpitConfigurationResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorHttpHeader;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;
import com.prirovan.connector.sdk.util.DateJsonAdapter;
import com.prirovan.connector.sdk.util.DeviceDataUtil;
import com.prirovan.connector.sdk.web.NetworkSecurity;
import com.squareup.moshi.Moshi;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

import org.json.JSONArray;

/**
 * Single shared client for the remote API. Each public method builds a call, hands it to
 * commonAsyncTaskFactory and starts it, so results arrive only through WebServiceCallback, never
 * as return values. Most methods switch on the session mode: in JWT mode they use the Jwt variant
 * of the endpoint and do not send the sessionId argument.
 */
public class WebService {

    /**
     * 10 * 1024 * 1024 = 10,485,760, passed with the HttpCache directory in the constructor.
     */
    private static final int CACHE_SIZE = 10 * 1024 * 1024;
    /**
     * Set once by init and never cleared in this class. getInstance throws until init has run.
     */
    private static WebService instance;

    private final ModelContext modelContext;
    private final C1ConnectorSettings connectorSettings;
    private final Context context;
    private final C1ConnectorTimeProvider timeProvider;
    private final CommonAsyncTaskFactory commonAsyncTaskFactory;

    private C1Service service;
    private C1CipService cipService;
    private WebService(Context context,
                       C1ConnectorSettings connectorSettings,
                       ModelContext modelContext,
                       C1ConnectorTimeProvider timeProvider,
                       CommonAsyncTaskFactory commonAsyncTaskFactory) {
        this.context = context;
        this.modelContext = modelContext;
        this.connectorSettings = connectorSettings;
        this.timeProvider = timeProvider;
        this.commonAsyncTaskFactory = commonAsyncTaskFactory;

        Moshi.Builder moshiBuilder = new Moshi.Builder();
        // Date values are handled by DateJsonAdapter in both services, since the same converter is
        // given to each.
        moshiBuilder.add(Date.class, new DateJsonAdapter());
        Moshi moshi = moshiBuilder.build();

        // The cache sits in an HttpCache folder under the app cache directory, which Android may
        // clear when storage runs low.
        File cacheDirectory = new File(context.getCacheDir().getAbsolutePath(), "HttpCache");
        Cache cache = new Cache(cacheDirectory, CACHE_SIZE);
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        // Interceptors are registered in this order: security or JSON headers, then JWT, then the
        // active analytics headers. All three read settings and the user model per request, so
        // later changes to them take effect without rebuilding the client.
        addSecurityHeaderInterceptor(httpBuilder);
        addJwtHeaderInterceptor(httpBuilder);
        addAnalyticsHeaderInterceptor(httpBuilder);
        httpBuilder.cache(cache);
        // Three 60-second durations are set on the builder. They apply to every request of both
        // services, because both services share this client.
        httpBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        httpBuilder.readTimeout(60L, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(60L, TimeUnit.SECONDS);

        OkHttpClient client = httpBuilder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.addConverterFactory(MoshiConverterFactory.create(moshi));
        // C1Service and C1CipService are both built from this one builder, so they share the
        // client, cache, interceptors and converter. Only the base URL differs between them.
        retrofitBuilder.client(client);
        retrofitBuilder.baseUrl(connectorSettings.getApiBaseUrl());

        service = retrofitBuilder.build().create(C1Service.class);

        // The builder is reused with the CIP base URL. service was already built from the API base
        // URL above and keeps that URL.
        retrofitBuilder.baseUrl(connectorSettings.getCipBaseUrl());
        cipService = retrofitBuilder.build().create(C1CipService.class);
    }

    private void addAnalyticsHeaderInterceptor(OkHttpClient.Builder httpBuilder) {
        httpBuilder.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                C1ConnectorHttpHeader httpHeader = connectorSettings.getHttpHeader();
                // With no header object, or an empty active-header map below, the request passes
                // through untouched.
                if (httpHeader == null) return chain.proceed(request);

                Map<String, String> activeHeaders = httpHeader.getActiveHeaders();
                if (activeHeaders.isEmpty()) return chain.proceed(request);

                Request.Builder requestBuilder = request.newBuilder();
                for (Map.Entry<String, String> header : activeHeaders.entrySet()) {
                    // Names and values are taken straight from the settings map and applied to the
                    // rebuilt request.
                    requestBuilder.header(header.getKey(), header.getValue());
                }

                request = requestBuilder.build();
                return chain.proceed(request);
            }
        });
    }

    private void addJwtHeaderInterceptor(OkHttpClient.Builder httpBuilder) {
        httpBuilder.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // Add Jwt header for all endpoints that contain "jwt"
                if(request.url().toString().contains("jwt")){
                    // Reached only when the full URL string contains "jwt" anywhere, whether in
                    // the path, host or query. Outside JWT session mode, or with no stored token,
                    // the request goes on unchanged and carries no JWT header.
                    if (connectorSettings.getSessionMode() != C1ConnectorSessionMode.JWT ||
                            TextUtils.isEmpty(modelContext.getUserModel().getJwt())) {
                        return chain.proceed(request);
                    }

                    Request.Builder requestBuilder = request.newBuilder();
                    // The token is read from the user model on every request, so a token replaced
                    // after construction is used by the next call.
                    requestBuilder.header("JWT", modelContext.getUserModel().getJwt());
                    request = requestBuilder.build();
                }
                return chain.proceed(request);
            }
        });
    }

    private void addSecurityHeaderInterceptor(OkHttpClient.Builder httpBuilder) {
        httpBuilder.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // When the security header is enabled, only the headers returned by
                // NetworkSecurity.generateHeader are added here. The fixed accept and content-type
                // JSON headers of the else branch are then not set by this interceptor.
                if (connectorSettings.isNetworkSecurityHeaderEnabled()) {
                    // The time comes from timeProvider, not from the device clock, together with
                    // the client key and secret from the settings.
                    List<Pair<String, String>> headers = NetworkSecurity.generateHeader(request,
                            connectorSettings.getClientKey(), connectorSettings.getClientSecret(),
                            timeProvider.getTime());

                    Request.Builder requestBuilder = request.newBuilder();

                    for (Pair<String, String> header: headers) {

                        requestBuilder.header(header.first, header.second);
                    }
                    request = requestBuilder.build();
                } else {
                    Request.Builder requestBuilder = request.newBuilder();
                    requestBuilder.header("accept", "application/json");
                    requestBuilder.header("content-type", "application/json");
                    request = requestBuilder.build();
                }

                return chain.proceed(request);
            }
        });
    }

    /**
     * Both modes go to the CIP service. In JWT mode the stored JWT takes the place of
     * serviceSessionTicket and the last flag is true; otherwise the ticket is sent with false.
     */
    private void assignPurchaseToUser(String serviceSessionTicket, String userId, String purchaseTransactionId, String gcmToken, String providerId, String trackingId, WebServiceCallback<C1ConnectorPurchaseResponse> webServiceCallback) {
        Call<C1ConnectorPurchaseResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                AssignPurchaseParameterInfo jwtModel = new AssignPurchaseParameterInfo(gcmToken, userId, providerId, trackingId, purchaseTransactionId,
                        modelContext.getUserModel().getJwt(), true);
                call = cipService.purchaseAssignToUser(jwtModel);
                break;
            default:
                AssignPurchaseParameterInfo regularModel = new AssignPurchaseParameterInfo(gcmToken, userId, providerId, trackingId, purchaseTransactionId,
                        serviceSessionTicket, false);
                call = cipService.purchaseAssignToUser(regularModel);
                break;
        }

        CommonAsyncTask<C1ConnectorPurchaseResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                webServiceCallback);
        caller.executeTask();
    }

    public static WebService getInstance() {
        // Throws NullPointerException with this message when init has not been called yet.
        Objects.requireNonNull(instance, "Instance is not initialized");
        return instance;
    }

    /**
     * Adds keys to the caller's map in place. ALL and null add no action_type, and an empty or
     * null requestParameter adds no request_parameter. The store ID always comes from the
     * settings.
     */
    private void getUserGroups(Map<String, String> param, ActionType actionType, String requestParameter, WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback) {
        if(actionType != null && actionType != ActionType.ALL) {
            if (actionType == ActionType.REALTIME) {
                param.put("action_type", "realtime");
            } else if (actionType == ActionType.CAMPAIGN) {
                param.put("action_type", "campaign");
            }
        }

        if (!TextUtils.isEmpty(requestParameter)) {
            param.put("request_parameter", requestParameter);
        }

        Call<C1ConnectorMatchingUserGroupsResponse> call = service.getMatchingUserGroups(connectorSettings.getStoreId(), param);
        CommonAsyncTask<C1ConnectorMatchingUserGroupsResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * Only the first call builds the instance. Later calls ignore all their arguments and return
     * the existing one, even when the settings differ. Only context is checked for null, because
     * the constructor calls getCacheDir on it; the other arguments are used as given.
     */
    public static synchronized WebService init(Context context,
                                               C1ConnectorSettings settings,
                                               ModelContext modelContext,
                                               C1ConnectorTimeProvider timeProvider,
                                               CommonAsyncTaskFactory commonAsyncTaskFactory) {
        if (instance == null) {
            if (context == null) {
                throw new NullPointerException("Context can not be null");
            }
            instance = new WebService(context, settings, modelContext, timeProvider, commonAsyncTaskFactory);
        }
        return instance;
    }

    private void updateDeviceInfo(String serviceId, String parameter, C1ConnectorFlushEventsResponse response) {
        if (response != null && !TextUtils.isEmpty(response.getStream_status())) {
            String streamStatus = response.getStream_status();
            // Device parameters are re-sent only for the CREATED, INACTIVE, UNKNOWN and
            // UNKNOWN_DEVICE stream statuses. A null response, an empty status or any other status
            // does nothing.
            if (streamStatus.equals(TrackEntity.StreamStatus.CREATED.getValue()) ||
                    streamStatus.equals(TrackEntity.StreamStatus.INACTIVE.getValue()) ||
                    streamStatus.equals(TrackEntity.StreamStatus.UNKNOWN.getValue()) ||
                    streamStatus.equals(TrackEntity.StreamStatus.UNKNOWN_DEVICE.getValue())) {
                DeviceParameterInfo deviceParameterInfo = DeviceDataUtil.getDeviceParameterInfo(context, connectorSettings, modelContext.getUserModel(), serviceId, parameter);
                // Failure and cancel are dropped here. updateDeviceForService also fails at once
                // when no tracking ID is stored, so in that case this update does not happen and
                // nobody is told. On success the returned tracking ID replaces the stored one.
                updateDeviceForService(deviceParameterInfo, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse result) {
                        modelContext.getUserModel().setTrackingId(result.getTracking_id());
                    }

                    @Override
                    public void onCancel() {
                        // Nothing to do here
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        // Nothing to do here
                    }
                });
            }
        }
    }

    /**
     * This method adds multiple user properties for the given user.
     *
     * @param sessionId The session ID. Not required in JWT session mode
     * @param userId The user ID
     * @param parameterInfo The properties to set
     * @param callback The result
     */
    public void addMultipleUserProperties(String sessionId, String userId, MultipleUserPropertiesParameterInfo parameterInfo, WebServiceCallback<C1UserPropertyResponse[]> callback) {
        Call<C1UserPropertyResponse[]> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                // In JWT mode sessionId is dropped and userId is still sent.
                call = service.addMultipleUserPropertiesJwt(userId, parameterInfo);
                break;
            default:
                call = service.addMultipleUserProperties(sessionId, userId, parameterInfo);
                break;
        }

        CommonAsyncTask<C1UserPropertyResponse[]> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method registers a new property for the given user.
     * @param sessionId The session ID. Not required in JWT session mode
     * @param userId The user ID
     * @param property The property to set
     * @param callback The result containing the property
     */
    public void addUserProperty(String sessionId, String userId, UserPropertyParameterInfo property, WebServiceCallback<C1UserPropertyResponse> callback) {
        Call<C1UserPropertyResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.addUserPropertyJwt(userId, property);
                break;
            default:
                call = service.addUserProperty(sessionId, userId, property);
                break;
        }

        CommonAsyncTask<C1UserPropertyResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method registers a new user property for the given tracking ID.
     * @param trackingId The device's tracking ID
     * @param userId The user ID
     * @param property The property to set
     * @param callback The result
     */
    public void addUserPropertyToTrackingId(String trackingId, String userId, UserPropertyParameterInfo property, WebServiceCallback<Void> callback) {
        // No JWT variant: trackingId is sent in every session mode.
        Call<Void> call = service.addUserPropertyToTrackingId(trackingId, userId, property);
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method adds the purchases with the given transactions IDs as an entitlement for the given user.
     * @param serviceSessionTicket The serviceSessionTicket. Not required in JWT session mode
     * @param userId The user ID
     * @param purchaseTransactionId The purchase transactions IDs. Can be a comma separated list of transaction IDs
     * @param gcmToken The gcm token registered in the device parameter info.
     * @param trackingId The tracking ID
     * @param callback The result
     */
    public void assignPurchasesToUser(String serviceSessionTicket, String userId,
                                      String purchaseTransactionId, String gcmToken,
                                      CharSequence trackingId, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // trackingId is converted with toString() before anything else, so a null trackingId
        // throws NullPointerException and no request is made. providerId is always null on this
        // path.
        assignPurchaseToUser(serviceSessionTicket, userId, purchaseTransactionId, gcmToken, null, trackingId.toString(), callback);
    }

    /**
     * Creates a global SSO session for the given user ID
     *
     * @param userId            The user ID.
     * @param providerId        The provider ID of the signing provider.
     * @param verificationToken A verification token retrieved at sign-in.
     * @param server            The client's version string.
     * @param gcmToken          The gcm token registered in the device parameter info.
     * @param callback          The result.
     */
    public void createGlobalSSOSession(final String userId, final String providerId, final String verificationToken, final String server, final String gcmToken, final WebServiceCallback<C1ConnectorSSOSessionResponse> callback) {
        Call<C1ConnectorSSOSessionResponse> call;

        switch (connectorSettings.getSessionMode()){
            case JWT:
                // In JWT mode the stored JWT is sent in the userId slot and the last flag is true.
                // Otherwise userId is sent with false.
                CreateGlobalSSOSessionParameterInfo jwtModelInfo = new CreateGlobalSSOSessionParameterInfo(modelContext.getUserModel().getJwt(), providerId, verificationToken, server, gcmToken, true);
                call = service.externalssoCreateGlobalSSOSession(jwtModelInfo);
                break;

            default:
                CreateGlobalSSOSessionParameterInfo parameterInfo = new CreateGlobalSSOSessionParameterInfo(userId, providerId, verificationToken, server, gcmToken, false);
                call = service.externalssoCreateGlobalSSOSession(parameterInfo);
                break;
        }

        CommonAsyncTask<C1ConnectorSSOSessionResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorSSOSessionResponse>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorSSOSessionResponse result) {
                        // Only an OK status clears the login ticket, the service ticket and the
                        // service session ID, then stores the new session. Any other status
                        // reaches the caller with the model untouched. The stored userId is always
                        // the argument, also in JWT mode.
                        if(status == ApiResponseStatus.OK){
                            modelContext.getUserModel().delete("login_ticket", "service_ticket",
                                    "session_service_id");

                            modelContext.getUserModel().setSessionId(result.getSession_id());
                            modelContext.getUserModel().setUserId(userId);
                            C1Logger.verbose("globalSessionToken set. Resetting obsolete loginTicket, serviceSessionTicket, serviceSessionToken.");
                        }
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * Creates a global session for the given credentials.
     *
     * @param loginName The login ID.
     * @param password  The user's password.
     * @param gcmToken  The gcm token registered in the device parameter info.
     * @param callback  The result containing the valid session.
     **/
    public void createGlobalSession(final String loginName, final String password, final String gcmToken, final String origin, final String clientVersion, final String browserUserAgent, final Boolean rememberMe, final WebServiceCallback<C1ConnectorSessionResponse> callback) {
        Call<C1ConnectorSessionResponse> call = service.authCreateGlobalSession(new CreateGlobalSessionParameterInfo(loginName, password, gcmToken, origin, clientVersion, browserUserAgent, rememberMe));
        CommonAsyncTask<C1ConnectorSessionResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorSessionResponse>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse result) {
                        if(status == ApiResponseStatus.OK){
                            // A new global session makes the stored tickets and service session obsolete
                            modelContext.getUserModel().delete("login_ticket", "service_ticket",
                                    "session_service_id");

                            // The session ID is read from result.getSession(), while the SSO
                            // variant uses getSession_id().
                            modelContext.getUserModel().setSessionId(result.getSession().getId());
                            C1Logger.verbose("globalSessionToken set. Resetting obsolete loginTicket, serviceSessionTicket, serviceSessionToken.");
                        }
                        callback.onSuccess(status, result);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
        caller.executeTask();
    }


    /**
     * This method creates a new login ticket and stores it in the user model.
     *
     * @param callback The result
     */
    public void createLoginTicket(WebServiceCallback<C1ConnectorGetLoginTicketResponse> callback) {
        Call<C1ConnectorGetLoginTicketResponse> call = service.authCreateLoginTicket();
        CommonAsyncTask<C1ConnectorGetLoginTicketResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorGetLoginTicketResponse>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorGetLoginTicketResponse result) {
                        // Stored on every onSuccess, whatever the status, unlike the session
                        // methods that check for OK.
                        modelContext.getUserModel().setLoginTicket(result.getLogin_ticket());
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * As in createGlobalSSOSession, JWT mode sends the stored JWT in the userId slot with the flag
     * set. providerId is passed both to the call and inside the body.
     */
    public void createServiceSSOSession(String serviceId, String userId, String verificationToken, String providerId, String gcmToken, String clientVersion, String hostName, WebServiceCallback<C1ConnectorSSOSessionResponse> callback) {
        Call<C1ConnectorSSOSessionResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                CreateServiceSSOSessionParameterInfo jwtModelInfo = new CreateServiceSSOSessionParameterInfo(modelContext.getUserModel().getJwt(), verificationToken, providerId, gcmToken, clientVersion, hostName, true);
                call = service.externalssoCreateServiceSSOSession(serviceId, providerId, jwtModelInfo);
                break;

            default:
                CreateServiceSSOSessionParameterInfo serviceSSOModel = new CreateServiceSSOSessionParameterInfo(userId, verificationToken, providerId, gcmToken, clientVersion, hostName, false);
                call = service.externalssoCreateServiceSSOSession(serviceId, providerId, serviceSSOModel);
                break;
        }

        CommonAsyncTask<C1ConnectorSSOSessionResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorSSOSessionResponse>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorSSOSessionResponse result) {
                        // On OK only the service ticket is dropped, and the global session and
                        // login ticket stay. The service session ID is kept in modelContext, not
                        // the user model. The stored userId is the argument.
                        if(status == ApiResponseStatus.OK){
                            modelContext.getUserModel().delete("service_ticket");
                            modelContext.setSessionServiceId(result.getService());
                            modelContext.getUserModel().setUserId(userId);
                            C1Logger.verbose("serviceSessionToken was set. Resetting obsolete serviceSessionTicket.");
                        }
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * Creates a service session that allows to perform various other service calls.
     *
     * @param serviceId     The service the session is for.
     * @param serviceTicket The service ticket exchanged for the session.
     * @param gcmToken  The gcm token registered in the device parameter info.
     * @param server The client's version string.
     * @param callback  Returns the session object for this session.
     */
    public void createServiceSession(final String serviceId, final String serviceTicket, final String gcmToken, final String server, final String hostname, final WebServiceCallback<C1ConnectorSessionResponse> callback) {
        Call<C1ConnectorSessionResponse> call = service.authCreateServiceSession(new CreateServiceSessionParameterInfo(serviceId, serviceTicket, gcmToken, server, hostname));
        CommonAsyncTask<C1ConnectorSessionResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorSessionResponse>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse result) {
                        // There is no status check: every onSuccess drops the service ticket and
                        // takes the service session ID and user ID from result.getSession(). A
                        // result without a session or user throws NullPointerException here before
                        // the caller is told.
                        modelContext.getUserModel().delete("service_ticket");
                        modelContext.setSessionServiceId(result.getSession().getId());
                        modelContext.getUserModel().setUserId(result.getSession().getUser().getId());
                        C1Logger.verbose("serviceSessionToken was set. Resetting obsolete serviceSessionTicket.");
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * This method creates a (temporary) service ticket for the specified service.
     *
     * @param sessionId       The session ID.
     * @param serviceId       The service identifier the service ticket should be created for.
     * @param gcmToken  The gcm token registered in the device parameter info.
     * @param server The client's version string.
     * @param callback        The result containing the service ticket.
     */
    public void createServiceTicket(final String sessionId, final String serviceId, final String gcmToken, final String server, final String hostname, final WebServiceCallback<C1ConnectorGetServiceTicketResponse> callback) {
        Call<C1ConnectorGetServiceTicketResponse> call = service.authCreateServiceTicket(new CreateServiceTicketParameterInfo(sessionId, serviceId, gcmToken, server, hostname));
        CommonAsyncTask<C1ConnectorGetServiceTicketResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorGetServiceTicketResponse>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorGetServiceTicketResponse result) {
                        // Stored with no status check. The service session methods and service
                        // terminations clear it again.
                        modelContext.getUserModel().setServiceTicket(result.getService_ticket());
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * This method creates a bookmark for the given user.
     *
     * @param sessionId  The session ID. Not required in JWT session mode.
     * @param userId     The user ID.
     * @param bookmarkId The ID of the bookmark.
     * @param content    The key of the content element to bookmark.
     * @param callback   The result.
     */
    public void createUserBookmark(String sessionId, String userId, String bookmarkId, String content, WebServiceCallback<Void> callback) {
        Call<Void> call;

        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userAddBookmarkJwt(userId, bookmarkId, new BookmarkParameterInfo(content));
                break;
            default:
                call = service.userAddBookmark(sessionId, userId, bookmarkId, new BookmarkParameterInfo(content));
                break;
        }

        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method deletes the contractor.
     *
     * @param sessionId The session ID. Not required in JWT session mode.
     * @param targetId The user ID of the contractor
     * @param callback The result
     */
    public void deleteContractor(String sessionId, String targetId, WebServiceCallback<Void> callback) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.deleteContractorJwt(targetId);
                break;
            default:
                call = service.deleteContractor(sessionId, targetId);
                break;
        }
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method deletes all contractors.
     *
     * @param sessionId The session ID. Not required in JWT session mode.
     * @param callback The result
     */
    public void deleteContractors(String sessionId, WebServiceCallback<Void> callback) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.deleteContractorsJwt();
                break;
            default:
                call = service.deleteContractors(sessionId);
                break;
        }
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method only deletes the user's account, however the used trackingId will persist.
     *
     * @param sessionId The session ID. Not required in JWT session mode.
     * @param callback  The result
     */
    public void deleteUser(String sessionId, WebServiceCallback<Void> callback) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userAccountDeleteJwt();
                break;
            default:
                call = service.userAccountDelete(sessionId);
                break;
        }

        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<Void>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, Void result) {
                        // On OK everything in the user model except the tracking ID is cleared, so
                        // tracking goes on under the same ID.
                        if(status == ApiResponseStatus.OK){
                            modelContext.getUserModel().deleteExceptTrackingId();
                            C1Logger.verbose("userId was reset. Resetting loginTicket, globalSessionToken, serviceSessionTicket, serviceSessionToken as well.");
                        }
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * This method deletes the bookmark with the given ID.
     *
     * @param sessionId  The session ID
     * @param userId     The user ID.
     * @param bookmarkId The bookmark ID.
     * @param content    the content ID.
     * @param callback   The result
     */
    public void deleteUserBookmark(String sessionId, String userId, String bookmarkId, String content, WebServiceCallback<Void> callback) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call =  service.userDeleteBookmarkJwt(userId, bookmarkId, content);
                break;
            default:
                call =  service.userDeleteBookmark(sessionId, userId, bookmarkId, content);
                break;
        }
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method deletes the meta data with the given key.
     *
     * @param sessionId The session ID. Not required in JWT session mode
     * @param data      the meta data object to delete
     * @param callback  The result
     */
    public void deleteUserMasterdataValue(String sessionId, UserMasterEntity.Data data, WebServiceCallback<Void> callback) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                // The path key is the entry's toString() in lower case. getUserMasterdataValue
                // builds its key the same way, so both must stay in step.
                call =  service.userDeleteMasterDataValueJwt(data.toString().toLowerCase());
                break;
            default:
                call =  service.userDeleteMasterDataValue(sessionId, data.toString().toLowerCase());
                break;
        }
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method deletes the user property with the given name.
     * @param sessionId The session ID. Not required in JWT session mode
     * @param userId The user ID
     * @param propertyName The name of the property to delete
     * @param callback The result
     */
    public void deleteUserProperty(String sessionId, String userId, String propertyName, WebServiceCallback<Void> callback) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.deleteUserPropertyJwt(userId, propertyName);
                break;
            default:
                call = service.deleteUserProperty(sessionId, userId, propertyName);
                break;
        }
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method returns the stored tracking ID or generates a new one and stores it.
     *
     * @param callback The result
     */
    public void generateTrackingId(WebServiceCallback<C1ConnectorTrackingIdResponse> callback) {
        String storedTrackingId = modelContext.getUserModel().getTrackingId();
        if (!TextUtils.isEmpty(storedTrackingId)) {
            // With a stored tracking ID the callback runs at once on the calling thread with OK,
            // and no request is made.
            callback.onSuccess(ApiResponseStatus.OK, new C1ConnectorTrackingIdResponse(storedTrackingId));
        } else {
            // Reached only when no tracking ID is stored. A bare Object is passed as the body.
            Call<C1ConnectorTrackingIdResponse> call = service.trackingGenerateId(new Object());
            CommonAsyncTask<C1ConnectorTrackingIdResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                    new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                        @Override
                        public void onCancel() {
                            callback.onCancel();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            callback.onFailure(e);
                        }

                        @Override
                        public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse result) {
                            modelContext.getUserModel().setTrackingId(result.getTracking_id());
                            callback.onSuccess(status, result);
                        }
                    });
            caller.executeTask();
        }
    }

    /**
     * This method retrieves all properties of the given user.
     * @param sessionId The session ID. Not required in JWT session mode
     * @param userId The user ID
     * @param callback The result containing the properties
     */
    public void getAllUserProperties(String sessionId, String userId, WebServiceCallback<C1UserPropertyResponse[]> callback) {
        Call<C1UserPropertyResponse[]> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.getAllUserPropertiesJwt(userId);
                break;
            default:
                call = service.getAllUserProperties(sessionId, userId);
                break;
        }

        CommonAsyncTask<C1UserPropertyResponse[]> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method retrieves available inAppOffers to allow a service to highlight available offers.
     *
     * @param storeId   The store ID.
     * @param appId     The app ID.
     * @param callback  The result
     */
    public void getAvailableInAppOffers(final String storeId, final String appId, WebServiceCallback<C1ConnectorGetInAppOffersResponse> callback) {
        // Goes to the CIP service and has no JWT variant, so the same request is sent in every
        // session mode.
        Call<C1ConnectorGetInAppOffersResponse> call = cipService.getAvailableInAppOffers(storeId, appId);
        CommonAsyncTask<C1ConnectorGetInAppOffersResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    public void getContentRecommendations(String sessionId, String id, IdType idType, WebServiceCallback<C1ConnectorGetRecommendationResponse> callback) {
        HashMap<String, String> map = new HashMap<>();
        // A null idType throws NullPointerException at the switch. For USER in JWT mode the stored
        // JWT is sent and id is ignored. CMS and TRACKING always send id, and sessionId is sent in
        // every mode.
        switch(idType) {
            case USER:
                if (connectorSettings.getSessionMode() !=C1ConnectorSessionMode.JWT) {
                    map.put("user_id", id);
                } else {
                    map.put("jwt", modelContext.getUserModel().getJwt());
                }
                break;
            case CMS:
                map.put("cms_id", id);
                break;
            case TRACKING:
                map.put("tracking_id", id);
                break;
        }

        Call<C1ConnectorGetRecommendationResponse> call = service.getContentRecommendation(sessionId, map);
        CommonAsyncTask<C1ConnectorGetRecommendationResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method retrieves the contractors.
     *
     * @param sessionId The session ID. Not required in JWT session mode.
     * @param callback The result containing the contractors
     */
    public void getContractors(String sessionId, WebServiceCallback<C1ConnectorGetContractorsResponse> callback) {
        Call<C1ConnectorGetContractorsResponse> call;

        switch(connectorSettings.getSessionMode()){
            case JWT:
                call = service.getContractorsJwt();
                break;
            default:
                call = service.getContractors(sessionId);
                break;
        }

        CommonAsyncTask<C1ConnectorGetContractorsResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * Retrieves all licenses/entitlements for the given user.
     *
     * @param userId   the ID of the user to retrieve licenses for
     * @param callback the result containing the licenses
     */
    public void getEntitlements(String userId, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        getEntitlements(userId, null, callback);
    }

    /**
     * Retrieves all licenses/entitlements for the given tracking ID.
     *
     * @param globalSessionToken the user token
     * @param callback           the result containing the licenses
     */
    public void getEntitlementsByTrackingId(String globalSessionToken, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        getEntitlementsByTrackingId(globalSessionToken, null, callback);
    }

    /**
     * Retrieves the licenses/entitlements for the given user.
     *
     * @param userId            the ID of the user to retrieve licenses for
     * @param entitlementParams the specific entitlement params to retrieve, null to return all of them
     * @param callback          the result containing the licenses
     */
    public void getEntitlements(String userId, EntitlementParameterInfo entitlementParams 
, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        Call<C1ConnectorGetEntitlementsResponse> call;
        switch(connectorSettings.getSessionMode()){
            case JWT:
                // A null entitlementParams sends an empty query map. In JWT mode userId is not
                // sent.
                call = service.userGetEntitlementJwt(entitlementParams != null ? entitlementParams.getQueryMap() : new HashMap<>());
                break;
            default:
                call = service.userGetEntitlement(userId, entitlementParams != null ? entitlementParams.getQueryMap() : new HashMap<>());
                break;
        }

        CommonAsyncTask<C1ConnectorGetEntitlementsResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * Retrieves the licenses/entitlements for the given tracking ID.
     *
     * @param globalSessionToken        the user token
     * @param entitlementParams the specific entitlement params to retrieve, null to return all of them
     * @param callback          the result containing the licenses
     */
    public void getEntitlementsByTrackingId(String globalSessionToken, EntitlementParameterInfo entitlementParams
, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        // No JWT variant: globalSessionToken is sent in every session mode, and a null
        // entitlementParams sends an empty map.
        Call<C1ConnectorGetEntitlementsResponse> call = service.userGetEntitlementByTrackingId(globalSessionToken, entitlementParams != null ? entitlementParams.getQueryMap() : new HashMap<>());
        CommonAsyncTask<C1ConnectorGetEntitlementsResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method gets matching user group actions for tracking ID.
     *
     * @param actionType The type of action to return, null or ActionType.ALL to not filter by action type
     * @param requestParameter A key-value management parameter.
     * @param callback   The result containing the actions
     */
    public void getMatchingUserGroupActionsForTrackingId(ActionType actionType, final String requestParameter,  WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback) {
        HashMap<String, String> param = new HashMap<>();
        // The stored tracking ID is put in the map as it is, even when it is null or empty.
        param.put("tracking_id", modelContext.getUserModel().getTrackingId());
        getUserGroups(param, actionType, requestParameter, callback);
    }

    /**
     * This method gets matching user group actions for the current user.
     *
     * @param actionType The type of action to return, null or ActionType.ALL to not filter by action type
     * @param requestParameter A key-value management parameter.
     * @param callback   The result containing the actions
     */
    public void getMatchingUserGroupActionsForUser(ActionType actionType, String requestParameter, WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback) {
        HashMap<String, String> param = new HashMap<>();
        // In JWT mode the stored JWT replaces user_id. getUserGroups then adds its filters to this
        // same map.
        if (connectorSettings.getSessionMode() !=C1ConnectorSessionMode.JWT) {
            param.put("user_id", modelContext.getUserModel().getUserId());
        } else {
            param.put("jwt", modelContext.getUserModel().getJwt());
        }
        getUserGroups(param, actionType, requestParameter, callback);
    }

    /**
     * This method get all offers defined for your store.
     *
     * @param sessionId The global session token
     * @param callback  The result
     */
    public void getOffers(String sessionId, WebServiceCallback<ApiOffer[]> callback) {
        // No JWT variant: sessionId is sent in every session mode.
        Call<ApiOffer[]> call = service.offerGet(sessionId);
        CommonAsyncTask<ApiOffer[]> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method retrieve the information about state of user account.
     *
     * @param sessionId The session ID. Not required in JWT session mode
     * @param callback  The result
     */
    public void getUserAccountState(String sessionId, WebServiceCallback<C1ConnectorGetUserStateResponse> callback) {
        Call<C1ConnectorGetUserStateResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userAccountGetStateJwt();
                break;
            default:
                call = service.userAccountGetState(sessionId);
                break;
        }
        CommonAsyncTask<C1ConnectorGetUserStateResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method retrieve the information about state of user account for a service.
     *
     * @param sessionId The session ID. Not required in JWT session mode
     * @param serviceId The service ID
     * @param callback  The result
     */
    public void getUserAccountState(String sessionId, String serviceId, WebServiceCallback<C1ConnectorGetUserStateResponse> callback) {
        Call<C1ConnectorGetUserStateResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userAccountServiceGetStateJwt(serviceId);
                break;
            default:
                call = service.userAccountServiceGetState(sessionId, serviceId);
                break;
        }
        CommonAsyncTask<C1ConnectorGetUserStateResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method retrieve all bookmarks created for a specific content element
     * or all bookmarks if no content-id was specified.
     *
     * @param sessionId  The session ID.
     * @param userId     The user ID.
     * @param contentKey The key of the content element to bookmarked.
     * @param callback   The result containing the bookmarks
     */
    public void getUserBookmarks(String sessionId, String userId, String contentKey, WebServiceCallback<C1GetBookmarksResponse[]> callback) {
        Call<C1GetBookmarksResponse[]> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userGetBookmarksJwt(userId, contentKey);
                break;
            default:
                call = service.userGetBookmarks(sessionId, userId, contentKey);
                break;
        }
        CommonAsyncTask<C1GetBookmarksResponse[]> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method retrieves the information about a user.
     *
     * @param sessionId The session ID. Not required in JWT session mode.
     * @param userId    the ID of the user to retrieve information
     * @param callback  The result
     */
    public void getUserInfo(String sessionId, String userId, WebServiceCallback<C1ConnectorGetUserInfoResponse> callback) {
        Call<C1ConnectorGetUserInfoResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userGetInfoJwt(userId);
                break;
            default:
                call = service.userGetInfo(sessionId, userId);
                break;
        }
        CommonAsyncTask<C1ConnectorGetUserInfoResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method returns true, if the given content has at least one bookmark for the current user.
     *
     * @param sessionId  The session ID.
     * @param userId     The user ID.
     * @param bookmarkId The bookmark ID.
     * @param contentKey The key of the content element.
     * @param callback   The result to check.
     */
    public void getUserIsBookmarked(String sessionId, String userId, String bookmarkId, String contentKey, WebServiceCallback<C1IsBookmarkedResponse> callback) {
        Call<C1IsBookmarkedResponse> call;

        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userIsBookmarkedJwt(userId, bookmarkId, contentKey);
                break;
            default:
                call = service.userIsBookmarked(sessionId, userId, bookmarkId, contentKey);
                break;
        }

        CommonAsyncTask<C1IsBookmarkedResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1IsBookmarkedResponse>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // A 404 means that no bookmark exists
                        if (e instanceof WebServiceException && ((WebServiceException) e).status == 404) {
                            // The 404 case is reported through onSuccess with OK, so callers never
                            // see it as a failure. Every other exception still goes to onFailure.
                            C1IsBookmarkedResponse isBookmarkedResponse = new C1IsBookmarkedResponse(false);
                            callback.onSuccess(ApiResponseStatus.OK, isBookmarkedResponse);
                        } else {
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, C1IsBookmarkedResponse result) {
                        // Any successful response counts as bookmarked. The response body is not
                        // read; only status is passed on.
                        C1IsBookmarkedResponse isBookmarkedResponse = new C1IsBookmarkedResponse(true);
                        callback.onSuccess(status, isBookmarkedResponse);
                    }
                });

        caller.executeTask();
    }

    /**
     * This method retrieves all current login information for this account.
     *
     * @param sessionId The session ID. Not required in JWT session mode.
     * @param callback  The result
     */
    public void getUserLoginInfo(String sessionId, WebServiceCallback<C1ConnectorUserLoginNameResponse> callback) {
        Call<C1ConnectorUserLoginNameResponse> call;

        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userLoginGetInfoJwt();
                break;
            default:
                call = service.userLoginGetInfo(sessionId);
                break;
        }

        CommonAsyncTask<C1ConnectorUserLoginNameResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * Retrieves the masterData and optins.
     *
     * @param sessionId The session ID. Not required in JWT session mode.
     * @param callback  The result containing the masterData
     */
    public void getUserMasterdata(String sessionId, WebServiceCallback<C1ConnectorGetUserMasterDataResponse> callback) {
        Call<C1ConnectorGetUserMasterDataResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call =  service.userGetMasterDataJwt();
                break;
            default:
                call =  service.userGetMasterData(sessionId);
                break;
        }
        CommonAsyncTask<C1ConnectorGetUserMasterDataResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method retrieves the meta data with the given key.
     *
     * @param sessionId The session ID. Not required in JWT session mode
     * @param data      the meta data object to retrieve
     * @param callback  The result containing the masterData with the given parameters.
     */
    public void getUserMasterdataValue(String sessionId, UserMasterEntity.Data data, WebServiceCallback<C1ConnectorGetUserMasterDataResponse> callback) {
        Call<C1ConnectorGetUserMasterDataResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call =  service.userGetMasterDataValueJwt(data.toString().toLowerCase());
                break;
            default:
                call =  service.userGetMasterDataValue(sessionId, data.toString().toLowerCase());
                break;
        }
        CommonAsyncTask<C1ConnectorGetUserMasterDataResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method retrieves all optins.
     *
     * @param sessionId  The session ID. Not required in JWT session mode
     * @param parameters The retrieve parameters.
     * @param callback   The result containing the userOpt-Ins
     */
    public void getUserOptIns(String sessionId, OptInEntity.Retrieve[] parameters, WebServiceCallback<C1ConnectorGetOptInResponse[]> callback) {
        Call<C1ConnectorGetOptInResponse[]> call;
        HashMap<String, String> map = new HashMap<>();

        // Duplicate keys keep the last value. A null array throws NullPointerException before any
        // request is built.
        for (OptInEntity.Retrieve optin : parameters) {
            map.put(optin.getKey(), optin.getValue());
        }

        switch(connectorSettings.getSessionMode()){
            case JWT:
                call =  service.userOptInGetJwt(map);
                break;
            default:
                call= service.userOptInGet(sessionId, map);
                break;
        }
        CommonAsyncTask<C1ConnectorGetOptInResponse[]> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * Reads one property by name. In JWT mode sessionId is dropped and userId is kept.
     */
    public void getUserProperty(String sessionId, String userId, String propertyName, WebServiceCallback<C1UserPropertyResponse> callback) {
        Call<C1UserPropertyResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.getUserPropertyJwt(userId, propertyName);
                break;
            default:
                call = service.getUserProperty(sessionId, userId, propertyName);
                break;
        }

        CommonAsyncTask<C1UserPropertyResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method retrieves a property for the given tracking ID.
     * @param trackingId The device's tracking ID
     * @param userId The user ID
     * @param propertyName The name of the property to retrieve
     * @param callback The result containing the property
     */
    public void getUserPropertyForTrackingId(String trackingId, String userId, String propertyName, WebServiceCallback<C1UserPropertyResponse> callback) {
        // No JWT variant: trackingId is sent in every session mode.
        Call<C1UserPropertyResponse> call = service.getUserPropertyForTrackingId(trackingId, userId, propertyName);
        CommonAsyncTask<C1UserPropertyResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * Retrieves all marked-as-read-documents for a user.
     *
     * @param sessionId The session ID
     * @param userId    The user Id.
     * @param callback  The result containing the read document objects.
     */
    public void getUserReadDocuments(String sessionId, String userId, WebServiceCallback<C1GetUserReadDocumentsResponse[]> callback) {
        Call<C1GetUserReadDocumentsResponse[]> call;

        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userGetReadDocumentsJwt(userId);
                break;

            default:
                call = service.userGetReadDocuments(sessionId, userId);
                break;
        }

        CommonAsyncTask<C1GetUserReadDocumentsResponse[]> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    public void oAuthLogin(final String serviceId, String idToken, final WebServiceCallback<C1ConnectorOAuthLoginResponse> callback) {
        // The provider is fixed to "google". The settings origin is sent, with the stored tracking
        // ID and the settings IP.
        Call<C1ConnectorOAuthLoginResponse> call = service.oauthSigning(
                new OAuthLoginParameterInfo("google", serviceId, idToken, modelContext.getUserModel().getTrackingId(), connectorSettings.getOrigin(), connectorSettings.getIp()));
        CommonAsyncTask<C1ConnectorOAuthLoginResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    public void oAuthLoginApple(final String serviceId, String idToken, String firstName, String lastName, final WebServiceCallback<C1ConnectorOAuthLoginResponse> callback) {
        // Same request as oAuthLogin with the provider fixed to "apple". firstName and lastName
        // are added at the end.
        Call<C1ConnectorOAuthLoginResponse> call = service.oauthSigning(
                new OAuthLoginParameterInfo("apple", serviceId, idToken, modelContext.getUserModel().getTrackingId(),
                        connectorSettings.getOrigin(), connectorSettings.getIp(), firstName, lastName));
        CommonAsyncTask<C1ConnectorOAuthLoginResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * The operation allows to remote migrate user data.
     *
     * @param sessionId         The ID of the accompanying session ID.
     * @param structuredJsonData The JSON data to be uploaded.
     */
    public void postMigrationJsonData(String sessionId, String structuredJsonData, WebServiceCallback<Void> callback) {
        // Goes to the CIP service. structuredJsonData is passed as a String, with no parsing here.
        Call<Void> call = cipService.migrateJsonData(sessionId, structuredJsonData);
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    public void registerDeviceForService(DeviceParameterInfo parameterInfo, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) {
        String storedTrackingId = modelContext.getUserModel().getTrackingId();
        // A stored tracking ID short-circuits the whole call. The callback gets that ID with OK on
        // the calling thread, and parameterInfo is never sent. Device parameters are therefore
        // sent here only while no tracking ID is stored; later changes go through
        // updateDeviceForService.
        if (!TextUtils.isEmpty(storedTrackingId)) {
            callback.onSuccess(ApiResponseStatus.OK, new C1ConnectorTrackingIdResponse(storedTrackingId));
        } else {
            Call<C1ConnectorTrackingIdResponse> call = service.trackingGenerateIdForDevice(parameterInfo.getServiceId(), parameterInfo);
            CommonAsyncTask<C1ConnectorTrackingIdResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                    new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                        @Override
                        public void onCancel() {
                            callback.onCancel();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            callback.onFailure(e);
                        }

                        @Override
                        public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse result) {
                            modelContext.getUserModel().setTrackingId(result.getTracking_id());
                            callback.onSuccess(status, result);
                        }
                    });
            caller.executeTask();
        }
    }

    /**
     * This method adds an in-app purchase for the given user.
     *
     * @param userId        The user ID. Not required in JWT session mode
     * @param productId     The in-app product ID
     * @param appId         the app Id
     * @param callback      The result
     */
    public void registerPurchase(String userId, String productId, String appId, String gcmToken, String trackingId, String receipt, String originCurrency, String originPrice, String purchaseToken, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        Call<C1ConnectorPurchaseResponse> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                // JWT mode sends the stored JWT in the userId slot and sets the flag. Both modes
                // go to the CIP service.
                RegisterPurchaseParameterInfo jwtModel = new RegisterPurchaseParameterInfo(trackingId, productId, receipt, originCurrency, appId, originPrice, gcmToken, modelContext.getUserModel().getJwt(), purchaseToken, true);
                call = cipService.purchaseRegister(jwtModel);
                break;

            default:
                RegisterPurchaseParameterInfo parameterInfo = new RegisterPurchaseParameterInfo(trackingId, productId, receipt, originCurrency, appId, originPrice, gcmToken, userId, purchaseToken, false);
                call = cipService.purchaseRegister(parameterInfo);
                break;
        }

        CommonAsyncTask<C1ConnectorPurchaseResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method creates a new user account.
     *
     * @param callback    The result
     */
    public void registerUser(String loginName, String password, String email, String firstName, String lastName, String gcmToken, String clientVersion, Long birthday, String browserUserAgent, Boolean subscribed, WebServiceCallback<C1ConnectorRegisterUserResponse> callback) {
        Call<C1ConnectorRegisterUserResponse> call = service.userRegister(new RegisterUserParameterInfo(loginName, password, email, firstName, lastName, gcmToken, clientVersion, birthday, browserUserAgent, subscribed));
        CommonAsyncTask<C1ConnectorRegisterUserResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorRegisterUserResponse>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorRegisterUserResponse result) {
                        // Runs for every onSuccess. It clears all stored session data except the
                        // tracking ID, then stores the new user ID.
                        modelContext.getUserModel().deleteExceptTrackingId();
                        modelContext.getUserModel().setUserId(result.getUser().getId());
                        C1Logger.verbose("userId was set. Resetting obsolete loginTicket, globalSessionToken, serviceSessionTicket, serviceSessionToken.");
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * Sets the optins.
     *
     * @param sessionId         The session ID. Not required in JWT session mode
     * @param callback          The result.
     * @param modifyUserOptInfo The optins.
     */
    public void setUserOptIns(String sessionId, WebServiceCallback<Void> callback, ModifyUserOptinParameterInfo[] modifyUserOptInfo) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call = service.userOptInSetJwt(modifyUserOptInfo);
                break;
            default:
                call = service.userOptInSet(sessionId, modifyUserOptInfo);
                break;
        }
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    public void terminateGlobalSSOSession(final String providerId, final WebServiceCallback<Void> callback) {
        Call<Void> call = service.externalssoTerminateGlobalSSOSessions(
                providerId);
        // This method and the other terminations that reset local state pass 404 to the factory.
        // terminateRemoteGlobalSession uses the overload without it.
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, 404, timeProvider, connectorSettings, context,
                new WebServiceCallback<Void>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, Void result) {
                        // On OK all local state except the tracking ID is cleared, the same as
                        // terminateGlobalSession.
                        if(status == ApiResponseStatus.OK) {
                            modelContext.getUserModel().deleteExceptTrackingId();
                            C1Logger.verbose("globalSessionToken was reset. Resetting loginTicket, serviceSessionTicket, serviceSessionToken, userId as well.");
                        }
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * Terminates the global session for the given globalSessionToken
     *
     * @param sessionId The sessionId
     * @param callback  The result
     */
    public void terminateGlobalSession(String sessionId, WebServiceCallback<Void> callback) {
        Call<Void> call = service.authTerminateGlobalSessions(sessionId);
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, 404, timeProvider, connectorSettings, context,
                new WebServiceCallback<Void>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, Void result) {
                        if(status == ApiResponseStatus.OK){
                            modelContext.getUserModel().deleteExceptTrackingId();
                            C1Logger.verbose("globalSessionToken was reset. Resetting loginTicket, serviceSessionTicket, serviceSessionToken, userId as well.");
                        }
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }


    /**
     * Terminates the global session for the given globalSessionToken without resetting the local data
     *
     * @param sessionId The sessionId
     * @param callback  The result
     */
    public void terminateRemoteGlobalSession(String sessionId, WebServiceCallback<Void> callback) {
        // Same endpoint as terminateGlobalSession, but with no 404 argument and no change to the
        // user model.
        Call<Void> call = service.authTerminateGlobalSessions(sessionId);
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, callback);
        caller.executeTask();
    }

    public void terminateServiceSSOSession(final String sessionId, final String providerId, final WebServiceCallback<Void> callback) {
        Call<Void> call = service.externalssoTerminateServiceSSOSession(sessionId, providerId);
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, 404, timeProvider, connectorSettings, context,
                new WebServiceCallback<Void>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, Void result) {
                        if(status == ApiResponseStatus.OK){
                            // Only the service session ID and service ticket are removed. The
                            // global session, login ticket and user ID stay.
                            modelContext.getUserModel().delete("session_service_id", "service_ticket");
                            C1Logger.verbose("serviceSessionToken was reset. Resetting serviceSessionTicket as well.");
                        }
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * Terminates a service session for the given globalSessionToken
     * @param sessionId The sessionId
     * @param serviceSessionToken The token to terminate
     * @param callback The result
     */
    public void terminateServiceSession(String sessionId, String serviceSessionToken, WebServiceCallback<Void> callback) {
        Call<Void> call = service.authTerminateServiceSession(sessionId, serviceSessionToken);
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, 404, timeProvider, connectorSettings, context,
                new WebServiceCallback<Void>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, Void result) {
                        if(status == ApiResponseStatus.OK){
                            // Same reset as terminateServiceSSOSession: the service session and
                            // its ticket go, and everything else stays.
                            modelContext.getUserModel().delete("session_service_id", "service_ticket");
                            C1Logger.verbose("serviceSessionToken was reset. Resetting serviceSessionTicket as well.");
                        }
                        callback.onSuccess(status, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * This method sends tracking data for an existing tracking ID.
     *
     * @param serviceId   The service the events belong to
     * @param parameter   The device's parameter
     * @param eventsArray The tracking data to send
     * @param callback    The result
     */
    public void trackEvents(final String serviceId, final String parameter, JSONArray eventsArray, WebServiceCallback<C1ConnectorFlushEventsResponse> callback) {
        // The body is the toString() output of the JSONArray, wrapped here with a JSON media type.
        RequestBody requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), eventsArray.toString());
        Call<C1ConnectorFlushEventsResponse> call = service.trackingSendEvents(serviceId, parameter, requestBody);
        CommonAsyncTask<C1ConnectorFlushEventsResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                new WebServiceCallback<C1ConnectorFlushEventsResponse>() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorFlushEventsResponse result) {
                        // The caller is notified before the device update starts, and the outcome
                        // of that update never reaches this callback. The service ID is passed on,
                        // with a null parameter.
                        callback.onSuccess(status, result);
                        updateDeviceInfo(serviceId, null, result);
                    }
                });
        caller.executeTask();
    }

    /**
     * This method updates the enabled status of the contractor.
     *
     * @param sessionId The session ID. Not required in JWT session mode.
     * @param username The id to update
     * @param callback The result
     */
    public void updateContractor(String sessionId, String username, WebServiceCallback<Void> callback) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()) {
            case JWT:
                call = service.updateContractorJwt(username);
                break;
            default:
                call = service.updateContractor(sessionId, username);
                break;
        }
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();

    }

    /**
     * This method updates all the device's parameters.<br>
     * The device must already be registered.
     *
     * @param parameterInfo The device's parameters
     * @param callback The result
     */
    public void updateDeviceForService(DeviceParameterInfo parameterInfo, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) {
        // With no stored tracking ID this fails at once through the callback, and no request is
        // made. The device has to be registered first.
        if (TextUtils.isEmpty(modelContext.getUserModel().getTrackingId())) {
            callback.onFailure(new Exception("Can't update device parameters due to missing trackingId"));
        } else {
            Call<C1ConnectorTrackingIdResponse> call = service.updateDevice(parameterInfo.getServiceId(), modelContext.getUserModel().getTrackingId(),
                    parameterInfo);
            CommonAsyncTask<C1ConnectorTrackingIdResponse> commonAsyncTask = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                    new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                        @Override
                        public void onCancel() {
                            callback.onCancel();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            callback.onFailure(e);
                        }

                        @Override
                        public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse result) {
                            // The tracking ID returned by the server replaces the stored one on
                            // every successful update.
                            modelContext.getUserModel().setTrackingId(result.getTracking_id());
                            callback.onSuccess(status, result);
                        }
                    });
            commonAsyncTask.executeTask();

        }
    }

    /**
     * This method changes the state of an account (user)
     * @param sessionId The sessionId
     * @param state The new state
     * @param serviceId A service ID
     */
    public void updateUserAccountState(String sessionId, ManagerEntity.UserState state, String serviceId, WebServiceCallback<C1ConnectorUpdateUserAccountStateResponse> callback) {
        Call<C1ConnectorUpdateUserAccountStateResponse> call = null;
        // An empty serviceId counts as absent and selects the account-wide endpoint. A non-empty
        // one selects the per-service endpoint. In JWT mode sessionId is not sent.
        boolean hasServiceId = !TextUtils.isEmpty(serviceId);

        switch(connectorSettings.getSessionMode()) {
            case JWT:
                // A null state throws NullPointerException at the switch. A state not listed
                // leaves call null, and it is passed to the factory as it is.
                switch (state) {
                    case ACTIVATE:
                        call = hasServiceId ? service.userAccountServiceSetStateActiveJwt(serviceId) : service.userAccountSetStateActiveJwt();
                        break;

                    case DEACTIVATE:
                        call = hasServiceId ? service.userAccountServiceSetStateInactiveJwt(serviceId) : service.userAccountSetStateInactiveJwt();
                        break;

                    case LOCK:
                        call = hasServiceId ? service.userAccountServiceSetStateLockedJwt(serviceId) : service.userAccountSetStateLockedJwt();
                        break;

                    case UNLOCK:
                        call = hasServiceId ? service.userAccountServiceSetStateUnlockedJwt(serviceId) : service.userAccountSetStateUnlockedJwt();
                        break;

                }
                break;

            default:
                switch (state) {
                    case ACTIVATE:
                        call = hasServiceId ? service.userAccountServiceSetStateActive(sessionId, serviceId) : service.userAccountSetStateActive(sessionId);
                        break;

                    case DEACTIVATE:
                        call = hasServiceId ? service.userAccountServiceSetStateInactive(sessionId, serviceId) : service.userAccountSetStateInactive(sessionId);
                        break;

                    case LOCK:
                        call = hasServiceId ? service.userAccountServiceSetStateLocked(sessionId, serviceId) : service.userAccountSetStateLocked(sessionId);
                        break;

                    case UNLOCK:
                        call = hasServiceId ? service.userAccountServiceSetStateUnlocked(sessionId, serviceId) : service.userAccountSetStateUnlocked(sessionId);
                        break;

                }
                break;
        }

        CommonAsyncTask<C1ConnectorUpdateUserAccountStateResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method sets a new login alias for the current user.
     *
     * @param sessionId The session ID. Not required in JWT session mode
     * @param alias The alias.
     * @param callback The result
     */
    public void updateUserLoginAlias(String sessionId, String alias, WebServiceCallback<Void> callback) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                call =  service.userLoginUpdateAliasJwt(new ChangeLoginAliasParameterInfo(alias));
                break;
            default:
                call = service.userLoginUpdateAlias(sessionId, new ChangeLoginAliasParameterInfo(alias));
                break;
        }

        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context, callback);
        caller.executeTask();
    }

    /**
     * This method sets a new login name for the current user.
     *
     * @param sessionId The session ID. Not required in JWT session mode
     * @param loginName The new login name
     * @param callback  The result
     */
    public void updateUserLoginName(String sessionId, String loginName, WebServiceCallback<Void> callback) {
        Call<Void> call;

        switch (connectorSettings.getSessionMode()) {
            case JWT:
                call =  service.userLoginUpdateNameJwt(new ChangeLoginParameterInfo(loginName));
                break;
            default:
                call =  service.userLoginUpdateName(sessionId, new ChangeLoginParameterInfo(loginName));
                break;
        }

        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();

    }

    /**
     * This method changes the password of the user.
     *
     * @param sessionId The session ID. Not required for JWT session mode.
     * @param newPassword The new password
     * @param oldPassword The old password
     * @param callback The result
     */
    public void updateUserLoginPassword(String sessionId, String newPassword, String oldPassword, WebServiceCallback<Void> callback) {
        Call<Void> call;
        switch (connectorSettings.getSessionMode()){
            case JWT:
                // ChangePasswordParameterInfo takes the old password first, the reverse of this
                // method's parameter order.
                call =  service.userLoginUpdatePasswordJwt(new ChangePasswordParameterInfo(oldPassword, newPassword));
                break;
            default:
                call =  service.userLoginUpdatePassword(sessionId, new ChangePasswordParameterInfo(oldPassword, newPassword));
                break;
        }

        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * Updates the masterData of the current user.
     * @param sessionId The session ID.
     * @param parameterMap The parameters to set.
     * @param callback The result.
     */
    public void updateUserMasterData(String sessionId, UserMasterEntity.Data[] parameterMap, WebServiceCallback<Void> callback) {
        Call<Void> call;
        HashMap<String, String> map = new HashMap<>();

        // Keys are the lower-cased toString() of each entry. When two entries give the same key,
        // the later value wins. A null array throws NullPointerException.
        for (UserMasterEntity.Data parameter : parameterMap) {
            map.put(parameter.toString().toLowerCase(), parameter.getValue());
        }

        switch(connectorSettings.getSessionMode()) {
            case JWT:
                call =  service.userUpdateMasterDataJwt(map);
                break;
            default:
                call =  service.userUpdateMasterData(sessionId, map);
                break;
        }

        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * Validates the existence of a cockpit configuration.
     *
     * @param serviceId  The service ID.
     * @param providerId The sign-in provider ID, e.g. "apple".
     * @param appId      The app ID.
     * @param callback The result.
     */
    public void validateCockpitConfiguration(String serviceId, String providerId, String appId, WebServiceCallback<C1ValidateCockpitConfigurationResponse> callback) {
        Call<C1ValidateCockpitConfigurationResponse> call = service.validateCockpitConfiguration(serviceId, providerId, appId);
        CommonAsyncTask<C1ValidateCockpitConfigurationResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * Validates the refreshToken of a Sign in with Apple user.
     * @param serviceId The service ID.
     * @param providerId The sign-in provider ID.
     * @param refreshToken The Apple refreshToken.
     * @param callback The result.
     */
    public void validateCurrentUser(String serviceId, String providerId, String refreshToken, WebServiceCallback<C1ValidateAppleRefreshtokenResult> callback) {
        // The app ID comes from the settings, not from the arguments.
        Call<C1ValidateAppleRefreshtokenResult> call = service.validateAppleRefreshToken(serviceId, providerId, connectorSettings.getAppId(),
                new ValidateAppleSignInParameterInfo(refreshToken));
        CommonAsyncTask<C1ValidateAppleRefreshtokenResult> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method validates the global session for the given globalSessionToken.
     *
     * @param sessionId  The device's sessionId
     * @param callback The result containing the correct session information
     */
    public void validateGlobalSession(String sessionId, WebServiceCallback<C1ConnectorSessionResponse> callback) {
        // The result goes to the caller unchanged. The stored session is not updated here.
        Call<C1ConnectorSessionResponse> call = service.authValidateGlobalSession(sessionId);
        CommonAsyncTask<C1ConnectorSessionResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * extendExpiration is passed straight to the call. No local state changes, whatever the
     * result.
     */
    public void validateServiceSSOSession(String sessionId, String providerId, boolean extendExpiration, WebServiceCallback<Void> callback) {
        Call<Void> call = service.externalssoValidateServiceSSOSession(sessionId, providerId, extendExpiration);
        CommonAsyncTask<Void> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * This method validates the session with respect to a service.
     *
     * @param sessionId The session Id
     * @param serviceId  The service Id
     * @param callback  The result
     */
    public void validateServiceSession(String sessionId, String serviceId, WebServiceCallback<C1ConnectorSessionResponse> callback) {
        Call<C1ConnectorSessionResponse> call = service.authValidateServiceSession(sessionId, serviceId);
        CommonAsyncTask<C1ConnectorSessionResponse> caller = commonAsyncTaskFactory.create(call, timeProvider, connectorSettings, context,
                callback);
        caller.executeTask();
    }

    /**
     * ALL adds no action_type filter in getUserGroups. Only REALTIME and CAMPAIGN map to query
     * values, "realtime" and "campaign".
     */
    public enum ActionType {
        ALL,
        REALTIME,
        CAMPAIGN
    }

    /**
     * Selects the query key in getContentRecommendations: TRACKING maps to tracking_id, CMS to
     * cms_id, and USER to user_id or, in JWT mode, jwt.
     */
    public enum IdType {
        TRACKING,
        USER,
        CMS
    }

}
