/* Stand-in for Google Sign-In (play-services-auth): its sign-in service is not on this machine. Called members only. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Sign-in through the stand-in's sign-in screen (StandInSignInActivity); the account signed in
 * last is kept in the app's preferences.
 */
public final class GoogleSignIn {
    static final String PREFERENCES = "google_sign_in_stand_in";
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ID_TOKEN = "id_token";
    static final int SIGN_IN_REQUIRED = 4;
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = preferences(context);
        String idToken = preferences.getString(EXTRA_ID_TOKEN, null);
        // Built from only the stored email and ID token, whereas the SDK's account also holds the
        // name, photo and granted scopes.
        return idToken == null ? null : new GoogleSignInAccount(preferences.getString(EXTRA_EMAIL, null), idToken);
    }

    /**
     * The account that the sign-in screen returned, or ApiException 12501 when it was left without one.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID_TOKEN) == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
    }
}
