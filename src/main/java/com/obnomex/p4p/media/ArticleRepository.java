/*
 * Parses an issue's media list lazily. The constructor only keeps the "pages" object;
 * getItemsForPage turns one page's JSON array into typed MediaEntry objects through parseArticles
 * on first request and caches them per page. findArticle walks every page key of this or another
 * issue, fetched through MediaLoader, looking for an article id. Each entry keeps its JSON object,
 * the repository's media directory, its raw page index and its array position, and its typed
 * getters read the JSON on demand, resolving file names against that directory.
 */
package com.obnomex.p4p.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The media of an issue, read from media.json in its directory: per raw page index a list of
 * items, each with a type and a hotspot "rect" [x, y, width, height] in PDF points from the page's
 * top left:
 * {"pages":{"0":[{"type":"url","rect":[..],"url":".."}, ...]}}. Types: url (url), page (page, a
 * logical page index), article (articleId, title, headline, text, properties; also subtitle, body,
 * section, sequence, documentId), web (small, medium,
 * large: URLs), html5 (file), image (file), gallery (images: [{file, name, caption}]; caption is a
 * text file), video (url), interactive (url). Files are relative to the media directory.
 */
public class ArticleRepository {
    private final File mediaDir;
    private final JSONObject pages;
    /**
     * Parsed items per raw page index, filled only by getItemsForPage and guarded by its
     * synchronized lock.
     */
    private final Map<Integer, List<MediaEntry>> items = new HashMap<>();

    public ArticleRepository(File mediaDir, JSONObject pages) {
        this.mediaDir = mediaDir;
        this.pages = pages;
    }

    public File getMediaDir() {
        return mediaDir;
    }

    /** The page's media as JSON, as media.json has it. */
    public JSONArray toJson(int pageIdx) {
        // Page keys are decimal strings, so page 3 is looked up as "3". A missing page yields a
        // fresh empty array, which is not stored in pages.
        JSONArray page = pages.optJSONArray(String.valueOf(pageIdx));
        return page == null ? new JSONArray() : page;
    }

    public JSONArray getPageJson(int pageIdx) {
        return toJson(pageIdx);
    }

    /**
     * Parses a page at most once. Later calls return the same cached list object, so changes a
     * caller makes to it are seen by every later caller.
     */
    public synchronized List<MediaEntry> getItemsForPage(int pageIdx) {
        List<MediaEntry> page = items.get(pageIdx);
        if (page == null) {
            page = parseArticles(toJson(pageIdx), pageIdx);
            items.put(pageIdx, page);
        }
        return page;
    }

    /**
     * The article articleId of the issue in the folder mediaId under this repository's folder (the
     * folder of the issues); of this repository's issue when mediaId is null. Null when not found.
     */
    public PdfArticle findArticle(String mediaId, String articleId) {
        // Another issue comes through MediaLoader, which reuses a cached repository when that
        // folder sits directly under its prepared root.
        ArticleRepository issue = mediaId == null ? this : MediaLoader.load(new File(mediaDir, mediaId));
        // Searches every page key in the order keys() yields and returns the first match. Each key
        // must be a decimal integer, as Integer.parseInt throws otherwise, and the search parses
        // and caches those pages in the searched repository.
        for (Iterator<String> it = issue.pages.keys(); it.hasNext(); ) {
            for (MediaEntry item : issue.getItemsForPage(Integer.parseInt(it.next()))) {
                // A null articleId never matches, so the search then ends with null.
                if (item instanceof PdfArticle && articleId != null && articleId.equals(((PdfArticle) item).getArticleId())) {
                    return (PdfArticle) item;
                }
            }
        }
        return null;
    }

    /** The items of a page's JSON, in its order; items of an unknown type are left out. */
    public List<MediaEntry> parseArticles(JSONArray json, int rawPageIdx) {
        List<MediaEntry> list = new ArrayList<>();
        // i counts every array slot, including skipped ones, so an entry's index is its position
        // in the JSON array. For [{"type":"x"},{"type":"url"}] the url item gets index 1, although
        // it is first in the returned list.
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            // Slots that are not JSON objects are skipped.
            if (item == null) continue;
            MediaEntry article;
            switch (item.optString("type")) {
                case "url": article = new UrlItem(); break;
                case "page": article = new PageItem(); break;
                case "article": article = new PdfArticle(); break;
                case "web": article = new WebArticle(); break;
                case "html5": article = new MediaItem(); break;
                case "image": article = new ImageItem(); break;
                case "gallery": article = new GalleryItem(); break;
                case "video": article = new VideoItem(); break;
                case "interactive": article = new InteractiveItem(); break;
                // An unknown or missing type skips the slot without failing the page.
                default: continue;
            }
            article.json = item;
            // Every item shares the repository's media directory, which its file lookups resolve
            // against.
            article.mediaDir = mediaDir;
            article.pageIdx = rawPageIdx;
            article.index = i;
            list.add(article);
        }
        return list;
    }

    /** One media item of a page. */
    public static class MediaEntry {
        protected JSONObject json;
        protected File mediaDir;
        protected int pageIdx;
        protected int index;
        /**
         * Cache for getRect, built on the first call that finds a valid rect.
         */
        private RectF rect;

        public int getPageIdx() {
            return pageIdx;
        }

        /** Position in its page's list. */
        public int getIndex() {
            return index;
        }

        /** The page's number as printed, 1-based. */
        public int getPageNumber() {
            // pageIdx is the raw index from media.json's keys, so raw 0 gives page 1.
            return pageIdx + 1;
        }

        public String getType() {
            return json.optString("type");
        }

        public String getId() {
            // Null, not an empty string, when the item has no "id".
            return json.optString("id", null);
        }

        public RectF getRect() {
            JSONArray r = json.optJSONArray("rect");
            // Converts [x, y, width, height] to left, top, right, bottom, so [10, 20, 100, 50]
            // becomes (10, 20, 110, 70). Without a four-element rect the result is null and
            // nothing is cached, so later calls check again.
            if (rect == null && r != null && r.length() == 4) {
                rect = new RectF((float) r.optDouble(0), (float) r.optDouble(1),
                        (float) (r.optDouble(0) + r.optDouble(2)), (float) (r.optDouble(1) + r.optDouble(3)));
            }
            return rect;
        }

        public String getCacheKey() {
            // Unique per directory, page and array position: the item at index 3 of raw page 2 in
            // directory d gets the key "d#2.3".
            return mediaDir.getPath() + "#" + pageIdx + "." + index;
        }

        protected File file(String name) {
            // A null name gives null rather than a File for the directory itself.
            return name == null ? null : new File(mediaDir, name);
        }
    }

    public static class UrlItem extends MediaEntry {
        public String getUrl() {
            return json.optString("url", null);
        }
    }

    public static class PageItem extends MediaEntry {
        public int getPage() {
            // 0 when "page" is missing or not a number.
            return json.optInt("page");
        }
    }

    public static class PdfArticle extends MediaEntry {
        public String getArticleId() {
            return json.optString("articleId", null);
        }

        public String getTitle() {
            return json.optString("title", null);
        }

        public String getHeadline() {
            return json.optString("headline", null);
        }

        /** The article's HTML body. */
        public String getText() {
            // An empty string, not null, when "text" is missing, so ArticleRenderer can insert it
            // without a null check.
            return json.optString("text", "");
        }

        public String getProperty(String name) {
            JSONObject properties = json.optJSONObject("properties");
            // Null when there is no properties object or it lacks the key.
            return properties == null ? null : properties.optString(name, null);
        }

        /** The article's data as media.json has it. */
        public JSONObject getJson() {
            return json;
        }

        /** A value of the article's data ("title", "subtitle", "body", "resort"…); null when missing. */
        public String getString(String key) {
            return json.optString(key, null);
        }

        /** The article's properties ("category", "document_id", "article_id"…); empty when none. */
        public JSONObject getAttributes() {
            JSONObject properties = json.optJSONObject("properties");
            // A missing properties object yields a new empty one on each call; writing to it
            // changes nothing stored.
            return properties == null ? new JSONObject() : properties;
        }

        /** The newspaper section (book) the article's page belongs to; null when not given. */
        public String getSection() {
            return json.optString("section", null);
        }

        /** Number of the story the article is a piece of; -1 when none. */
        public int getSequence() {
            return json.optInt("sequence", -1);
        }

        /** The issue (document) the article belongs to; -1 when unknown. */
        public int getDocumentId() {
            return json.optInt("documentId", -1);
        }
    }

    public static class WebArticle extends MediaEntry {
        public String getUrlSmall() {
            return json.optString("small", null);
        }

        public String getUrlMedium() {
            return json.optString("medium", null);
        }

        public String getUrlLarge() {
            return json.optString("large", null);
        }
    }

    /** An HTML5 page in the media directory. */
    public static class MediaItem extends MediaEntry {
        public File getFile() {
            return file(json.optString("file", null));
        }
    }

    public static class ImageItem extends MediaEntry {
        public File getFile() {
            return file(json.optString("file", null));
        }
    }

    public static class GalleryItem extends MediaEntry {
        private String[] field(String name, boolean asFile) {
            JSONArray images = json.optJSONArray("images");
            // One slot per images entry. Without an images array, all three getters return empty
            // arrays.
            String[] values = new String[images == null ? 0 : images.length()];
            for (int i = 0; i < values.length; i++) {
                String value = images.optJSONObject(i).optString(name, null);
                // With asFile, names are resolved against the media directory and returned as
                // paths. Missing values stay null in their slot, so the three getters' arrays stay
                // aligned by image position.
                values[i] = asFile && value != null ? file(value).getPath() : value;
            }
            return values;
        }

        public File[] getFiles() {
            String[] paths = field("file", true);
            File[] files = new File[paths.length];
            for (int i = 0; i < files.length; i++) files[i] = paths[i] == null ? null : new File(paths[i]);
            return files;
        }

        /** The caption files of the images. */
        public String[] getPaths() {
            return field("caption", true);
        }

        public String[] getNames() {
            return field("name", false);
        }
    }

    public static class VideoItem extends MediaEntry {
        /** Lets the user pick a player for the video; false when none could start. */
        public boolean pickPlayer(Activity activity, CharSequence title) {
            try {
                Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(json.optString("url")), "video/*");
                activity.startActivity(Intent.createChooser(view, title));
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    public static class InteractiveItem extends MediaEntry {
        /** Opens the interactive content; false when it could not start. */
        public boolean play(Activity activity) {
            try {
                // Opens the url with no MIME type, so the system chooses a handler by the URI
                // alone; a failure to start is turned into false as in VideoItem.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("url"))));
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }
}
