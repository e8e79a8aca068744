/*
 * Wraps HttpURLConnection in blocking helpers. open() sets the timeouts. request() sends an
 * optional body, turns any status but 200 into an IOException and reads the whole answer into
 * memory. getJson and post build on request(). loadIssueList adds the product filter to a list URL
 * and parses count and issues from the answer. Every call blocks, and the shown callers
 * (IssueCheckTask, IssueListTask) run them in background tasks.
 */
package com.obnomex.p4p;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The app's backend over HTTP. Requests are plain GETs and POSTs; answers are JSON:
 * config (AppConfig.configUrl), session ("session?account=.."), issue lists (a content item's
 * issueListUrl, "?product=.."), cloud pages and bookmarks ("cloud/..") and stats ("stats").
 */
public class Backend {

    /** An in-app purchase command that the backend hands to the app (e.g. "restore"). */
    public static class IapCommand {
        public final String command;

        public IapCommand(String command) {
            this.command = command;
        }
    }

    /**
     * A status paired with the parsed payload. loadIssueList always sets 200, because any other
     * status has already thrown in request().
     */
    public static class Response<T> {
        public final int status;
        public final T data;

        public Response(int status, T data) {
            this.status = status;
            this.data = data;
        }
    }

    /** One answer of an issue list: the list's size and the issues (as the session lists them). */
    public static class IssueListData {
        public final int count;
        public final JSONArray issues;

        public IssueListData(int count, JSONArray issues) {
            this.count = count;
            this.issues = issues;
        }
    }

    /**
     * Used for both the connect timeout and the read timeout of every connection, in milliseconds.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Concatenates without adding a separator, so serverUrl and path must already meet with the
     * right slash.
     */
    public static String url(String path) {
        return AppConfig.instance.serverUrl + path;
    }

    /**
     * Encodes as form data in UTF-8, so a space becomes "+". Null encodes as the empty string. The
     * checked exception for an unknown charset name cannot occur for "UTF-8" and is rethrown
     * unchecked.
     */
    public static String query(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The string at key; null when it is missing or JSON null (optString would give "null"). */
    public static String string(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    public static JSONObject getJson(String url) throws Exception {
        // Decodes the whole body as UTF-8. A body that is not a JSON object throws JSONException.
        return new JSONObject(new String(request("GET", url, null, null), StandardCharsets.UTF_8));
    }

    public static byte[] post(String url, byte[] body, String contentType) throws IOException {
        return request("POST", url, body, contentType);
    }

    /**
     * Callers that stream the body themselves (ContentPreloader) use this directly and must
     * disconnect the connection afterwards.
     */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        return c;
    }

    private static byte[] request(String method, String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection c = open(url);
        try {
            c.setRequestMethod(method);
            // Only a call with a body switches the connection to output. The GETs from getJson
            // pass null and send nothing.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request and waits for the status line.
            int status = c.getResponseCode();
            // Any other status throws, even other 2xx codes such as 204.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + url + ": HTTP " + status);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                // Copies 8 KB at a time into memory until read reports the end of the stream.
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                return buf.toByteArray();
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            c.disconnect();
        }
    }

    /** One issue list; null product id lists all of them. */
    public static Response<IssueListData> loadIssueList(String listUrl, String productId) throws Exception {
        // Uses "&" when the list URL already has a query. For example, "list?x=1" with product "a
        // b" gives "list?x=1&product=a+b", while "list" gives "list?product=a+b".
        String url = productId == null ? listUrl : listUrl + (listUrl.contains("?") ? "&" : "?") + "product=" + query(productId);
        JSONObject o = getJson(url);
        // count falls back to 0 and issues to null when the answer lacks them, so callers must
        // check issues for null.
        return new Response<>(HttpURLConnection.HTTP_OK, new IssueListData(o.optInt("count", 0), o.optJSONArray("issues")));
    }
}
