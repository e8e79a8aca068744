/* Stand-in for the C1 Connector backend (the API and CIP servers the SDK talks to): not on this machine. */
package standin.c1;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working C1 backend on 127.0.0.1: the API under /api/ and the in-app purchase API (CIP)
 * under /cip/, with the paths of the SDK's C1Service and C1CipService. It keeps users, sessions,
 * tickets, devices, tracking events, bookmarks, purchases, offers and sign-in tokens in memory and
 * answers from them. With a client secret it verifies each request's HMAC signature and date.
 * Google and Apple id tokens are read, not checked cryptographically.
 */
public class C1Backend {
    private static final long MAX_CLOCK_SKEW_MS = 5 * 60 * 1000;

    private final HttpServer server;
    private final String clientKey;
    private final String clientSecret;
    private final List<Route> routes = new ArrayList<>();

    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> globalSessions = new ConcurrentHashMap<>();
    private final Map<String, String[]> serviceTickets = new ConcurrentHashMap<>();
    private final Map<String, String[]> serviceSessions = new ConcurrentHashMap<>();
    private final Map<String, String> loginTickets = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> trackingProperties = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> purchases = new ConcurrentHashMap<>();
    private final List<JSONObject> offers = new ArrayList<>();
    private final List<String> cockpitConfigurations = new ArrayList<>();
    private final Map<String, String> appleRefreshTokens = new ConcurrentHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();

    /**
     * @param clientSecret the secret that requests are signed with; null accepts unsigned requests
     */
    public C1Backend(String clientKey, String clientSecret) throws IOException {
        this(clientKey, clientSecret, 0);
    }

    /** @param port 0 picks a free one */
    public C1Backend(String clientKey, String clientSecret, int port) throws IOException {
        this.clientKey = clientKey;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        defineRoutes();
    }

    public C1Backend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getApiBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public String getCipBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cip/";
    }

    /** An in-app offer of the store's app (its id is the store's product id). */
    public synchronized void addOffer(String storeId, String appId, String offerId) {
        offers.add(json("offer_id", offerId, "store_id", storeId, "app_id", appId));
    }

    /** Enables a sign-in provider (e.g. "apple") for a service and app. */
    public synchronized void addCockpitConfiguration(String serviceId, String providerId, String appId) {
        cockpitConfigurations.add(serviceId + "/" + providerId + "/" + appId);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private interface Handler {
        Object answer(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)"));
            this.handler = handler;
        }
    }

    private final class Request {
        final HttpExchange exchange;
        final String path;
        final boolean jwt;
        final Map<String, String> query;
        final String body;
        String[] parts;

        Request(HttpExchange exchange, String path, String body) {
            this.exchange = exchange;
            this.jwt = path.startsWith("api/jwt/");
            this.path = jwt ? "api/" + path.substring(8) : path;
            this.query = decodeForm(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        String part(int i) {
            return parts[i];
        }

        JSONObject json() throws JSONException {
            return new JSONObject(body);
        }

        /** The user of the request: by its JWT on jwt/ paths, else by the session header. */
        JSONObject user() throws Answer {
            String userId;
            if (jwt) {
                userId = jwtSubject(exchange.getRequestHeaders().getFirst("JWT"));
            } else {
                userId = sessionUser(exchange.getRequestHeaders().getFirst("session"));
            }
            JSONObject user = userId == null ? null : users.get(userId);
            if (user == null) {
                throw new Answer(401, "no valid session");
            }
            return user;
        }

        /** The user named in the path, who must be the request's user. */
        JSONObject user(String userId) throws Answer {
            JSONObject user = user();
            if (!user.optString("id").equals(userId)) {
                throw new Answer(403, "not this user's data");
            }
            return user;
        }
    }

    private static final class Answer extends Exception {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String text = "";
        try {
            String body = readAll(exchange.getRequestBody());
            verifySignature(exchange, body);
            String path = exchange.getRequestURI().getRawPath().substring(1);
            Request request = new Request(exchange, path, body);
            Object result = null;
            boolean found = false;
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(request.path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    request.parts = new String[matcher.groupCount()];
                    for (int i = 0; i < request.parts.length; i++) {
                        request.parts[i] = URLDecoder.decode(matcher.group(i + 1), "UTF-8");
                    }
                    synchronized (this) {
                        result = route.handler.answer(request);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new Answer(404, "no route " + exchange.getRequestMethod() + " " + path);
            }
            if (result == null) {
                status = 204;
            } else if (result instanceof String) {
                status = 302;
                exchange.getResponseHeaders().set("Location", (String) result);
            } else {
                text = result.toString();
            }
        } catch (Answer answer) {
            status = answer.status;
            text = json("status", "error", "message", answer.getMessage()).toString();
        } catch (Exception e) {
            status = 400;
            text = json("status", "error", "message", String.valueOf(e)).toString();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 || status == 302 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 204 && status != 302) {
                out.write(bytes);
            }
        }
    }

    /**
     * Authorization: Signature keyId=..., algorithm=hmac-sha256,headers=request-line host date[ content-md5],signature=...
     * over "METHOD path[?query] HTTP/1.1\nhost: ..\ndate: ..[\ncontent-md5: ..]".
     */
    private void verifySignature(HttpExchange exchange, String body) throws Exception {
        if (clientSecret == null || exchange.getRequestURI().getPath().startsWith("/api/apple/redirect")) {
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Signature ")) {
            throw new Answer(401, "unsigned request");
        }
        Map<String, String> fields = new HashMap<>();
        for (String field : authorization.substring(10).split(",")) {
            String[] keyValue = field.trim().split("=", 2);
            fields.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        if (!clientKey.equals(fields.get("keyId"))) {
            throw new Answer(401, "unknown key " + fields.get("keyId"));
        }
        String date = exchange.getRequestHeaders().getFirst("Date");
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            if (Math.abs(format.parse(date).getTime() - System.currentTimeMillis()) > MAX_CLOCK_SKEW_MS) {
                throw new Answer(401, "request date too far from the server's time: " + date);
            }
        } catch (ParseException | NullPointerException e) {
            throw new Answer(401, "no valid Date header");
        }
        String query = exchange.getRequestURI().getRawQuery();
        StringBuilder signed = new StringBuilder(exchange.getRequestMethod()).append(' ')
                .append(exchange.getRequestURI().getRawPath()).append(query == null || query.isEmpty() ? "" : "?" + query)
                .append(" HTTP/1.1\nhost: ").append(exchange.getRequestHeaders().getFirst("Host"))
                .append("\ndate: ").append(date);
        if (fields.getOrDefault("headers", "").contains("content-md5")) {
            String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            if (!md5.equals(exchange.getRequestHeaders().getFirst("content-md5"))) {
                throw new Answer(401, "content-md5 does not match the body");
            }
            signed.append("\ncontent-md5: ").append(md5);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (!expected.equals(fields.get("signature"))) {
            throw new Answer(401, "signature does not match");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the API

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void defineRoutes() {
        // sessions and tickets
        route("POST", "api/auth/global_session", r -> {
            JSONObject info = r.json();
            JSONObject user = userByLogin(info.optString("login_name"));
            if (user == null || !user.optString("password").equals(info.optString("password"))) {
                throw new Answer(401, "wrong login name or password");
            }
            return sessionAnswer(newGlobalSession(user), user);
        });
        route("POST", "api/auth/login_ticket", r -> {
            String ticket = newId("LT");
            loginTickets.put(ticket, "");
            return json("login_ticket", ticket);
        });
        route("POST", "api/auth/service_ticket", r -> {
            JSONObject info = r.json();
            String userId = globalSessions.get(info.optString("session_id"));
            if (userId == null) {
                throw new Answer(401, "no global session " + info.optString("session_id"));
            }
            String ticket = newId("ST");
            serviceTickets.put(ticket, new String[]{userId, info.optString("service_id")});
            return json("service_ticket", ticket);
        });
        route("POST", "api/auth/service_session", r -> {
            JSONObject info = r.json();
            String[] ticket = serviceTickets.remove(info.optString("service_ticket"));
            if (ticket == null || !ticket[1].equals(info.optString("service_id"))) {
                throw new Answer(401, "no service ticket for service " + info.optString("service_id"));
            }
            String session = newId("SS");
            serviceSessions.put(session, ticket);
            return sessionAnswer(session, users.get(ticket[0]));
        });
        route("DELETE", "api/auth/global_session/{id}", r -> {
            if (globalSessions.remove(r.part(0)) == null) {
                throw new Answer(404, "no global session " + r.part(0));
            }
            return null;
        });
        route("DELETE", "api/auth/global_session/{id}/service_session/{id}", r -> {
            if (!globalSessions.containsKey(r.part(0)) || serviceSessions.remove(r.part(1)) == null) {
                throw new Answer(404, "no such service session");
            }
            return null;
        });
        route("GET", "api/auth/global_session/{id}", r -> {
            String userId = globalSessions.get(r.part(0));
            if (userId == null) {
                throw new Answer(404, "no global session " + r.part(0));
            }
            return sessionAnswer(r.part(0), users.get(userId));
        });
        route("GET", "api/auth/service_session/{id}/{service}", r -> {
            String[] session = serviceSessions.get(r.part(0));
            if (session == null || !session[1].equals(r.part(1))) {
                throw new Answer(404, "no service session " + r.part(0) + " for " + r.part(1));
            }
            return sessionAnswer(r.part(0), users.get(session[0]));
        });

        // external single sign-on
        route("POST", "api/externalsso/global_session", r -> {
            JSONObject info = r.json();
            JSONObject user = ssoUser(info);
            String session = newGlobalSession(user);
            user.put("sso_" + info.optString("provider_id"), session);
            return json("session_id", session);
        });
        route("POST", "api/externalsso/{service}/{provider}/service_session", r -> {
            JSONObject user = ssoUser(r.json());
            String session = newId("SS");
            serviceSessions.put(session, new String[]{user.getString("id"), r.part(0), r.part(1)});
            return json("session_id", session, "service", session);
        });
        route("DELETE", "api/externalsso/global_session/{provider}", r -> {
            int ended = 0;
            for (JSONObject user : users.values()) {
                Object session = user.remove("sso_" + r.part(0));
                if (session != null && globalSessions.remove(session) != null) {
                    ended++;
                }
            }
            if (ended == 0) {
                throw new Answer(404, "no global session of provider " + r.part(0));
            }
            return null;
        });
        route("DELETE", "api/externalsso/service_session/{id}/{provider}", r -> {
            String[] session = serviceSessions.get(r.part(0));
            if (session == null || session.length < 3 || !session[2].equals(r.part(1))) {
                throw new Answer(404, "no service session " + r.part(0) + " of " + r.part(1));
            }
            serviceSessions.remove(r.part(0));
            return null;
        });
        route("GET", "api/externalsso/service_session/{id}/{provider}", r -> {
            String[] session = serviceSessions.get(r.part(0));
            if (session == null || session.length < 3 || !session[2].equals(r.part(1))) {
                throw new Answer(404, "no service session " + r.part(0) + " of " + r.part(1));
            }
            return null;
        });

        // sign-in with Google or Apple
        route("POST", "api/oauth/login", r -> {
            JSONObject info = r.json();
            String provider = info.optString("provider");
            JSONObject token = idTokenPayload(info.optString("id_token"));
            String issuer = "apple".equals(provider) ? "https://appleid.apple.com" : "https://accounts.google.com";
            if (token == null || !issuer.equals(token.optString("iss"))) {
                throw new Answer(401, "not a " + provider + " id token");
            }
            JSONObject user = userByField(provider + "_sub", token.getString("sub"));
            if (user == null) {
                user = newUser(token.optString("email"), null, token.optString("email"),
                        info.optString("first_name", null), info.optString("last_name", null));
                user.put(provider + "_sub", token.getString("sub"));
            }
            trackUser(info.optString("tracking_id", null), user);
            String session = newGlobalSession(user);
            return json("user", json("id", user.getString("id")), "session", json("id", session));
        });
        route("GET", "api/cockpit/{service}/{provider}/{app}", r -> {
            boolean enabled = cockpitConfigurations.contains(r.part(0) + "/" + r.part(1) + "/" + r.part(2));
            return json("enabled", enabled, "webview_redirect_uri", enabled ? getApiBaseUrl() + "apple/redirect" : null);
        });
        // Apple posts the sign-in here (form_post); the app's web view is sent on with the tokens
        route("POST", "api/apple/redirect", r -> {
            Map<String, String> form = decodeForm(r.body);
            JSONObject token = idTokenPayload(form.get("id_token"));
            if (token == null || form.get("code") == null) {
                JSONArray errors = new JSONArray().put(json("code", "invalid_grant", "message", "no authorization"));
                return getApiBaseUrl() + "apple/redirect/result?status=error&errors=" + encode(errors.toString());
            }
            String refreshToken = newId("RT");
            appleRefreshTokens.put(refreshToken, token.getString("sub"));
            return getApiBaseUrl() + "apple/redirect/result?access_token=" + encode(newId("AT"))
                    + "&id_token=" + encode(form.get("id_token")) + "&refresh_token=" + encode(refreshToken)
                    + "&user=" + encode(form.getOrDefault("user", "{}"));
        });
        route("POST", "api/oauth/{service}/{provider}/{app}/validate", r ->
                json("valid", appleRefreshTokens.containsKey(r.json().optString("refresh_token"))));

        // the user's account
        route("POST", "api/user/register", r -> {
            JSONObject info = r.json();
            if (userByLogin(info.optString("login_name")) != null) {
                throw new Answer(409, "login name " + info.optString("login_name") + " is taken");
            }
            JSONObject user = newUser(info.optString("login_name"), info.optString("password"), info.optString("email", null),
                    info.optString("first_name", null), info.optString("last_name", null));
            return json("user", json("id", user.getString("id")));
        });
        route("DELETE", "api/user/account", r -> {
            String userId = r.user().getString("id");
            users.remove(userId);
            globalSessions.values().removeIf(userId::equals);
            serviceSessions.values().removeIf(session -> session[0].equals(userId));
            return null;
        });
        route("GET", "api/user/account/state", r -> json("state", r.user().optString("state", "active")));
        route("GET", "api/user/account/state/{service}", r ->
                json("state", r.user().optJSONObject("service_states").optString(r.part(0), "active")));
        route("PUT", "api/user/account/state/(active|inactive|locked|unlocked)", r -> {
            r.user().put("state", r.part(0));
            return json("state", r.part(0));
        });
        route("PUT", "api/user/account/state/{service}/(active|inactive|locked|unlocked)", r -> {
            r.user().getJSONObject("service_states").put(r.part(0), r.part(1));
            return json("state", r.part(1));
        });
        route("GET", "api/user/login", r -> json("login_name", r.user().opt("login_name"), "alias", r.user().opt("alias")));
        route("PUT", "api/user/login/name", r -> {
            JSONObject user = r.user();
            String loginName = r.json().getString("login_name");
            JSONObject other = userByLogin(loginName);
            if (other != null && other != user) {
                throw new Answer(409, "login name " + loginName + " is taken");
            }
            user.put("login_name", loginName);
            return null;
        });
        route("PUT", "api/user/login/alias", r -> {
            r.user().put("alias", r.json().getString("alias"));
            return null;
        });
        route("PUT", "api/user/login/password", r -> {
            JSONObject user = r.user();
            JSONObject info = r.json();
            if (!user.optString("password").equals(info.optString("old_password"))) {
                throw new Answer(403, "the old password is wrong");
            }
            user.put("password", info.getString("new_password"));
            return null;
        });
        route("GET", "api/user/{user}/info", r -> {
            JSONObject user = r.user(r.part(0));
            return json("id", user.get("id"), "login_name", user.opt("login_name"), "email", user.opt("email"),
                    "first_name", user.opt("first_name"), "last_name", user.opt("last_name"));
        });

        // master data and opt-ins
        route("GET", "api/user/masterdata", r -> json("masterdata", r.user().getJSONObject("masterdata")));
        route("GET", "api/user/masterdata/{key}", r -> {
            JSONObject masterData = r.user().getJSONObject("masterdata");
            if (!masterData.has(r.part(0))) {
                throw new Answer(404, "no master data " + r.part(0));
            }
            return json("masterdata", json(r.part(0), masterData.get(r.part(0))));
        });
        route("DELETE", "api/user/masterdata/{key}", r -> {
            if (r.user().getJSONObject("masterdata").remove(r.part(0)) == null) {
                throw new Answer(404, "no master data " + r.part(0));
            }
            return null;
        });
        route("PUT", "api/user/masterdata", r -> {
            JSONObject masterData = r.user().getJSONObject("masterdata");
            JSONObject update = r.json();
            for (String key : keys(update)) {
                masterData.put(key, update.get(key));
            }
            return null;
        });
        route("GET", "api/user/optins", r -> {
            JSONArray answer = new JSONArray();
            JSONObject optIns = r.user().getJSONObject("optins");
            for (String type : keys(optIns)) {
                if (r.query.get("type") == null || r.query.get("type").equals(type)) {
                    answer.put(json("type", type, "value", optIns.getBoolean(type)));
                }
            }
            return answer;
        });
        route("PUT", "api/user/optins", r -> {
            JSONObject optIns = r.user().getJSONObject("optins");
            JSONArray update = new JSONArray(r.body);
            for (int i = 0; i < update.length(); i++) {
                optIns.put(update.getJSONObject(i).getString("type"), update.getJSONObject(i).getBoolean("value"));
            }
            return null;
        });

        // user properties
        route("GET", "api/user/{user}/properties", r -> properties(r.user(r.part(0)).getJSONObject("properties")));
        route("POST", "api/user/{user}/properties", r -> addProperty(r.user(r.part(0)).getJSONObject("properties"), r.json()));
        route("POST", "api/user/{user}/properties/multiple", r -> {
            JSONObject properties = r.user(r.part(0)).getJSONObject("properties");
            JSONArray added = r.json().getJSONArray("properties");
            JSONArray answer = new JSONArray();
            for (int i = 0; i < added.length(); i++) {
                answer.put(addProperty(properties, added.getJSONObject(i)));
            }
            return answer;
        });
        route("GET", "api/user/{user}/properties/{name}", r -> property(r.user(r.part(0)).getJSONObject("properties"), r.part(1)));
        route("DELETE", "api/user/{user}/properties/{name}", r -> {
            if (r.user(r.part(0)).getJSONObject("properties").remove(r.part(1)) == null) {
                throw new Answer(404, "no property " + r.part(1));
            }
            return null;
        });
        route("POST", "api/tracking/{tracking}/properties", r -> {
            addProperty(trackingPropertiesOf(r.part(0)), r.json());
            return null;
        });
        route("GET", "api/tracking/{tracking}/properties/{name}", r -> property(trackingPropertiesOf(r.part(0)), r.part(1)));

        // bookmarks and read documents
        route("PUT", "api/user/{user}/bookmarks/{bookmark}", r -> {
            r.user(r.part(0)).getJSONObject("bookmarks").put(r.part(1), r.json().optString("content"));
            return null;
        });
        route("GET", "api/user/{user}/bookmarks", r -> {
            JSONObject bookmarks = r.user(r.part(0)).getJSONObject("bookmarks");
            JSONArray answer = new JSONArray();
            for (String id : keys(bookmarks)) {
                if (r.query.get("content") == null || r.query.get("content").equals(bookmarks.getString(id))) {
                    answer.put(json("bookmark_id", id, "content", bookmarks.getString(id)));
                }
            }
            return answer;
        });
        route("GET", "api/user/{user}/bookmarks/{bookmark}", r -> {
            JSONObject bookmarks = r.user(r.part(0)).getJSONObject("bookmarks");
            String content = r.query.get("content");
            if (!bookmarks.has(r.part(1)) || content != null && !content.equals(bookmarks.getString(r.part(1)))) {
                throw new Answer(404, "not bookmarked");
            }
            return json("bookmarked", true);
        });
        route("DELETE", "api/user/{user}/bookmarks/{bookmark}", r -> {
            if (r.user(r.part(0)).getJSONObject("bookmarks").remove(r.part(1)) == null) {
                throw new Answer(404, "no bookmark " + r.part(1));
            }
            return null;
        });
        route("GET", "api/user/{user}/read_documents", r -> {
            JSONArray answer = new JSONArray();
            for (String content : readDocuments(r.user(r.part(0)).getString("id"))) {
                answer.put(json("content_id", content));
            }
            return answer;
        });

        // contractors
        route("GET", "api/user/contractors", r -> {
            JSONObject contractors = r.user().getJSONObject("contractors");
            JSONArray answer = new JSONArray();
            for (String name : keys(contractors)) {
                answer.put(json("username", name, "enabled", contractors.getBoolean(name)));
            }
            return json("contractors", answer);
        });
        route("PUT", "api/user/contractors/{name}", r -> {
            JSONObject contractors = r.user().getJSONObject("contractors");
            contractors.put(r.part(0), !contractors.optBoolean(r.part(0), false));
            return null;
        });
        route("DELETE", "api/user/contractors/{name}", r -> {
            if (r.user().getJSONObject("contractors").remove(r.part(0)) == null) {
                throw new Answer(404, "no contractor " + r.part(0));
            }
            return null;
        });
        route("DELETE", "api/user/contractors", r -> {
            r.user().put("contractors", new JSONObject());
            return null;
        });

        // entitlements, user groups, recommendations, offers
        route("GET", "api/user/{user}/entitlements", r -> entitlements(users.get(r.part(0)), null, r.query.get("store_id")));
        route("GET", "api/user/entitlements", r -> entitlements(r.user(), null, r.query.get("store_id")));
        route("GET", "api/tracking/{token}/entitlements", r -> {
            String userId = sessionUser(r.part(0));
            return entitlements(userId == null ? null : users.get(userId), r.part(0), r.query.get("store_id"));
        });
        route("GET", "api/usergroups/{store}/actions", r -> {
            JSONObject user = r.query.containsKey("jwt") ? users.get(jwtSubject(r.query.get("jwt")))
                    : r.query.containsKey("user_id") ? users.get(r.query.get("user_id")) : null;
            String trackingId = r.query.get("tracking_id");
            String group = entitlements(user, trackingId, r.part(0)).getJSONArray("entitlements").length() > 0 ? "subscribers"
                    : user != null ? "registered_users" : trackingId != null && devices.containsKey(trackingId) ? "known_devices" : "unknown";
            return json("user_groups", new JSONArray().put(json("id", group,
                    "action_type", r.query.getOrDefault("action_type", "realtime"), "request_parameter", r.query.get("request_parameter"))));
        });
        route("GET", "api/recommendations", r -> {
            String userId = r.query.containsKey("user_id") ? r.query.get("user_id")
                    : r.query.containsKey("jwt") ? jwtSubject(r.query.get("jwt")) : null;
            List<String> read = userId != null ? readDocuments(userId) : new ArrayList<>();
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject event : events) {
                String content = event.optString("content_id");
                if ("pageview".equals(event.optString("action")) && !content.isEmpty() && !read.contains(content)
                        && !content.equals(r.query.get("cms_id"))) {
                    counts.merge(content, 1, Integer::sum);
                }
            }
            List<String> recommended = new ArrayList<>(counts.keySet());
            recommended.sort((a, b) -> counts.get(b) - counts.get(a));
            return json("recommendations", new JSONArray(recommended));
        });
        route("GET", "api/offers", r -> {
            r.user();
            return new JSONArray(offers);
        });

        // tracking
        route("POST", "api/tracking/id", r -> json("tracking_id", newTrackingId(null, null)));
        route("POST", "api/tracking/{service}/device", r -> json("tracking_id", newTrackingId(r.part(0), r.json())));
        route("PUT", "api/tracking/{service}/device/{tracking}", r -> {
            if (!devices.containsKey(r.part(1))) {
                throw new Answer(404, "unknown tracking id " + r.part(1));
            }
            devices.get(r.part(1)).put(r.part(0), r.json());
            return json("tracking_id", r.part(1));
        });
        route("POST", "api/tracking/{service}/events", r -> {
            JSONArray flushed = new JSONArray(r.body);
            for (int i = 0; i < flushed.length(); i++) {
                JSONObject event = flushed.getJSONObject(i);
                event.put("service_id", r.part(0));
                events.add(event);
            }
            boolean known = false;
            for (JSONObject device : devices.values()) {
                known |= device.has(r.part(0));
            }
            return json("stream_status", known ? "active" : "unknown_device", "events", flushed.length());
        });

        // in-app purchases (CIP)
        route("GET", "cip/inappoffers/{store}/{app}", r -> {
            JSONArray answer = new JSONArray();
            for (JSONObject offer : offers) {
                if (offer.getString("store_id").equals(r.part(0)) && offer.getString("app_id").equals(r.part(1))) {
                    answer.put(json("offer_id", offer.getString("offer_id")));
                }
            }
            return json("offers", answer);
        });
        route("POST", "cip/migration", r -> {
            r.user().put("migrated_data", r.json().toString());
            return null;
        });
        route("POST", "cip/purchase/register", r -> {
            JSONObject info = r.json();
            String trackingId = info.optString("tracking_id");
            if (!devices.containsKey(trackingId)) {
                throw new Answer(404, "unknown tracking id " + trackingId);
            }
            String key = info.optString("product_id") + "/" + info.optString("receipt", "") + "/" + info.optString("purchase_token", "");
            JSONObject purchase = purchaseByKey(key);
            if (purchase == null) {
                purchase = json("purchase_id", newId("P"), "key", key, "product_id", info.optString("product_id"),
                        "token", info.optString("purchase_token", null), "tracking_id", trackingId);
                purchases.put(purchase.getString("purchase_id"), purchase);
            }
            String userId = info.optBoolean("jwt") ? jwtSubject(info.optString("user_id")) : info.optString("user_id", null);
            if (userId != null && users.containsKey(userId)) {
                purchase.put("user_id", userId);
            }
            return json("purchase_id", purchase.getString("purchase_id"));
        });
        route("POST", "cip/purchase/assign", r -> {
            JSONObject info = r.json();
            String session = info.optString("session", null);
            String userId = info.optBoolean("jwt") ? jwtSubject(session)
                    : serviceTickets.containsKey(session) ? serviceTickets.get(session)[0] : sessionUser(session);
            if (userId == null || !users.containsKey(userId)) {
                throw new Answer(401, "no valid session or ticket");
            }
            if (!info.isNull("user_id") && !userId.equals(info.optString("user_id"))) {
                throw new Answer(403, "the session is not user " + info.optString("user_id") + "'s");
            }
            String token = info.optString("purchase_transaction_id");
            for (JSONObject purchase : purchases.values()) {
                if (token.equals(purchase.optString("token")) || purchase.getString("key").endsWith("/" + token)) {
                    purchase.put("user_id", userId);
                    return json("purchase_id", purchase.getString("purchase_id"));
                }
            }
            throw new Answer(404, "no registered purchase " + token);
        });
    }

    // ---------------------------------------------------------------------------------------------
    // the data

    private JSONObject newUser(String loginName, String password, String email, String firstName, String lastName) throws JSONException {
        JSONObject user = json("id", newId("U"), "login_name", loginName, "password", password, "email", email,
                "first_name", firstName, "last_name", lastName, "state", "active");
        for (String map : new String[]{"service_states", "masterdata", "optins", "properties", "bookmarks", "contractors"}) {
            user.put(map, new JSONObject());
        }
        if (firstName != null) user.getJSONObject("masterdata").put("first_name", firstName);
        if (lastName != null) user.getJSONObject("masterdata").put("last_name", lastName);
        if (email != null) user.getJSONObject("masterdata").put("email", email);
        users.put(user.getString("id"), user);
        return user;
    }

    private JSONObject userByLogin(String loginName) {
        return userByField("login_name", loginName);
    }

    private JSONObject userByField(String field, String value) {
        for (JSONObject user : users.values()) {
            if (value != null && value.equals(user.optString(field, null))) {
                return user;
            }
        }
        return null;
    }

    /** The SSO body names the user (or carries the JWT) and the provider's verification token. */
    private JSONObject ssoUser(JSONObject info) throws Answer {
        String userId = info.optBoolean("jwt") ? jwtSubject(info.optString("user_id")) : info.optString("user_id");
        JSONObject user = userId == null ? null : users.get(userId);
        if (user == null || info.optString("verification_token").isEmpty()) {
            throw new Answer(401, "unknown user or no verification token");
        }
        return user;
    }

    private String newGlobalSession(JSONObject user) throws JSONException {
        String session = newId("GS");
        globalSessions.put(session, user.getString("id"));
        return session;
    }

    private JSONObject sessionAnswer(String sessionId, JSONObject user) throws JSONException {
        return json("session", json("id", sessionId, "user", json("id", user.getString("id"))));
    }

    private String sessionUser(String session) {
        if (session == null) return null;
        String userId = globalSessions.get(session);
        if (userId == null && serviceSessions.containsKey(session)) {
            userId = serviceSessions.get(session)[0];
        }
        return userId;
    }

    /** A JWT here is {"sub": user id} (header.payload.signature, signature not checked). */
    private static String jwtSubject(String jwt) {
        JSONObject payload = idTokenPayload(jwt);
        return payload == null ? null : payload.optString("sub", null);
    }

    private static JSONObject idTokenPayload(String token) {
        try {
            String[] parts = token.split("\\.");
            return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            return null;
        }
    }

    private String newTrackingId(String serviceId, JSONObject device) throws JSONException {
        String trackingId = newId("T");
        JSONObject registered = new JSONObject();
        if (serviceId != null) {
            registered.put(serviceId, device);
        }
        devices.put(trackingId, registered);
        return trackingId;
    }

    private void trackUser(String trackingId, JSONObject user) throws JSONException {
        if (trackingId != null && devices.containsKey(trackingId)) {
            user.put("tracking_id", trackingId);
        }
    }

    private JSONObject trackingPropertiesOf(String trackingId) throws Answer {
        if (!devices.containsKey(trackingId)) {
            throw new Answer(404, "unknown tracking id " + trackingId);
        }
        return trackingProperties.computeIfAbsent(trackingId, id -> new JSONObject());
    }

    private static JSONObject addProperty(JSONObject properties, JSONObject property) throws JSONException {
        properties.put(property.getString("name"), property.optString("value"));
        return json("name", property.getString("name"), "value", property.optString("value"));
    }

    private static JSONObject property(JSONObject properties, String name) throws Exception {
        if (!properties.has(name)) {
            throw new Answer(404, "no property " + name);
        }
        return json("name", name, "value", properties.getString(name));
    }

    private static JSONArray properties(JSONObject properties) throws JSONException {
        JSONArray answer = new JSONArray();
        for (String name : keys(properties)) {
            answer.put(json("name", name, "value", properties.getString(name)));
        }
        return answer;
    }

    /** Content ids of page views in the user's sessions (events name the session in "session_id"). */
    private List<String> readDocuments(String userId) {
        List<String> read = new ArrayList<>();
        for (JSONObject event : events) {
            String content = event.optString("content_id");
            if ("pageview".equals(event.optString("action")) && userId.equals(sessionUser(event.optString("session_id", null)))
                    && !content.isEmpty() && !read.contains(content)) {
                read.add(content);
            }
        }
        return read;
    }

    private JSONObject purchaseByKey(String key) {
        for (JSONObject purchase : purchases.values()) {
            if (purchase.optString("key").equals(key)) {
                return purchase;
            }
        }
        return null;
    }

    /** The products of the purchases assigned to the user or registered for the tracking id. */
    private JSONObject entitlements(JSONObject user, String trackingId, String storeId) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject purchase : purchases.values()) {
            boolean owned = user != null && user.getString("id").equals(purchase.optString("user_id"))
                    || trackingId != null && trackingId.equals(purchase.optString("tracking_id"));
            String store = storeOf(purchase.getString("product_id"));
            if (owned && (storeId == null || storeId.equals(store))) {
                answer.put(json("product_id", purchase.getString("product_id"), "store_id", store,
                        "purchase_id", purchase.getString("purchase_id")));
            }
        }
        return json("entitlements", answer);
    }

    private String storeOf(String productId) throws JSONException {
        for (JSONObject offer : offers) {
            if (offer.getString("offer_id").equals(productId)) {
                return offer.getString("store_id");
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    private static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        try {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
