/* Stand-in for Google Sign-In (play-services-auth): its sign-in service is not on this machine. Called members only. */
package com.google.android.gms.auth.api.signin;

/**
 * The signed-in account.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
