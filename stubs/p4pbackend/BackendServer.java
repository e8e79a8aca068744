/* Stand-in for the P4P backend (the publisher's server, which this machine cannot have): a small HTTP
   server on 127.0.0.1 that serves the app's config, session, issue lists, issue zips, PPD pages,
   covers and web pages (pages/: the native app's account and content pages) from a data folder
   (stubs/p4pbackend/data), keeps what clients write (cloud pages, bookmarks, saved articles, stats,
   TMGS topics) in memory, and answers the article share service (share?document=&article=).
   "{server}" in the JSON files becomes its own base URL. TMGS: search, topics (saved searches) and the
   bookmarked pages, computed from the session's issues and their media.json articles. Under brochures/
   it is also the brochure server: the widget page of a region (widget/<region>.html) and the brochures
   (<productType>/<id>/: index.html, its pictures, document.json naming the files). */
package p4pbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {

    public static final String DEFAULT_DATA = "stubs/p4pbackend/data";

    private final HttpServer server;
    private final File data;
    /** account -> issue -> last page */
    private final Map<String, Map<String, Integer>> pages = new TreeMap<>();
    /** account -> bookmarks as JSON objects */
    private final Map<String, List<String>> bookmarks = new TreeMap<>();
    private final List<String> stats = new ArrayList<>();
    /** account -> saved articles as JSON objects */
    private final Map<String, List<String>> articles = new TreeMap<>();
    /** account -> topic id -> query */
    private final Map<String, Map<String, String>> topics = new TreeMap<>();
    private int topicIds;

    private BackendServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** port 0 picks a free one. */
    public static BackendServer start(int port, File data) throws IOException {
        return new BackendServer(port, data);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> getStats() {
        return new ArrayList<>(stats);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/config")) {
                json(ex, file("config.json"));
            } else if (path.equals("/session")) {
                json(ex, file("session.json"));
            } else if (path.startsWith("/issuelist/")) {
                json(ex, file("issuelist-" + path.substring("/issuelist/".length()) + ".json"));
            } else if (path.startsWith("/issues/") && path.endsWith(".zip")) {
                send(ex, 200, "application/zip", zip(new File(data, "issues/" + name(path, ".zip"))));
            } else if (path.startsWith("/ppd/") || path.startsWith("/covers/")) {
                File f = new File(data, path.substring(1));
                send(ex, 200, path.endsWith(".png") ? "image/png" : "application/pdf", Files.readAllBytes(f.toPath()));
            } else if (path.startsWith("/brochures/")) {
                send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".json") ? "application/json" : "text/html; charset=utf-8",
                        Files.readAllBytes(new File(data, path.substring(1)).toPath()));
            } else if (path.startsWith("/pages/")) {
                send(ex, 200, "text/html; charset=utf-8", file(path.substring(1)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/cloud/pages")) {
                synchronized (this) {
                    Map<String, Integer> mine = pages.computeIfAbsent(q.get("account"), k -> new TreeMap<>());
                    if (method.equals("POST")) {
                        mine.put(q.get("issue"), Integer.parseInt(q.get("page")));
                    }
                    StringBuilder sb = new StringBuilder("{");
                    for (Map.Entry<String, Integer> e : mine.entrySet()) {
                        sb.append(sb.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":").append(e.getValue());
                    }
                    json(ex, sb.append('}').toString());
                }
            } else if (path.equals("/cloud/bookmarks")) {
                synchronized (this) {
                    List<String> mine = bookmarks(q.get("account"));
                    if (method.equals("POST")) {
                        if (body.length == 0) {
                            throw new IllegalArgumentException("a bookmark needs the page picture");
                        }
                        mine.add("{\"issue\":" + Integer.parseInt(q.get("issue")) + ",\"page\":" + Integer.parseInt(q.get("page"))
                                + ",\"bytes\":" + body.length + "}");
                    }
                    json(ex, "{\"bookmarks\":[" + String.join(",", mine) + "]}");
                }
            } else if (path.equals("/cloud/articles")) {
                synchronized (this) {
                    List<String> mine = articles.computeIfAbsent(q.get("account"), k -> new ArrayList<>());
                    if (method.equals("POST")) {
                        String article = "{\"issue\":" + Integer.parseInt(q.get("issue")) + ",\"article\":\"" + q.get("article").replace("\"", "") + "\"}";
                        mine.remove(article);
                        if (!"1".equals(q.get("remove"))) {
                            mine.add(article);
                        }
                    }
                    json(ex, "{\"articles\":[" + String.join(",", mine) + "]}");
                }
            } else if (path.equals("/share")) {
                json(ex, "{\"url\":\"https://epaper.example/a/" + Integer.parseInt(q.get("document")) + "/" + q.get("article").replaceAll("[^\\w-]", "") + "\"}");
            } else if (path.startsWith("/tmgs/")) {
                json(ex, tmgs(path, q, method));
            } else if (path.equals("/stats")) {
                synchronized (this) {
                    if (method.equals("POST")) {
                        stats.add(new String(body, StandardCharsets.UTF_8));
                    }
                    json(ex, "[" + String.join(",", stats) + "]");
                }
            } else {
                send(ex, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, e instanceof IOException ? 404 : 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * TMGS, for q's account and filter (from/to: yyyy-MM-dd, items: content item ids, issues: issue
     * ids, type: pdf/html). search?q=: the articles that hold the query, as hits {id, headline,
     * text}. topics: GET lists the topics {id, query, hits}; POST q= adds one, delete=<id> removes
     * one. bookmarks: the cloud bookmarks as hits, their count (total) and content items (items);
     * POST delete=<issue:page,...> removes them.
     */
    private synchronized String tmgs(String path, Map<String, String> q, String method) throws Exception {
        if (path.equals("/tmgs/search")) {
            return new JSONObject().put("hits", hits(q.get("q"), q)).toString();
        } else if (path.equals("/tmgs/topics")) {
            Map<String, String> mine = topics.computeIfAbsent(q.get("account"), k -> new LinkedHashMap<>());
            if (method.equals("POST") && q.containsKey("delete")) {
                mine.remove(q.get("delete"));
            } else if (method.equals("POST")) {
                if (q.getOrDefault("q", "").trim().isEmpty()) {
                    throw new IllegalArgumentException("a topic needs a query");
                }
                mine.put("gs" + ++topicIds, q.get("q"));
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> t : mine.entrySet()) {
                list.put(new JSONObject().put("id", t.getKey()).put("query", t.getValue()).put("hits", hits(t.getValue(), q)));
            }
            return new JSONObject().put("topics", list).toString();
        }
        List<String> mine = bookmarks(q.get("account"));
        List<String> gone = Arrays.asList(method.equals("POST") ? q.get("delete").split(",") : new String[0]);
        JSONArray hits = new JSONArray();
        Map<Integer, JSONObject> items = new TreeMap<>();
        List<Integer> passing = new ArrayList<>();
        for (JSONObject issue : issues(q)) {
            passing.add(issue.getInt("id"));
        }
        for (java.util.Iterator<String> it = mine.iterator(); it.hasNext(); ) {
            JSONObject mark = new JSONObject(it.next());
            String page = String.valueOf(mark.getInt("page"));
            if (gone.contains(mark.getInt("issue") + ":" + page)) {
                it.remove();
                continue;
            }
            for (JSONObject issue : issues(new TreeMap<>())) {
                if (issue.getInt("id") != mark.getInt("issue")) continue;
                items.put(issue.getInt("item"), new JSONObject().put("id", issue.getInt("item")).put("title", issue.getString("itemTitle")));
                if (!passing.contains(issue.getInt("id"))) continue;
                StringBuilder text = new StringBuilder();
                for (JSONObject article : articles(issue, page)) {
                    text.append(text.length() > 0 ? "; " : "").append(article.getString("headline"));
                }
                hits.put(new JSONObject().put("id", issue.getInt("id") + ":" + page).put("headline", where(issue, page)).put("text", text));
            }
        }
        return new JSONObject().put("hits", hits).put("total", mine.size()).put("items", new JSONArray(items.values())).toString();
    }

    /** The account's bookmarks; a new account starts with those of cloud-bookmarks.json in the data folder, if any. */
    private List<String> bookmarks(String account) throws Exception {
        if (!bookmarks.containsKey(account)) {
            List<String> start = new ArrayList<>();
            JSONArray list = new File(data, "cloud-bookmarks.json").isFile()
                    ? new JSONObject(file("cloud-bookmarks.json")).getJSONArray("bookmarks") : new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                start.add(list.getJSONObject(i).toString());
            }
            bookmarks.put(account, start);
        }
        return bookmarks.get(account);
    }

    /** The articles of the filtered issues whose title, headline or text holds the query; none for an empty one. */
    private JSONArray hits(String query, Map<String, String> q) throws Exception {
        JSONArray hits = new JSONArray();
        String word = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (JSONObject issue : issues(q)) {
            JSONObject pages = media(issue.getInt("id"));
            for (java.util.Iterator<String> it = pages.keys(); it.hasNext(); ) {
                String page = it.next();
                for (JSONObject article : articles(issue, page)) {
                    String text = article.optString("text").replaceAll("<[^>]*>", "");
                    String all = (article.optString("title") + " " + article.optString("headline") + " " + text).toLowerCase(Locale.ROOT);
                    if (!word.isEmpty() && all.contains(word)) {
                        hits.put(new JSONObject().put("id", issue.getInt("id") + ":" + article.optString("articleId"))
                                .put("headline", article.optString("headline")).put("text", where(issue, page) + ": " + text));
                    }
                }
            }
        }
        return hits;
    }

    /** The session's issues (with their content item's id and title) that pass q's filter. */
    private List<JSONObject> issues(Map<String, String> q) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray content = new JSONObject(file("session.json")).getJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject item = content.getJSONObject(i);
            JSONArray issues = item.optJSONArray("issues");
            for (int j = 0; issues != null && j < issues.length(); j++) {
                JSONObject issue = issues.getJSONObject(j).put("item", item.getInt("id")).put("itemTitle", item.optString("title"));
                String date = issue.getString("date");
                if ((q.containsKey("from") && (date.compareTo(q.get("from")) < 0 || date.compareTo(q.get("to")) > 0))
                        || (q.containsKey("items") && !Arrays.asList(q.get("items").split(",")).contains(String.valueOf(item.getInt("id"))))
                        || (q.containsKey("issues") && !Arrays.asList(q.get("issues").split(",")).contains(String.valueOf(issue.getInt("id"))))
                        || (q.containsKey("type") && !q.get("type").equals(issue.optString("type", "pdf")))) {
                    continue;
                }
                list.add(issue);
            }
        }
        return list;
    }

    /** The issue's media.json pages; none without the file. */
    private JSONObject media(int issueId) throws Exception {
        File f = new File(data, "issues/" + issueId + "/media.json");
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONObject("pages") : new JSONObject();
    }

    private List<JSONObject> articles(JSONObject issue, String page) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray spots = media(issue.getInt("id")).optJSONArray(page);
        for (int i = 0; spots != null && i < spots.length(); i++) {
            if (spots.getJSONObject(i).optString("type").equals("article")) {
                list.add(spots.getJSONObject(i));
            }
        }
        return list;
    }

    private static String where(JSONObject issue, String page) throws Exception {
        return issue.optString("title") + " " + issue.getString("date") + " / page " + (Integer.parseInt(page) + 1);
    }

    private static String name(String path, String suffix) {
        String n = path.substring(path.lastIndexOf('/') + 1);
        return n.substring(0, n.length() - suffix.length());
    }

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8).replace("{server}", getUrl());
    }

    /** The files of an issue folder as a zip (sub-folders kept). */
    private static byte[] zip(File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException("no issue " + dir.getName());
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            add(zip, dir, "");
        }
        return buf.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                add(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
