/*
 * Application subclass that configures the reader library for a demo app and shapes session data.
 * createAppConfig loads AppSettings, copies them into an AppConfig, sets static preload and
 * archive flags, prepares zip storage and sync, and registers the PDF activity classes with
 * ActivityRouter. prepareSessionInfo flattens and sorts the issues from all content items.
 * processIssues adds an issue-list download on top of the base processing and installs this object
 * as the queue's issue handler.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.Backend;
import com.obnomex.p4p.IssueListTask;
import com.obnomex.p4p.SessionInfo;
import com.obnomex.p4p.model.ContentItem;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.issues.IssueHandler;
import com.obnomex.p4p.issues.Product;
import com.obnomex.pdf.ActivityRouter;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReaderActivity;

import de.tortano.epaper.android.uni.R;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements IssueHandler {

    /**
     * getAppIds returns this same one-element array for every issue.
     */
    private static final String[] appIds = new String[]{"free"+"-"+"P4PDemoAndroid"};

    @Override
    public SessionInfo prepareSessionInfo(SessionInfo sessionInfo) {
        // With no content items, the issue list is replaced by an empty vector and the latest
        // issue is left as it was.
        if(sessionInfo.getContent().getContentItems().size()>0) {
            Vector<Issue> vec = new Vector<Issue>();
            for (ContentItem ci : sessionInfo.getContent().getContentItems()) {
                vec.addAll(ci.getIssues());
            }
            // After sorting by Issue.SORT_ORDER, the element at index 0 becomes the latest issue.
            // Content items that hold no issues give an empty vector and a null latest issue.
            Collections.sort(vec, Issue.SORT_ORDER);

            if (vec.size() > 0) {
                sessionInfo.setLatestIssue(vec.get(0));
            } else {
                sessionInfo.setLatestIssue(null);
            }
            sessionInfo.setIssues(vec);
        }
        else{
            sessionInfo.setIssues(new Vector<Issue>());
        }
        // The sync manager is asked to update on every call, whichever branch ran.
        com.obnomex.p4p.sync.SyncManager.getInstance().update();
        return sessionInfo;
    }

    @Override
    public synchronized boolean processIssues(
            List<Backend.IapCommand> iapCmdList, SessionInfo sessInfo,
            com.obnomex.p4p.issues.IssueQueue issueQueue,
            com.obnomex.p4p.issues.ReleasedIssueList releasedIssues,
            boolean processALLIssues, boolean purchasingOrBackendFilterNeeded) {
        boolean changed = super.processIssues(iapCmdList, sessInfo, issueQueue, releasedIssues, processALLIssues, purchasingOrBackendFilterNeeded);

        // Issue lists are fetched only when there are no in-app purchase commands.
        if(iapCmdList.isEmpty()) {
            for (final ContentItem item : getSessionInfo().getContent().getContentItems()) {
                // check if we have IssueList URLs
                String listUrl = item.getIssueListUrl();
                if (listUrl == null) {
                    continue;
                }

                // the first product of type 1 with a non-empty issue list starts a list download
                for (Product product : item.getProducts()) {
                    // Because of the return inside this loop, at most one IssueListTask starts per
                    // call. It gets the id of the first type-1 product whose item has a list URL
                    // and a positive list count.
                    if ((product.getType() == 1) && (item.getIssueListInfo().getCount() > 0)) {
                        new IssueListTask(item, null, new IssueListTask.Callback() {
                            @Override
                            public void onResult(Backend.Response<Backend.IssueListData> response) {
                                // The downloaded list is passed to processIssueList under the
                                // item's list URL, which is read again when the result arrives,
                                // with false as the third argument.
                                processIssueList(item.getIssueListUrl(), response.data, false);
                            }
                        }).execute(product.getId());

                        // Both return paths install this object as the queue's issue handler
                        // before returning the base result.
                        issueQueue.setIssueHandler(this);
                        return changed;
                    }
                }
            }
        }
        issueQueue.setIssueHandler(this);
        return changed;
    }

    @Override
    public String[] getAppIds(Issue issue) {
        return appIds;
    }

    @Override
    protected AppConfig createAppConfig()
    {
        // AppSettings.current is read right after this, so load must run first.
        AppSettings.load();

        AppSettings config = AppSettings.current;
        AppConfig ret = new AppConfig(config.appId, config.serverUrl, config.shopUrl, config.issueListUrl, config.archiveUrl, config.imprintUrl, config.privacyUrl, config.termsUrl, config.helpUrl, config.contactUrl, config.faqUrl, config.shareUrl, config.updateUrl, null);
        ret.setLocale(config.locale);
        String flavor = config.flavor;
        ret.buildId = config.buildId;

        // These are static AppConfig fields shared across the library; preloading is switched on
        // with a limit of 10.
        AppConfig.SINGLE_ISSUE_ARCHIVE = true;

        boolean suppressOpenIssues = AppConfig.DEBUG_SUPPRESSOPENISSUES;
        AppConfig.ENABLE_PRELOAD = true;

        AppConfig.PRELOAD_LIMIT = 10;

        // Zip files are stored in a hidden .zips folder inside the app's external files directory.
        com.obnomex.p4p.storage.ZipStorage.setZipDir(new File(getExternalFilesDir(null), ".zips"));

        com.obnomex.p4p.sync.SyncManager.init(getApplicationContext());

        // The reader, index, article view and HTML5 activity classes are registered so the router
        // can start them.
        ActivityRouter.Builder buildArticleView = new ActivityRouter.Builder(this, PdfReaderActivity.class);

        buildArticleView.setIndexActivity(PdfIndexActivity.class);
        buildArticleView.setArticleViewActivity(PdfArticleViewActivity.class);
        buildArticleView.setHtml5Activity(PdfHTML5Activity.class);

        buildArticleView.register();

        return ret;
    }

    /**
     * Each call starts a new IssueCheckTask on the current session info and does not wait for it.
     */
    @Override
    public synchronized void startIssueCheck(String callerTrace)
    {
        // Issue Check
        new com.obnomex.p4p.IssueCheckTask(getSessionInfo()).execute((Void) null);
    }

    @Override
    protected String getLibraryPackage() {
        return "com.obnomex.p4plib";
    }

    @Override
    public boolean isIssueAllowed(Issue issue)
    {
        return true;
    }

    @Override
    public Product.Labels getProductLabels() {
        // Labels are taken from string resources in the order the constructor expects, and are
        // resolved again on each call.
        return new Product.Labels(
                getText(R.string.product_singlepurchase),
                getText(R.string.product_probeabo_day),
                getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays),
                getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths),
                getText(R.string.product_abo_year)
        );
    }
}
