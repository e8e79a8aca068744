/* Stand-in for Apple's sign-in page (appleid.apple.com/auth/authorize): not on this machine. */
package standin.c1;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The person signing in on Apple's authorize page: for the page's client_id, redirect_uri and
 * state it issues an authorization code and an id token (an unsigned JWT {"iss":
 * "https://appleid.apple.com","aud":client id,"sub":..,"email":..}) and, as the page's form_post
 * does, posts them with the user's name (none when it is null) to the redirect_uri. Returns where the backend then sends
 * the web view (its Location).
 */
public final class AppleIdPage {
    private AppleIdPage() {
    }

    public static String signIn(String authorizeUrl, String firstName, String lastName, String email) throws IOException {
        Uri page = Uri.parse(authorizeUrl);
        String clientId = page.getQueryParameter("client_id");
        String redirectUri = page.getQueryParameter("redirect_uri");
        if (clientId == null || clientId.isEmpty() || redirectUri == null || !"form_post".equals(page.getQueryParameter("response_mode"))) {
            throw new IOException("not an authorize request: " + authorizeUrl);
        }
        String form;
        try {
            // The subject comes from a hash of the email, unlike Apple, whose sub is an identifier
            // it assigns that does not follow from the email.
            JSONObject payload = new JSONObject().put("iss", "https://appleid.apple.com").put("aud", clientId)
                    .put("sub", "apple." + Integer.toHexString(email.toLowerCase().hashCode())).put("email", email);
            JSONObject user = new JSONObject().put("name", firstName == null ? null // a returning user: Apple sends no name
                    : new JSONObject().put("firstName", firstName).put("lastName", lastName)).put("email", email);
            // The id token is unsigned (alg none, empty signature), unlike Apple, which signs its
            // id tokens.
            form = "code=" + UUID.randomUUID() + "&state=" + C1Backend.encode(page.getQueryParameter("state"))
                    + "&id_token=" + C1Backend.encode(encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".")
                    + "&user=" + C1Backend.encode(user.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        HttpURLConnection post = (HttpURLConnection) new URL(redirectUri).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestMethod("POST");
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() / 100 != 3) {
            throw new IOException("redirect_uri answered " + post.getResponseCode());
        }
        return post.getHeaderField("Location");
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
