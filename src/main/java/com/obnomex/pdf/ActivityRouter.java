/*
 * Keeps static routing state for the PDF reader and builds the Intent that opens it.
 * Builder.register copies the chosen activity classes and the application context into static
 * fields, here and in MediaRoute and PdfConfig.Targets. Each PdfReaderBuilder reads
 * readerActivityClass when it is constructed and records its file as the current document. So
 * register has to run before readers are built and before getPdfFile or getCustomTemplateFile,
 * which need appContext. The setters only add extras, and start launches the intent.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;

import java.io.File;

/**
 * Starts the PDF reader: the app registers its reader, index, article-view and HTML5 activities
 * once (Builder), then builds a reader for a file or an issue directory (PdfReaderBuilder).
 */
public class ActivityRouter {
    /** Reader options for all readers; none are defined, so it stays 0. */
    public static int routerFlags = 0;

    /**
     * The default until register replaces it; each PdfReaderBuilder reads it once.
     */
    static Class<?> readerActivityClass = PdfReaderActivity.class;
    static Class<?> indexActivityClass = PdfIndexActivity.class;
    /**
     * Set only by Builder.register.
     */
    private static Context appContext;
    /**
     * Set by every PdfReaderBuilder constructor, whether or not that reader is ever started.
     */
    private static File pdfFile;

    /** The article-view activity that web and PDF articles open in. */
    public static class MediaRoute {
        public static Class<?> activityClass;
    }

    public static class Builder {
        private final Context context;
        private final Class<?> readerActivity;
        /**
         * Defaults here, so register without setIndexActivity resets the static to
         * PdfIndexActivity, while the other two classes become null when unset.
         */
        private Class<?> indexActivity = PdfIndexActivity.class;
        private Class<?> articleViewActivity;
        private Class<?> html5Activity;

        public Builder(Context context, Class<?> readerActivity) {
            // Stores the application context when there is one, because register keeps it in a
            // static field that outlives any activity.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.readerActivity = readerActivity;
        }

        public Builder setIndexActivity(Class<?> activity) {
            indexActivity = activity;
            return this;
        }

        public Builder setArticleViewActivity(Class<?> activity) {
            articleViewActivity = activity;
            return this;
        }

        public Builder setHtml5Activity(Class<?> activity) {
            html5Activity = activity;
            return this;
        }

        /**
         * Each call overwrites all five statics, so the last registration wins.
         */
        public void register() {
            appContext = context;
            readerActivityClass = readerActivity;
            indexActivityClass = indexActivity;
            MediaRoute.activityClass = articleViewActivity;
            PdfConfig.Targets.articleActivityClass = html5Activity;
        }
    }

    /** A reader for a PDF file, or for an issue directory that holds PagesMap.json (page per download). */
    public static PdfReaderBuilder createReader(Context context, File file) {
        return new PdfReaderBuilder(context, file);
    }

    public static PdfReaderBuilder forFile(Context context, File file) {
        return createReader(context, file);
    }

    /** The document of the reader last built; the app's files folder before any. */
    public static File getPdfFile() {
        // Falls back to the files folder, which needs register to have run first.
        return pdfFile != null ? pdfFile : appContext.getFilesDir();
    }

    /** Where the article template of a content item's custom template id is kept. */
    public static File getCustomTemplateFile(int templateId) {
        // Example: templateId 12 gives templates/12.html under the app's files folder.
        return new File(new File(appContext.getFilesDir(), "templates"), templateId + ".html");
    }

    /** The reader's intent, filled by the setters; start() opens it. */
    public static class PdfReaderBuilder {
        private final Context context;
        private final Intent intent;

        PdfReaderBuilder(Context context, File file) {
            this.context = context;
            // The reader class is fixed here, so a later register doesn't change builders already
            // made.
            this.intent = new Intent(context, readerActivityClass);
            pdfFile = file;
            intent.putExtra(PdfReaderBaseActivity.EXTRA_FILE_PATH, file.getAbsolutePath());
            // the user's session grants cloud uploads and, for an issue directory, page-per-download
            Session session = App.get() == null ? null : App.get().getSession();
            // Without a session token no credentials are added; the user id goes only together
            // with the token.
            if (session != null && session.getToken() != null) {
                intent.putExtra(PdfReaderBaseActivity.EXTRA_AUTH_TOKEN, session.getToken());
                intent.putExtra(PdfReaderBaseActivity.EXTRA_PPD_USER_ID, session.getUserId());
                // A plain file gets the auth token and the user id, but no PPD token.
                if (file.isDirectory()) intent.putExtra(PdfReaderBaseActivity.EXTRA_PPD_TOKEN, session.getToken());
            }
        }

        public Intent getIntent() {
            return intent;
        }

        public PdfReaderBuilder setDocumentPath(String path) {
            // Replaces the path set by the constructor; getPdfFile still returns the constructor's
            // file.
            intent.putExtra(PdfReaderBaseActivity.EXTRA_FILE_PATH, path);
            return this;
        }

        public PdfReaderBuilder setPortraitZoom50(boolean zoom) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_PORTRAIT_ZOOM50, zoom);
            return this;
        }

        public PdfReaderBuilder setLandscapeZoom50(boolean zoom) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_LANDSCAPE_ZOOM50, zoom);
            return this;
        }

        public PdfReaderBuilder setStandalone(boolean standalone) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_STANDALONE, standalone);
            return this;
        }

        public PdfReaderBuilder setPageMode(int mode) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_PAGE_MODE, mode);
            return this;
        }

        public PdfReaderBuilder setScrollMode(int mode) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_SCROLL_MODE, mode);
            return this;
        }

        public PdfReaderBuilder setToolbarMode(int mode) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_TOOLBAR_MODE, mode);
            return this;
        }

        public PdfReaderBuilder setIssueInfo(Bundle info) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_ISSUE_INFO, info);
            return this;
        }

        public PdfReaderBuilder setTrackingInfo(Bundle info) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_TRACKING_INFO, info);
            return this;
        }

        public PdfReaderBuilder setStartPage(int rawPageIdx) {
            intent.putExtra("PDF_START_RAW_PAGE_IDX", rawPageIdx);
            return this;
        }

        /**
         * Sets the animation flag, then the same start page extra as setStartPage.
         */
        public PdfReaderBuilder setStartPageAnimated(int rawPageIdx) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_START_ANIMATED, true);
            return setStartPage(rawPageIdx);
        }

        /** Offline reading of only the first pageCount pages. */
        public PdfReaderBuilder setOfflinePageCount(int pageCount) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_OFFLINE_PAGE_COUNT, pageCount);
            return this;
        }

        public PdfReaderBuilder setOfflineAllPages() {
            // -1 in the page-count extra stands for all pages, unlike a count from
            // setOfflinePageCount.
            intent.putExtra(PdfReaderBaseActivity.EXTRA_OFFLINE_PAGE_COUNT, -1);
            return this;
        }

        public PdfReaderBuilder setNotificationTitle(String title) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_NOTIFICATION_TITLE, title);
            return this;
        }

        /** False when the reader could not be started. */
        public boolean start() {
            try {
                // Android requires a new task when an activity is started from a non-activity
                // context such as the application.
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }
}
