/*
 * Picks a template once at construction, fills it for each article in render, then loads the
 * result into the given WebView.
 */
package com.obnomex.p4p.media;

import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows a PDF article in a WebView: the article template (the app's custom one, else a plain
 * page) with {title}, {headline}, {text} and {fontSize} filled in; relative links resolve in the
 * media directory.
 */
public class ArticleRenderer {
    private static final String PLAIN_TEMPLATE = "<html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"></head>"
            + "<body style=\"font-size:{fontSize}\"><h1>{title}</h1><h3>{headline}</h3>{text}</body></html>";

    private final String template;
    private final File mediaDir;
    private final String[] zoomLevels;
    private int fontSizeIdx;

    public ArticleRenderer(String customTemplatePath, File mediaDir, String[] zoomLevels, int fontSizeIdx) throws Exception {
        // A custom path that is null or not an existing file falls back to the plain template. A
        // readable file is decoded as UTF-8, and a read failure propagates out of the constructor.
        this.template = customTemplatePath != null && new File(customTemplatePath).isFile()
                ? new String(Files.readAllBytes(new File(customTemplatePath).toPath()), StandardCharsets.UTF_8)
                : PLAIN_TEMPLATE;
        this.mediaDir = mediaDir;
        this.zoomLevels = zoomLevels;
        this.fontSizeIdx = fontSizeIdx;
    }

    public void render(ArticleRepository.PdfArticle article, WebView webView, int fontSizeIdx) {
        this.fontSizeIdx = fontSizeIdx;
        String html = template
                .replace("{fontSize}", zoomLevels[fontSizeIdx])
                .replace("{title}", article.getTitle() == null ? "" : article.getTitle())
                .replace("{headline}", article.getHeadline() == null ? "" : article.getHeadline())
                .replace("{text}", article.getText());
        // The trailing slash makes the media directory itself the base, so a relative link such as
        // img/a.png resolves inside it rather than beside it.
        webView.loadDataWithBaseURL(Uri.fromFile(mediaDir).toString() + "/", html, "text/html", "utf-8", null);
    }
}
