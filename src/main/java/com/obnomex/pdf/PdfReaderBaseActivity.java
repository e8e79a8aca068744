/*
 * Reads the reader's launch settings straight from the activity's intent on every call, so nothing
 * is cached except currentPages, which is taken once in onCreate. Subclasses extend
 * readIntentExtras and prepareIntent, and prepareIntent runs for every startActivity, so screens
 * started from here keep the issue id. Missing extras fall back to defaults: issue -1, dates and
 * strings null, booleans false and offline count 0. One progress dialog is created lazily and is
 * then shared by showProgress and hideProgress.
 */
package com.obnomex.pdf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.P4PActivityBase;

import java.io.File;
import java.util.Date;

/**
 * Base of the reader's screens: reads the document, issue, page-per-download and display settings
 * that ActivityRouter.PdfReaderBuilder (and the caller) put into the intent.
 */
public class PdfReaderBaseActivity extends P4PActivityBase {
    /**
     * Intent extra keys shared with the screens that launch the reader or are launched by it; the
     * issue id, release date, edition and template keys are literal strings in their getters
     * instead.
     */
    public static final String EXTRA_FILE_PATH = "PDF_FILE_PATH";
    public static final String EXTRA_CURRENT_PAGES = "pdfCurrentPages";
    public static final String EXTRA_PORTRAIT_ZOOM50 = "pdfPortraitZoom50";
    public static final String EXTRA_LANDSCAPE_ZOOM50 = "pdfLandscapeZoom50";
    public static final String EXTRA_STANDALONE = "pdfStandalone";
    public static final String EXTRA_PAGE_MODE = "pdfPageMode";
    public static final String EXTRA_SCROLL_MODE = "pdfScrollMode";
    public static final String EXTRA_TOOLBAR_MODE = "pdfToolbarMode";
    public static final String EXTRA_ISSUE_INFO = "pdfIssueInfo";
    public static final String EXTRA_TRACKING_INFO = "pdfTrackingInfo";
    public static final String EXTRA_START_ANIMATED = "pdfStartAnimated";
    public static final String EXTRA_OFFLINE_PAGE_COUNT = "pdfOfflinePageCount";
    public static final String EXTRA_NOTIFICATION_TITLE = "pdfNotificationTitle";
    public static final String EXTRA_AUTH_TOKEN = "pdfAuthToken";
    public static final String EXTRA_PPD_TOKEN = "ppdToken";
    public static final String EXTRA_PPD_USER_ID = "ppdUserId";
    /** Page mode of single pages in both orientations. */
    public static final int PAGE_MODE_SINGLE = 1;
    /** getPpdFlags: pages are fetched with the user's token. */
    public static final int PPD_FLAG_SECURE = 1;

    /** Document indices, logical page indices and their first logical pages of the shown entry. */
    protected int[] rawPageIdx;
    protected int[] logicalPageIdx;
    protected int[] pageRanges;
    /** The reader's pages when this screen was opened from it. */
    protected int[] currentPages;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so a subclass override of readIntentExtras works on a set-up
        // activity; currentPages stays null when the extra is absent.
        readIntentExtras();
    }

    protected void readIntentExtras() {
        currentPages = getIntent().getIntArrayExtra(EXTRA_CURRENT_PAGES);
    }

    /** Adds this screen's extras to an intent it starts: the issue it shows. */
    protected void prepareIntent(Intent intent) {
        // An id already in the intent wins, and -1 (no issue) is never copied, so a screen started
        // for another issue keeps its own id.
        if (getIssueId() >= 0 && !intent.hasExtra("PDF_ISSUE_ID")) intent.putExtra("PDF_ISSUE_ID", getIssueId());
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Activity.startActivity(Intent) passes through this overload, so both forms get the issue
        // id added before the launch.
        prepareIntent(intent);
        super.startActivity(intent, options);
    }

    public String getFilePath() {
        return getIntent().getStringExtra(EXTRA_FILE_PATH);
    }

    public File getDocumentFile() {
        // Needs the file path extra, because File's constructor throws on null;
        // getDocumentCacheKey checks the path before calling this.
        return new File(getFilePath());
    }

    /** Key of the document's local bookmarks: the issue, else the file. */
    public String getDocumentCacheKey() {
        // Example: issue 42 gives "issue-42"; with no issue and the path /data/a.pdf, the key is
        // "a.pdf".
        if (getIssueId() >= 0) return "issue-" + getIssueId();
        return getFilePath() == null ? null : getDocumentFile().getName();
    }

    public int getIssueId() {
        return getIntent().getIntExtra("PDF_ISSUE_ID", -1);
    }

    /** The issue's release date; null when not given. */
    public Date getIssueDate() {
        // The extra is a millisecond timestamp; hasExtra decides between a date and null, not the
        // 0 default, so a stored 0 still yields a Date.
        return getIntent().hasExtra("PDF_RELEASE_DATE") ? new Date(getIntent().getLongExtra("PDF_RELEASE_DATE", 0)) : null;
    }

    public String getEditionId() {
        return getIntent().getStringExtra("PDF_GROUP_ID");
    }

    public String getAuthToken() {
        return getIntent().getStringExtra(EXTRA_AUTH_TOKEN);
    }

    /** Grants reading an issue page by page; without it a directory does not open. */
    public String getPpdToken() {
        return getIntent().getStringExtra(EXTRA_PPD_TOKEN);
    }

    public String getPpdServerUrl() {
        return getIntent().getStringExtra("ppdUrlTemplate");
    }

    public String getPpdUserId() {
        return getIntent().getStringExtra(EXTRA_PPD_USER_ID);
    }

    public int getPpdFlags() {
        // Maps the boolean extra to a flag value: true gives PPD_FLAG_SECURE (1) and false gives
        // 0.
        return getIntent().getBooleanExtra("ppdSecureDownload", false) ? PPD_FLAG_SECURE : 0;
    }

    public boolean isPpdEnabled() {
        // Page-per-download mode is on exactly when a URL template was passed; the token and user
        // id are not checked here.
        return getPpdServerUrl() != null;
    }

    /** Single pages also in landscape, instead of spreads. */
    public boolean isLogicalLayout() {
        // An absent extra reads as 0, so spreads are the default.
        return getIntent().getIntExtra(EXTRA_PAGE_MODE, 0) == PAGE_MODE_SINGLE;
    }

    public boolean isMediaEnabled() {
        return true;
    }

    public boolean isLayerEnabled() {
        return false;
    }

    public boolean isTextSearchEnabled() {
        return false;
    }

    public boolean isEndPageAllowed() {
        return false;
    }

    /** Offline reading limit: only the first n pages; 0 or less means all. */
    public int getOfflinePageCount() {
        return getIntent().getIntExtra(EXTRA_OFFLINE_PAGE_COUNT, 0);
    }

    /** Pages open zoomed in by half when the zoom-50 option of the orientation is set. */
    public float getStartZoom() {
        // Every orientation other than portrait, including undefined, reads the landscape option.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Example: in portrait with pdfPortraitZoom50 true the zoom starts at 1.5; turned to
        // landscape, the same intent starts at 1 unless the landscape option is also set.
        return getIntent().getBooleanExtra(portrait ? EXTRA_PORTRAIT_ZOOM50 : EXTRA_LANDSCAPE_ZOOM50, false) ? 1.5f : 1f;
    }

    /** The custom article template given by the app, or null. */
    public String getCustomTemplatePath() {
        return getIntent().getStringExtra("pdfAVCustomTemplatePath");
    }

    public boolean isReaderAlive() {
        // False once finish has been called or the activity is destroyed, so a late callback can
        // check this before it touches views.
        return !isFinishing() && !isDestroyed();
    }

    /**
     * The view is used only for its window token.
     */
    public void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showProgress(int messageId) {
        // The dialog is built once and reused, so later calls only swap its message; it cannot be
        // cancelled, so it stays up until hideProgress is called.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getText(messageId));
        progressDialog.show();
    }

    public void hideProgress() {
        // Does nothing when the dialog was never created or is already hidden, so it can be called
        // without checking first.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    public void closeReader() {
        finish();
    }
}
