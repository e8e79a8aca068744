/*
 * Covers Google, Apple and SSO sign-in, each ending in sessions stored in the UserModel. setUp
 * gives the backend a cockpit configuration for service-1 with apple for app-1, so Apple sign-in
 * works only for that app. The Google flow runs the sign-in screen the provider launched and hands
 * its result back through onActivityResult. The Apple flow waits for the dialog WebView the
 * provider opens (ShadowLoadingWebView) and feeds URLs to its WebViewClient. The last test opens a
 * global SSO session and turns a ticket into a service session through
 * C1ConnectorServiceSessionMessageHandler.
 */
package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.prirovan.connector.sdk.StandIns.Result;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAppleSignInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGoogleSignInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSSOSessionResponse;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.signin.C1ConnectorAppleProvider;
import com.prirovan.connector.sdk.model.signin.C1ConnectorGoogleProvider;
import com.prirovan.connector.sdk.remoting.C1ConnectorWebServiceException;
import com.prirovan.connector.sdk.web.C1ConnectorServiceSessionMessageHandler;

import de.tortano.epaper.android.uni.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.c1.AppleIdPage;
import standin.c1.C1Backend;

/** Job 2: external SSO, Google and Apple sign-in, and the web page's service session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIns.ShadowLoadingWebView.class)
public class SignInTest {
    private C1Backend backend;
    private C1Connector connector;
    private UserModel user;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = new C1Backend(null, null).start();
        // Without this entry for app-1 the Apple sign-in is refused, as the last Apple test shows
        // for app-2.
        backend.addCockpitConfiguration("service-1", "apple", "app-1");
        connector = StandIns.connector(StandIns.settings(backend));
        user = connector.getModelContext().getUserModel();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void googleSignInEndsInAServiceSession() throws Exception {
        C1ConnectorGoogleProvider google = connector.getC1ConnectorGoogleProvider();
        Result<C1ConnectorGoogleSignInResponse> signIn = new Result<>();
        google.signIn(activity, "service-1", "client-1", signIn);
        // The provider launches its sign-in screen for a result; that intent is used to build the
        // screen.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<StandInSignInActivity> page = Robolectric.buildActivity(StandInSignInActivity.class, screen).setup();
        ((EditText) page.get().findViewById(R.id.standin_google_email_field)).setText("carl@example.org");
        page.get().findViewById(R.id.standin_google_sign_in_button).performClick();
        // onActivityResult claims the sign-in request code, and the screen's result then completes
        // the pending signIn.
        assertTrue(google.onActivityResult(C1ConnectorGoogleProvider.REQUEST_CODE_SIGN_IN,
                shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent()));

        C1ConnectorGoogleSignInResponse response = signIn.get().data;
        assertEquals("client-1", response.getGoogleClientId());
        // The service session id stored on the user is the one the response reports.
        assertEquals(user.getSessionServiceId(), response.getServiceSessionId());
        assertEquals(user.getUserId(), response.getSessionResponse().getSession().getUser().getId());
        // The provider keeps the id token it returned.
        assertEquals(response.getIdToken(), google.getIdentifierToken());
    }

    @Test
    public void googleSignInLeftWithoutAnAccountFails() throws Exception {
        Result<C1ConnectorGoogleSignInResponse> signIn = new Result<>();
        connector.getC1ConnectorGoogleProvider().signIn(activity, "service-1", "client-1", signIn);
        // A cancelled result with no data fails the sign-in, and no session is stored.
        connector.getC1ConnectorGoogleProvider().onActivityResult(C1ConnectorGoogleProvider.REQUEST_CODE_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertNotNull(signIn.get().failure);
        assertEquals(null, user.getSessionId());
    }

    @Test
    public void appleSignInThroughItsPageAndTheRedirect() throws Exception {
        C1ConnectorAppleProvider apple = connector.getC1ConnectorAppleProvider();
        Result<C1ConnectorAppleSignInResponse> signIn = new Result<>();
        String[] incomplete = new String[2];
        // This callback receives the names when Apple supplies none, so the app can ask the user.
        apple.signIn("web.client", "app-1", activity, "service-1", (first, last) -> {
            incomplete[0] = first;
            incomplete[1] = last;
        }, signIn);
        // The dialog appears only after signIn has checked the configuration, so the test waits
        // for it.
        StandIns.await(() -> StandIns.dialogWebView() != null);
        WebView page = StandIns.dialogWebView();

        // the page's own steps (e.g. its form) load in the page; only the redirect is taken over
        WebResourceRequest step = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://appleid.apple.com/auth/authorize/2fa"));
        // false leaves the URL for the WebView to load itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, step));

        // no name from Apple (a returning user, nothing stored): the app is asked for it, then finishes the sign-in
        String redirect = AppleIdPage.signIn(shadowOf(page).getLastLoadedUrl(), null, null, "dora@example.org");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        // With no name given, the callback gets an empty first name and the sign-in waits for
        // finishSignIn.
        assertEquals("", incomplete[0]);
        apple.finishSignIn("Dora", "Falk");
        C1ConnectorAppleSignInResponse response = signIn.get().data;
        assertEquals("Dora", response.getFirstName());
        assertEquals(user.getSessionServiceId(), response.getServiceSessionId());
        // The backend confirms the current user's Apple refresh token as valid.
        assertEquals(true, ((com.prirovan.connector.sdk.datamodel.responses.C1ValidateAppleRefreshtokenResult)
                StandIns.call(r -> apple.validateCurrentUser("service-1", r)).data).isValid());
    }

    @Test
    public void appleRedirectWithErrorsFails() throws Exception {
        Result<C1ConnectorAppleSignInResponse> signIn = new Result<>();
        connector.getC1ConnectorAppleProvider().signIn("web.client", "app-1", activity, "service-1", null, signIn);
        StandIns.await(() -> StandIns.dialogWebView() != null);
        WebView page = StandIns.dialogWebView();
        // The redirect carries status=error and a URL-encoded JSON array of errors.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, backend.getApiBaseUrl()
                + "apple/redirect/result?status=error&errors=%5B%22user_cancelled%22%5D");
        // The failure is a C1ConnectorWebServiceException whose JSON includes the reported error.
        assertTrue(signIn.get().failure.getMessage(), signIn.failure instanceof C1ConnectorWebServiceException);
        assertTrue(((C1ConnectorWebServiceException) signIn.failure).getJson().contains("user_cancelled"));
    }

    @Test
    public void appleSignInNotEnabledForTheAppFails() throws Exception {
        Result<C1ConnectorAppleSignInResponse> signIn = new Result<>();
        // app-2 has no configuration, so the sign-in fails before any dialog opens.
        connector.getC1ConnectorAppleProvider().signIn("web.client", "app-2", activity, "service-1", null, signIn);
        assertNotNull(signIn.get().failure);
        assertEquals(null, StandIns.dialogWebView());
    }

    @Test
    public void ssoSessionsAndTheWebPagesServiceTicket() throws Exception {
        StandIns.call(r -> connector.getWebService().registerUser("eva", "pw", null, null, null, null, null, null, null, null, r));
        String userId = user.getUserId();
        C1ConnectorSSOSessionResponse sso = (C1ConnectorSSOSessionResponse) StandIns.call(r ->
                connector.getWebService().createGlobalSSOSession(userId, "partner", "token-1", null, null, r)).data;
        assertEquals(sso.getSession_id(), user.getSessionId());

        StandIns.call(r -> connector.createServiceTicket("service-1", r));
        String ticket = user.getServiceTicket();
        // With the stored ticket deleted, the only ticket available is the one inside the message.
        user.delete("service_ticket");
        Result<C1ConnectorSessionResponse> bridge = new Result<>();
        new C1ConnectorServiceSessionMessageHandler(connector, bridge)
                .auth("{\"service_id\":\"service-1\",\"session\":{\"service_ticket\":\"" + ticket + "\"}}");
        assertEquals(userId, bridge.get().data.getSession().getUser().getId());
        Result<C1ConnectorSessionResponse> broken = new Result<>();
        // A message without a session part ends in a failure.
        new C1ConnectorServiceSessionMessageHandler(connector, broken).auth("{\"service_id\":\"service-1\"}");
        assertNotNull(broken.get().failure);
    }
}
