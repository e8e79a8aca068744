/*
 * Runs Sign in with Apple in an Android WebView dialog and turns the result into connector
 * sessions. signIn stores the caller's ids, activity and callbacks, then
 * validateCockpitConfiguration checks that the provider is enabled and fetches the redirect URI
 * before the authorize URL is built and loaded. AppleWebViewClient catches navigations to that
 * redirect URI, copies the tokens and the user JSON from the query into the UserModel, and builds
 * signinResult. If a name is empty, the IncompleteMasterdataInterface is asked and the flow waits
 * for finishSignIn. handleSignInResult then chains oAuthLoginApple, createServiceTicket and
 * createServiceSession, and every outcome goes to the stored signInCallback, so signIn must come
 * first.
 */
package com.prirovan.connector.sdk.model.signin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAppleSignInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorOAuthLoginResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ValidateAppleRefreshtokenResult;
import com.prirovan.connector.sdk.datamodel.responses.C1ValidateCockpitConfigurationResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.AppleSigninResult;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.C1ConnectorWebServiceException;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.util.Debug;
import com.prirovan.connector.sdk.view.AppleSignInButton;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C1ConnectorAppleProvider {

	private Context context;
	private static final String TOKENURL = "https://appleid.apple.com/auth/token";
	private static final String AUTHURL = "https://appleid.apple.com/auth/authorize";
	/**
	 * Replaced by the cockpit validation response before the dialog opens; both the authorize URL
	 * and the WebViewClient's prefix checks read it.
	 */
	private String redirectUri = "";
	private static final String RESPONSE_TYPE = "code";
	private static final String RESPONSE_MODE = "form_post";
	/**
	 * Already percent-encoded because getFullAuthUrl concatenates it straight into the query
	 * string with no further encoding.
	 */
	private static final String SCOPE = "name%20email";

	private static final String PROVIDER_ID = "apple";
	public String appleAuthCode;
	public Dialog appleDialog;
	public String appleClientSecret;

	/**
	 * Stays null until handleUrl parses a successful redirect; handleSignInResult and finishSignIn
	 * return without doing anything while it is null.
	 */
	AppleSigninResult signinResult = null;

	C1Connector connector;

	private WebService webService;
	ModelContext modelContext;
	String serviceId;
	private String clientId;
	private IncompleteMasterdataInterface incompleteMasterdataInterface;
	private Activity activity;
	public static final int REQUEST_CODE_SIGN_IN = 1018;
	WebServiceCallback<C1ConnectorAppleSignInResponse> signInCallback;

	/**
	 * Ignores every outcome; passed to signOut after a failed or cancelled login so that the
	 * sign-out result never reaches the caller's callback.
	 */
	WebServiceCallback<Void> voidCallback = new WebServiceCallback<Void>() {

		@Override
		public void onCancel() {
		}

		@Override
		public void onFailure(Exception exception) {
		}

		@Override
		public void onSuccess(ApiResponseStatus status, Void response) {
		}
	};

	/**
	 * Called with the names as received whenever the first or last name is empty; the flow only
	 * resumes when finishSignIn is called with both names filled.
	 */
	public interface IncompleteMasterdataInterface {
		void connectorDidReceiveIncompleteMasterdata(String firstname,
													 String lastname);
	}
	public C1ConnectorAppleProvider(Context context, C1Connector connector,
									WebService webService, ModelContext modelContext) {
		this.context = context;
		this.connector = connector;
		this.webService = webService;
		this.modelContext = modelContext;
	}

	/**
	 * Each call makes a new random state value, and every part, including clientId and
	 * redirectUri, is inserted as given without URL encoding.
	 */
	private String getFullAuthUrl() {
		String state = UUID.randomUUID().toString();
		return AUTHURL + "?"
				+ "response_type="
				+ RESPONSE_TYPE
				+"&v=1.1.6"
				+ "&response_mode="
				+ RESPONSE_MODE
				+ "&client_id="
				+ clientId
				+ "&scope=" + SCOPE
				+ "&state=" + state
				+ "&redirect_uri=" + redirectUri;
	}


	public String getUserId() {
		return modelContext.getUserModel().getUserId();
	}

	/**
	 * Each of the three nested calls starts only when the previous one succeeds. Only a failed or
	 * cancelled login signs out of the global session before reporting; failures in the ticket or
	 * session stage are passed on without signing out.
	 */
	private void handleSignInResult() {
		if (signinResult == null) {
			return;
		}
		try {
			String idToken = signinResult.getIdToken();
			webService.oAuthLoginApple(serviceId,idToken,signinResult.getFirstName(),signinResult.getLastName(),new WebServiceCallback<C1ConnectorOAuthLoginResponse>() {

				@Override
				public void onCancel() {
					signOut(voidCallback);
					signInCallback.onCancel();
				}
				@Override
				public void onFailure(Exception exception) {
					signOut(voidCallback);
					signInCallback.onFailure(exception);
				}

				@Override
				public void onSuccess(ApiResponseStatus status, final C1ConnectorOAuthLoginResponse response) {
					// These ids are set as soon as login succeeds, so they stay on the UserModel
					// even if the ticket or session stage fails afterwards.
					modelContext.getUserModel().setUserId(response.getUser().getId());
					modelContext.getUserModel().setSessionId(response.getSession().getId());
					try {
						connector.createServiceTicket(serviceId, new WebServiceCallback<C1ConnectorGetServiceTicketResponse>() {
							@Override
							public void onCancel() {
								signInCallback.onCancel();
							}

							@Override
							public void onFailure(Exception exception) {
								signInCallback.onFailure(exception);
							}

							@Override
							public void onSuccess(ApiResponseStatus status, C1ConnectorGetServiceTicketResponse ticketResponse) {
								// create c1Connector service session

								try {
									connector.createServiceSession(serviceId, new WebServiceCallback<C1ConnectorSessionResponse>() {

										@Override
										public void onCancel() {
											signInCallback.onCancel();
										}

										@Override
										public void onFailure(Exception exception) {
											signInCallback.onFailure(exception);
										}

										@Override
										public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse sessionResponse) {
											// Combines both sessions: the login session id from
											// the outer response and the service session id from
											// sessionResponse, plus the tokens and names held in
											// signinResult.
											signInCallback.onSuccess(status, new C1ConnectorAppleSignInResponse(signinResult.isCancelled(), serviceId,
													idToken, signinResult.getRefreshToken(),
													signinResult.getFirstName(), signinResult.getLastName(),
													signinResult.getEmail(), response.getSession().getId(),
													sessionResponse.getSession().getId(), signinResult.getTrackingId(), sessionResponse));

										}
									});
								} catch (PreferencesException e) {
									e.printStackTrace();
									signInCallback.onFailure(e);

								}

							}
						});
					} catch (PreferencesException e) {
						e.printStackTrace();
						signInCallback.onFailure(e);

					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			signInCallback.onFailure(e);
		}
	}



	public AppleSignInButton createSignInButton() {
		return new AppleSignInButton(context);
	}

	/**
	 * Both names must be non-null. finishSignIn("Ana", "") calls the interface again with ("Ana",
	 * "") and returns, leaving signinResult unchanged.
	 */
	public void finishSignIn(String firstname, String lastname) {
		if (firstname.isEmpty() || lastname.isEmpty()) {
			incompleteMasterdataInterface.connectorDidReceiveIncompleteMasterdata(firstname, lastname);
			return;
		}
		if (signinResult == null) {
			return ;
		}
		signinResult.setFirstName(firstname);
		signinResult.setLastName(lastname);
		handleSignInResult();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupAppleWebViewDialog(String url) {
		// Needs the activity stored by signIn. The dialog first shows only a progress bar; the
		// WebView is not attached until onPageFinished swaps it in, and JavaScript is enabled so
		// the authorization page can run.
		appleDialog = new Dialog(activity);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setPadding(100, 100, 100, 100);
		appleDialog.setContentView(progressBar);
		WebView appleWebView = new WebView(context);
		appleWebView.setVerticalScrollBarEnabled(false);
		appleWebView.setHorizontalScrollBarEnabled(false);
		appleWebView.setWebViewClient(new AppleWebViewClient());
		appleWebView.getSettings().setJavaScriptEnabled(true);
		appleDialog.show();
		appleWebView.loadUrl(url);
	}

	/**
	 * Only stores state and starts validation; the dialog opens only if
	 * validateCockpitConfiguration succeeds and reports the provider as enabled.
	 */
	public void signIn(final String clientId, final String appId, Activity activity, final String serviceId,
					   IncompleteMasterdataInterface incompleteMasterdataInterface,
					   WebServiceCallback<C1ConnectorAppleSignInResponse> signInCallback) {
		this.clientId = clientId;
		this.serviceId = serviceId;
		this.signInCallback = signInCallback;
		this.activity = activity;
		this.incompleteMasterdataInterface =incompleteMasterdataInterface;
		 validateCockpitConfiguration(serviceId, PROVIDER_ID, appId);


	}

	/**
	 * A PreferencesException thrown while starting termination is reported to the same callback,
	 * so the caller hears of failure either way.
	 */
	public void signOut(WebServiceCallback<Void> callback) {
		try {
			connector.terminateGlobalSession(callback);
		} catch (PreferencesException e) {
			e.printStackTrace();
			callback.onFailure(e);
		}
	}

	public class AppleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url){
			if (url.startsWith(redirectUri)) {
				handleUrl(url);
				if (url.contains("/result")) {
					appleDialog.dismiss();
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request){
			if (request.getUrl().toString().startsWith(redirectUri)) {
				handleUrl(request.getUrl().toString());
				if (request.getUrl().toString().contains("/result")) {
					appleDialog.dismiss();
				}
				return true;
			}
			return false;
		}

		/**
		 * An error redirect's "errors" parameter has every '+' removed and is parsed as a JSON
		 * array, then wrapped as {"status":"error","errors":[...]} in the exception message; a
		 * parse failure is reported as the JSONException instead.
		 */
		private void handleUrl(String url) {

			Uri uri = Uri.parse(url);
			if (url.contains("?status=error")) {
				String errResult = uri.getQueryParameter("errors");
				 errResult = errResult.replace("+","");
				Debug.error(errResult);

				try {
					JSONArray jErrors = null;

					jErrors = new JSONArray(errResult);


					JSONObject errorObject = new JSONObject();
					errorObject.put("status", "error");
					errorObject.put("errors" , jErrors);

					C1ConnectorWebServiceException e = new C1ConnectorWebServiceException(errorObject.toString(), "", -1);
					signInCallback.onFailure(e);
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					signInCallback.onFailure(jsonException);
				}
			} else {
				// Tokens are copied to the UserModel first, so they are kept even if parsing the
				// user JSON fails below.
				UserModel user = modelContext.getUserModel();
				user.setAppleAccessToken(uri.getQueryParameter("access_token"));
				user.setAppleIdToken(uri.getQueryParameter("id_token"));
				user.setAppleRefreshToken(uri.getQueryParameter("refresh_token"));
				try {
					JSONObject userJson = new JSONObject(uri.getQueryParameter("user"));

					String firstName;
					String lastName;
					String email = "";

					// When the user JSON has no "name", the names stored on the UserModel by an
					// earlier redirect are reused; a JSON with "name" overwrites them.
					if (userJson.has("name")) {
						firstName = userJson.getJSONObject("name").getString("firstName");
						lastName = userJson.getJSONObject("name").getString("lastName");
						user.setAppleUserFirstName(firstName);
						user.setAppleUserLastName(lastName);
					}
					else {
						firstName = user.getAppleUserFirstName();
						lastName = user.getAppleUserLastName();
					}

					if (userJson.has("email")) {
						email =  userJson.getString("email");
					}

					// Built before the name check so that finishSignIn can later fill in missing
					// names on this same result.
					signinResult = new AppleSigninResult(false, user.getAppleIdToken(),
							firstName, lastName, email, user.getAppleRefreshToken(), user.getTrackingId());

					// Stops here; nothing is sent until finishSignIn supplies both names.
					if (firstName.isEmpty() || lastName.isEmpty()) {
						incompleteMasterdataInterface.connectorDidReceiveIncompleteMasterdata(firstName, lastName);
						return;
					}

					handleSignInResult();

				}catch (JSONException e){
					e.printStackTrace();
					signInCallback.onFailure(e);
				}
			}
		}

		/**
		 * Runs after every page load; each time it puts the WebView in place of the dialog's
		 * current content and makes the dialog fill the window.
		 */
		@Override
		public void onPageFinished (WebView view, String url){
			super.onPageFinished(view, url);
			Rect windowRect = new Rect();        // get current windows size
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);

			// show the webview in the dialog and let it fill the window
			appleDialog.setContentView(view);
			appleDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		}
	}
	
	/**
	 * redirectUri is assigned before getFullAuthUrl runs because the URL and the WebViewClient
	 * both depend on it. A disabled provider fails with a message naming serviceId and appId.
	 */
	public void validateCockpitConfiguration(String serviceId, final String providerId, String appId ){
	
		webService.validateCockpitConfiguration(serviceId, providerId, appId, new WebServiceCallback<C1ValidateCockpitConfigurationResponse>() {

			@Override
			public void onCancel() {
				Debug.error("Validation cancelled");
				signInCallback.onCancel();
			}

			@Override
			public void onFailure(Exception exception) {
				Debug.error("failed to validate cockpit configuration");	
				signInCallback.onFailure(exception);
			}

			@Override
			public void onSuccess(ApiResponseStatus status, C1ValidateCockpitConfigurationResponse response) {
				if (response.isEnabled()) {
					redirectUri = response.getWebview_redirect_uri();
					setupAppleWebViewDialog(getFullAuthUrl());
				} else {
					signInCallback.onFailure(new Exception("Sign in with Apple is not enabled for " + serviceId + "/" + appId));
				}

			}
		});
	}

	/**
	 * Uses the refresh token stored by an earlier redirect and takes serviceId directly, so it
	 * does not depend on signIn having run in this instance.
	 */
	public void validateCurrentUser(String serviceId, WebServiceCallback<C1ValidateAppleRefreshtokenResult> callback) {
		String appleRefreshToken = modelContext.getUserModel().getAppleRefreshToken();
		webService.validateCurrentUser(serviceId, PROVIDER_ID, appleRefreshToken, callback);

	}
}
