/* Stand-in for Google Sign-In (play-services-auth): its sign-in screen. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.tortano.epaper.android.uni.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in the account whose e-mail address the user enters: it returns an id token for the
 * requested client id, an unsigned JWT {"iss":"https://accounts.google.com","aud":client id,
 * "sub":..,"email":..} that the backend stand-in reads.
 */
public class StandInSignInActivity extends Activity {
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.standin_google_sign_in);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        email = new EditText(this);
        email.setId(R.id.standin_google_email_field);
        email.setHint(R.string.standin_google_email);
        Button signIn = new Button(this);
        signIn.setId(R.id.standin_google_sign_in_button);
        signIn.setText(R.string.standin_google_sign_in);
        signIn.setOnClickListener(v -> signIn(email.getText().toString().trim()));
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }

    private void signIn(String address) {
        if (address.isEmpty()) {
            email.setError(getString(R.string.standin_google_email));
            return;
        }
        String idToken;
        try {
            // Unlike a Google id token, this one has no expiry or issue time, and its sub is the
            // hex hash code of the lower-cased address rather than an id that Google assigns to
            // the account.
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", getIntent().getStringExtra(GoogleSignIn.EXTRA_CLIENT_ID))
                    .put("sub", Integer.toHexString(address.toLowerCase().hashCode()))
                    .put("email", address);
            idToken = encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GoogleSignIn.preferences(this).edit().putString(GoogleSignIn.EXTRA_EMAIL, address)
                .putString(GoogleSignIn.EXTRA_ID_TOKEN, idToken).commit();
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, address).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken));
        finish();
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
