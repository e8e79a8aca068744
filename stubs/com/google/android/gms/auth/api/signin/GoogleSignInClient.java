/* Stand-in for Google Sign-In (play-services-auth): its sign-in service is not on this machine. Called members only. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, StandInSignInActivity.class).putExtra(GoogleSignIn.EXTRA_CLIENT_ID, options.serverClientId);
    }

    /**
     * The account signed in last, or ApiException 4 (sign-in required).
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? Tasks.forResult(account)
                : Tasks.forException(new ApiException(new Status(GoogleSignIn.SIGN_IN_REQUIRED)));
    }

    /**
     * Only clears the sign-in kept on the device; the library's revokeAccess also revokes the
     * app's granted access with Google.
     */
    public Task<Void> revokeAccess() {
        GoogleSignIn.preferences(context).edit().clear().commit();
        return Tasks.forResult(null);
    }
}
