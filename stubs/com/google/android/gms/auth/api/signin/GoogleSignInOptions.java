/* Stand-in for Google Sign-In (play-services-auth): its sign-in service is not on this machine. Called members only. */
package com.google.android.gms.auth.api.signin;

/**
 * What the sign-in asks for: the id token is issued for the server client id.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String serverClientId;

    private GoogleSignInOptions(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /**
         * Has no effect here; the library's requestEmail adds the e-mail address to what the
         * sign-in asks for.
         */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId);
        }
    }
}
