package com.prirovan.connector.sdk.model.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGoogleSignInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorOAuthLoginResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Google provider for the SDK.
 * To enable basic Google Sign in, it takes on some of the responsability normally taken by
 * {@link C1ConnectorAccount}, meaning you only should access user-related information by methods
 * from this class. Any changes to some user information will be OVERWRITTEN by this provider.
 * <p>
 * Most methods here act on the currently signed in user (the user for which the
 * {@link GoogleSignInAccount} returns signed in).
 * </p>
 */
public class C1ConnectorGoogleProvider {
    /**
     * Use this request code to match the result from {@code OnActivityResult} so that you can hand
     * over the correct result.
     * <p>
     * The following calls are eligible for use:
     * <ul>
     *     {@link #onActivityResult(int, int, Intent)}
     * </ul>
     * </p>
     */
    public static final int REQUEST_CODE_SIGN_IN = 1017;

    private Context context;
    private GoogleSignInClient signInClient;
    private C1Connector connector;
    private WebService webService;
    private ModelContext modelContext;

    private String serviceId;

    private WebServiceCallback<C1ConnectorGoogleSignInResponse> signInCallback;

    /**
     * Used for the sign-out triggered after a failed or cancelled backend login. Its results are
     * ignored because the caller already hears the outcome through signInCallback.
     */
    private WebServiceCallback<Void> voidCallback = new WebServiceCallback<Void>() {
        @Override
        public void onSuccess(ApiResponseStatus status, Void data) {
            //ignore result
        }

        @Override
        public void onFailure(Exception e) {
            //ignored
        }

        @Override
        public void onCancel() {
            //ignored
        }
    };

    /**
     * Instantiates a new {@code C1ConnectorGoogleProvider} instance. Automatically tries to sign in
     * silently if there are credentials from a previous session.
     *
     * @param context      the {@code Context} in which the app is running.
     * @param connector    {@link C1Connector} instance.
     * @param webService   {@link WebService} instance.
     * @param modelContext {@link ModelContext} instance.
     */
    public C1ConnectorGoogleProvider(Context context, C1Connector connector, WebService webService,
                                     ModelContext modelContext) {
        this.context = context;
        this.connector = connector;
        this.webService = webService;
        this.modelContext = modelContext;

        // This does nothing unless an earlier signIn stored both the service ID and the client ID.
        // In that case signInClient stays null after construction.
        signInSilent();
    }

    private void getIdToken(Activity activity) {
        Intent signInIntent = signInClient.getSignInIntent();
        // The result comes back through the host Activity's onActivityResult with
        // REQUEST_CODE_SIGN_IN. The host must forward it to onActivityResult here, or
        // handleSignInResult never runs.
        activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    /**
     * The steps run in order: Google account, then backend OAuth login with the ID token, then
     * service ticket, then service session. A failure or cancel at any step is reported to
     * signInCallback.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account =
                    completedTask.getResult(ApiException.class);
            final String idToken = account.getIdToken();

            webService.oAuthLogin(serviceId, idToken, new WebServiceCallback<C1ConnectorOAuthLoginResponse>() {
                @Override
                public void onCancel() {
                    // Revoking Google access here means a failed backend login does not leave a
                    // Google sign-in behind. On a successful revoke, signOut also clears the
                    // stored IDs, so the next instance skips silent sign-in.
                    signOut(voidCallback);
                    signInCallback.onCancel();
                }

                @Override
                public void onFailure(Exception e) {
                    signOut(voidCallback);

                    signInCallback.onFailure(e);
                }

                @Override
                public void onSuccess(ApiResponseStatus status, final C1ConnectorOAuthLoginResponse globalSessionResult) {
                    // From here on, getUserId returns this ID even if the ticket or session step
                    // below fails.
                    modelContext.getUserModel().setUserId(globalSessionResult.getUser().getId());
                    modelContext.getUserModel().setSessionId(globalSessionResult.getSession().getId());

                    // createServiceTicket and createServiceSession can throw PreferencesException
                    // synchronously. Those cases are reported as failures instead of escaping the
                    // callback.
                    try {
                        connector.createServiceTicket(serviceId, new WebServiceCallback<C1ConnectorGetServiceTicketResponse>() {
                            @Override
                            public void onSuccess(ApiResponseStatus status, C1ConnectorGetServiceTicketResponse data) {
                                try {
                                    connector.createServiceSession(serviceId, new WebServiceCallback<C1ConnectorSessionResponse>() {
                                        @Override
                                        public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse data) {
                                            // The response combines the stored Google client ID,
                                            // the service ID, the ID token, the global session ID
                                            // from the login and the new service session ID.
                                            signInCallback.onSuccess(status,
                                                    new C1ConnectorGoogleSignInResponse(
                                                            modelContext.getUserModel().getGoogleClientId(),
                                                            serviceId, idToken, globalSessionResult.getSession().getId(),
                                                            data.getSession().getId(), data));
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                            signInCallback.onFailure(e);
                                        }

                                        @Override
                                        public void onCancel() {
                                            signInCallback.onCancel();
                                        }

                                    });
                                } catch (PreferencesException e) {
                                    e.printStackTrace();
                                    signInCallback.onFailure(e);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                signInCallback.onFailure(e);
                            }

                            @Override
                            public void onCancel() {
                                signInCallback.onCancel();
                            }
                        });
                    } catch (PreferencesException e) {
                        e.printStackTrace();
                        signInCallback.onFailure(e);
                    }
                }



            });
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            e.printStackTrace();

            signInCallback.onFailure(e);
        }
    }

    private void initSignInClient(Context context, String identifier) {
        // The first client is kept for the lifetime of this instance. A later call with a
        // different identifier does not replace it.
        if (signInClient != null) {
            return;
        }

        // requestIdToken makes the signed-in account carry an ID token for this client ID.
        // handleSignInResult sends that token to the backend.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(identifier)
                .requestEmail()
                .build();


        signInClient = GoogleSignIn.getClient(context, gso);
    }

    private void signInSilent() {
        String serviceId = modelContext.getUserModel().getServiceId();
        String googleClientId = modelContext.getUserModel().getGoogleClientId();

        // Both values are written only by signIn and deleted only after a successful revoke in
        // signOut. If either is missing, there is no earlier session to resume.
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(googleClientId)) {
            return;
        }

        initSignInClient(context, googleClientId);

        signInClient.silentSignIn();
    }

    /**
     * Returns a {@link SignInButton} prepared for this class to use for starting the sign-in
     * process.
     *
     * @return a button.
     */
    public SignInButton createSignInButton() {
        SignInButton button = new SignInButton(context);

        return button;
    }

    /**
     * Gets the identifier token of the currently signed in user.
     *
     * @return The user's token.
     */
    public String getIdentifierToken() {
        // This reads the locally cached account and returns null when no Google account is signed
        // in.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        if (account == null) {
            return null;
        } else {
            return account.getIdToken();
        }
    }

    /**
     * Retrieves the backend User ID of the currently signed-in user.
     *
     * @return The User ID belonging to the user
     */
    public String getUserId() {
        return modelContext.getUserModel().getUserId();
    }

    /**
     * Finish the authentication flow. This method <em>must</em> be called by the Activity which
     * initiated the flow, either using {@code Activity.onActivityResult} or by overriding this
     * method and calling it manually.
     *
     * @param requestCode the (request) code used to initialize the activity
     * @param resultCode  a result code
     * @param data        an intent received as a result from the called Activity containing the
     *                    results of the operation
     * @return {@code true} if the data has been handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the host Activity can handle its own results.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN: {
                // Any exception thrown synchronously while reading the intent or starting the
                // backend login goes to signInCallback.
                try {
                    Task<GoogleSignInAccount> task =
                            GoogleSignIn.getSignedInAccountFromIntent(data);

                    handleSignInResult(task);
                } catch (Exception e) {
                    signInCallback.onFailure(e);
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Signs in the {@link com.google.android.gms.auth.api.signin.GoogleSignInAccount}.
     *
     * @param activity      the {@link Activity} you're calling this method from.
     * @param serviceId     the ID of the service that the user should get tickets for
     * @param identifier    the Google client ID for which the ID token is requested
     * @param signInCallback called on completed interaction with the back end.
     */
    public void signIn(Activity activity, String serviceId, final String identifier,
                       WebServiceCallback<C1ConnectorGoogleSignInResponse> signInCallback) {
        // These are kept in fields because the result arrives later through onActivityResult.
        // Calling signIn again before it arrives replaces both.
        this.serviceId = serviceId;
        this.signInCallback = signInCallback;

        // Persisting both IDs lets a future instance attempt silent sign-in.
        modelContext.getUserModel().setServiceId(serviceId);
        modelContext.getUserModel().setGoogleClientId(identifier);

        initSignInClient(context, identifier);

        getIdToken(activity);
    }

    /**
     * Signs the user out.
     *
     * @param callback called on completed interaction with the server SDK.
     */
    public void signOut(final WebServiceCallback<Void> callback) {
        // If no client exists yet, a default client is built only for this revoke and is not
        // stored in the field.
        GoogleSignInClient signInClient = this.signInClient;
        if (signInClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .build();

            signInClient = GoogleSignIn.getClient(context, gso);
        }

        // The backend global session is terminated only after the Google revoke succeeds.
        signInClient.revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                try {
                    Void ignore = task.getResult(ApiException.class);
                    // Signed out operation is successful

                    modelContext.getUserModel().delete("service_id");
                    modelContext.getUserModel().delete("google_client_id");

                    connector.terminateGlobalSession(callback);
                } catch (ApiException e) {
                    // Signed out operation failed
                    e.printStackTrace();
                    // When the revoke fails, the stored IDs and the backend session are left in
                    // place.
                    callback.onFailure(e);
                } catch (PreferencesException e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }
            }
        });
    }
}
