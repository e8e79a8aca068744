/*
 * Turns an article into a shareable link and share text. requestShareUrl calls the share service
 * on the app executor, reads "url" from its JSON reply and hands the result back on the main
 * looper. A caller then passes that link to shareArticle, which composes the text and gives it to
 * ShareUtils.
 */
package com.obnomex.baseapp.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Backend;
import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.util.ShareUtils;

import java.util.Map;

/** Sharing an article by its public link, which the share service (the config's shareArtBaseUrl) makes. */
public final class ShareHelper {

    public interface ShareUrlCallback {
        /** The article's link; null when the service gave none. */
        void shareArticle(String url);
    }

    private ShareHelper() {
    }

    /**
     * Asks the share service at baseUrl for the link of the article of the document, in the
     * background, with extraParams (if any) added to the request; the callback gets the link on the
     * main thread, or null on failure.
     */
    public static void requestShareUrl(String baseUrl, int documentId, String articleId, Map<String, String> extraParams, ShareUrlCallback callback) {
        App.getExecutor().execute(() -> {
            String url = null;
            try {
                // The separator depends on whether baseUrl already has a query: "/share" gets
                // "?document=12&article=a1", while "/share?x=1" gets "&document=12...". The
                // article id is encoded with Backend.query; the document id is a plain int.
                StringBuilder request = new StringBuilder(baseUrl).append(baseUrl.contains("?") ? "&" : "?")
                        .append("document=").append(documentId).append("&article=").append(Backend.query(articleId));
                if (extraParams != null) {
                    for (Map.Entry<String, String> param : extraParams.entrySet()) {
                        // Each extra key and value is encoded the same way and appended in the
                        // map's iteration order.
                        request.append('&').append(Backend.query(param.getKey())).append('=').append(Backend.query(param.getValue()));
                    }
                }
                url = Backend.string(Backend.getJson(request.toString()), "url");
            } catch (Exception ignored) {
            }
            // The lambda below needs an effectively final copy of url.
            String result = url;
            new Handler(Looper.getMainLooper()).post(() -> callback.shareArticle(result));
        });
    }

    /** Shares the article's title with its link. */
    public static void shareArticle(Activity activity, ArticleRepository.PdfArticle article, String url) {
        String title = article.getString("title");
        // Without a title the text is only the link; with one, the title and the link are on
        // separate lines.
        ShareUtils.shareText(activity, title, (title == null ? "" : title + "\n") + url);
    }
}
