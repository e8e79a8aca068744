/*
 * Shows the articles of a PDF edition in a pager and adds bookmarking, sharing, a resort table of
 * contents and search on top of PdfArticleViewActivity. The static launch methods build an intent,
 * and loadCustomArticles picks the article set from its extras: either from the live
 * PdfActivity.instance, or from a parcelled list or a file of stored Article records. setupViews
 * then wires the buttons and the side drawer. Bookmark state goes through AsyncTasks and threads
 * that call CloudManager and then update the button or post a BookmarkChangedEvent; it is reloaded
 * on page change, on resume, on service connection and on evBookmarksUpdated. SideMenuFragment
 * sits in the drawer, lists resorts and SearchManager results, and hands the chosen article back
 * through showArticleAt and closeDrawer, while static fields carry a pending drawer navigation
 * across activity instances.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.events.BookmarkChangedEvent;
import com.obnomex.baseapp.events.PageChangedEvent;
import com.obnomex.baseapp.analytics.AnalyticsManager;
import com.obnomex.baseapp.managers.ReadingTracker;
import com.obnomex.baseapp.managers.SearchManager;
import com.obnomex.baseapp.managers.Tracker;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.baseapp.util.ShareHelper;
import com.obnomex.baseapp.view.BaseItemAdapter;
import com.obnomex.baseapp.view.BaseViewHolder;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleFileStore;
import com.obnomex.baseapp.xmlfeatures.IMerkzettelService;
import com.obnomex.baseapp.xmlfeatures.MerkzettelService;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppFeatures;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.p4p.media.ArticleRepository.MediaEntry;
import com.obnomex.p4p.media.ArticleRepository.PdfArticle;
import com.obnomex.pdf.ActivityRouter;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.util.AppUtils;
import com.obnomex.util.ShareUtils;

import de.tortano.epaper.android.uni.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfArticleActivity extends PdfArticleViewActivity implements ShareHelper.ShareUrlCallback, EventListener {
    /**
     * resortName is filled from extraResortName by loadCustomArticles. shareUrl is the share base
     * URL read from extra_article_share_url and passed to ShareHelper.requestShareUrl; it stays
     * null when the extra is absent.
     */
    protected String resortName, shareUrl = null;
    /**
     * Copy of PdfActivity.instance.resorts made in setupViews outside bookmark mode; the side menu
     * fragment receives this same list.
     */
    protected List<PdfActivity.Resort> resorts;

    /**
     * These are static, so they outlive this activity. showArticleAt records the list and index it
     * jumped to, setupViews of the next instance replays that jump while bookmarkNavPending is
     * true, and onBackPressed clears the flag.
     */
    protected static boolean bookmarkNavPending = false;
    protected static List<PdfArticle> bookmarkList = new ArrayList<>();
    protected static int bookmarkIndex = 0;

    /**
     * Lets setupViews tell a fresh start (null) from a recreation, because the side menu fragment
     * is only built and committed on a fresh start.
     */
    protected Bundle savedState;

    protected DrawerLayout drawerLayout;
    protected View fontMaxButton, tocButton, tocSeparator, shareButton, sideMenuContainer;
    protected TextView bookmarkButton;
    /**
     * Button texts for the two bookmark states, read from resources in setupViews and swapped in
     * by the tasks' onPostExecute.
     */
    protected String unbookmarkedLabel, bookmarkedLabel;

    /**
     * Header values for the side menu, copied from PdfActivity.instance outside bookmark mode.
     */
    protected String pdfDate, pdfTitle;

    /**
     * PdfArticle subset of articles, used to turn an article picked in the drawer into a pager
     * index.
     */
    protected List<PdfArticle> bookmarkItems;
    /**
     * Non-null only when the articles came from a parcelled list or a file. While it is set, the
     * bookmark tasks use these stored Article records and their document ids instead of the live
     * reader activity.
     */
    protected List<Article> storedArticles;

    /**
     * extraAllArticles makes loadCustomArticles copy the articles from PdfActivity.instance, so
     * that instance must exist when the new activity loads. Reading tracking starts before the
     * launch, and on failure the method returns false.
     */
    public static boolean launchArticle(Activity activity, int itemIdx, ArticleRepository mediaRepository) {
        try {
            // Without a registered activity class there is nothing to start, so this returns false
            // before reading tracking begins.
            if (ActivityRouter.MediaRoute.activityClass == null)
                return false;

            ReadingTracker.INSTANCE.startReading();

            Intent intent = new Intent(activity, ActivityRouter.MediaRoute.activityClass);
            // The receiving instance reads these extras in loadCustomArticles. CustomSetOfArticles
            // enables custom loading, and extraAllArticles selects a copy of every article, opened
            // at itemIdx.
            intent.putExtra("pdfSelectedMediaIdx", itemIdx);
            intent.putExtra("CustomSetOfArticles", true);
            intent.putExtra("extraAllArticles", true);
            intent.putExtra("pdfMediaDirPath", mediaRepository.getMediaDir().getAbsolutePath());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);

            return true;
        } catch (Throwable t) {
            // Any Throwable, from building the intent to starting the activity, is logged under
            // the PDF tag and reported as false. Reading tracking has already been started at that
            // point.
            Log.e("PDF", "Error launching article", t);
        }
        return false;
    }

    /**
     * Opens a given list of articles in bookmark mode: loadCustomArticles reads them back into
     * storedArticles, and setupViews locks the drawer. Returns true once the activity is started.
     * Returns false when no route class exists, when the file cannot be written or when anything
     * throws; such errors are swallowed without logging.
     */
    public static boolean launchBookmarkArticles(Activity activity, List<Article> articles, int currentIdx) {
        try {
            if (ActivityRouter.MediaRoute.activityClass == null)
                return false;

            Intent intent = new Intent(activity, ActivityRouter.MediaRoute.activityClass);
            intent.putExtra("CustomSetOfArticles", true);

            // large sets are handed over through a file instead of the intent
            if (articles.size() < 50)
                intent.putParcelableArrayListExtra("extraMerkArticlesList", new ArrayList<>(resolveImageUrls(articles)));
            else {
                // With 49 articles the list travels as a parcelable extra. With 50 or more,
                // ArticleFileStore writes the resolved list and its file path is passed instead,
                // and a null file ends the launch with false.
                File file = ArticleFileStore.getInstance().writeArticles(resolveImageUrls(articles), "avargs");
                if (file == null)
                    return false;

                intent.putExtra("CustomSetOfArticlesFilePath", file.getAbsolutePath());
            }

            intent.putExtra("extraArticleBookmarkMode", true);
            intent.putExtra("pdfSelectedMediaIdx", currentIdx);
            // PDF_FILE_PATH and pdfMediaDirPath point the new activity at the current PDF from
            // ActivityRouter and at the .zips folder in the app storage directory.
            intent.putExtra("PDF_FILE_PATH", ActivityRouter.getPdfFile().getAbsolutePath());

            intent.putExtra("pdfMediaDirPath", new File(App.getInstance().getStorageDir(), ".zips").getAbsolutePath());
            intent.putExtra("killProcessOnExit", true);
            // The share base URL comes from the app config parameter shareArtBaseUrl and is left
            // out when the config or the parameter is missing. readIntentExtras on the receiving
            // side then leaves shareUrl null.
            if (App.getInstance().getAppData() != null && App.getInstance().getAppData().getConfig() != null) {
                String url = App.getInstance().getAppData().getConfig().getParam("shareArtBaseUrl");
                if (url != null)
                    intent.putExtra("extra_article_share_url", url);
            }

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);

            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Makes each article's image_1 entry usable as an absolute URL before the articles are handed
     * over. An empty input gives a new empty list. Otherwise the result is a new list holding the
     * same Article references, with image_1 rewritten through each article's getJson().
     */
    private static List<Article> resolveImageUrls(List<Article> articles) {
        if (articles.isEmpty())
            return new ArrayList<>();

        List<Article> activityArticles = new ArrayList<>(articles);
        for (int i = 0; i < activityArticles.size(); i++) {
            Article article = activityArticles.get(i);
            if (article.getJson() == null)
                continue;

            String image = article.getJson().optString("image_1", "");
            // Only a non-empty value without http is rewritten. For example, pic.jpg becomes the
            // article's image URL, or its media URL plus /pic.jpg when absolute image URLs are
            // off. Values already containing http are kept, and a failed put leaves the old value.
            if (!image.isEmpty() && !image.contains("http")) {
                try {
                    if (AppFeatures.useAbsoluteImageUrls())
                        article.getJson().put("image_1", article.getImageUrl());
                    else
                        article.getJson().put("image_1", article.getMediaUrl() + "/" + image);
                } catch (Exception e) {
                }
            }
        }

        return activityArticles;
    }

    @Override
    protected void readIntentExtras() {
        // Failures in the base reading are swallowed, so shareUrl may stay null.
        try {
            super.readIntentExtras();
            shareUrl = getIntent().getStringExtra("extra_article_share_url");
        } catch (Exception e) {
        }
    }

    @Override
    protected void prepareIntent(Intent intent) {
        // Copies the share base URL into each intent the base class prepares, so the value travels
        // with it.
        super.prepareIntent(intent);
        intent.putExtra("extra_article_share_url", shareUrl);
    }

    /**
     * The order of the checks sets precedence: all articles, then a single search result, then a
     * resort by name, then a parcelled list, then a file. Returning false leaves loading to the
     * base class. Only the list and file branches fill storedArticles, which switches the bookmark
     * tasks to the stored Article data.
     */
    @Override
    protected boolean loadCustomArticles(List<MediaEntry> target, Intent intent) {
        if (!intent.getBooleanExtra("CustomSetOfArticles", false)) {
            return false;
        }

        if (intent.getBooleanExtra("extraAllArticles", false)) {
            // Requires PdfActivity.instance; its copyArticles result becomes the whole pager set,
            // as launchArticle requests.
            target.addAll(PdfActivity.instance.copyArticles());
            return true;
        }

        if (intent.getBooleanExtra("extraArticleSearchResult", false)) {
            // A single search hit: the index defaults to 0 and selects from
            // PdfActivity.instance.searchResults.
            int searchResultIdx = intent.getIntExtra("extraArticleSearchResultIdx", 0);
            target.add(PdfActivity.instance.searchResults.get(searchResultIdx));
            return true;
        }

        resortName = intent.getStringExtra("extraResortName");
        // The resort list is copied before the search, and the name match ignores case, so Sport
        // matches SPORT. An empty copy returns false and leaves loading to the base class. A name
        // with no match returns true with nothing added.
        if (resortName != null && !resortName.isEmpty()) {
            List<PdfActivity.Resort> resorts = new ArrayList<>(PdfActivity.instance.resorts);
            if (resorts.size() == 0)
                return false;

            for (PdfActivity.Resort resort : resorts) {
                if (resort != null && resortName.equalsIgnoreCase(resort.name)) {
                    target.addAll(resort.articles);
                    break;
                }
            }
            return true;
        }

        if (intent.hasExtra("extraMerkArticlesList")) {
            // Each parcelled Article is matched to its repository entry by media id and article
            // id. This gives one target entry per stored article in the same order, so a pager
            // index also indexes storedArticles.
            storedArticles = intent.getParcelableArrayListExtra("extraMerkArticlesList");
            for (Article merkarticle : storedArticles) {
                target.add(getMediaRepository().findArticle(merkarticle.getMediaId(), merkarticle.getArticleId()));
            }
            return true;
        }

        if (intent.hasExtra("CustomSetOfArticlesFilePath")) {
            storedArticles = new ArrayList<>();
            FileInputStream fileInput = null;
            DataInputStream dataInput = null;
            try {
                File dataFile = new File(intent.getStringExtra("CustomSetOfArticlesFilePath"));
                fileInput = new FileInputStream(dataFile);
                dataInput = new DataInputStream(fileInput);
                // The file starts with an int count, followed by that many Article records, each
                // read from the stream by the Article constructor. A record that fails to read or
                // to match is skipped, and the loop moves on to the next.
                int articleCount = dataInput.readInt();
                for (int i = 0; i < articleCount; i++) {
                    try {
                        Article merkArticle = new Article(dataInput);
                        storedArticles.add(merkArticle);
                        target.add(getMediaRepository().findArticle(merkArticle.getMediaId(), merkArticle.getArticleId()));
                    } catch (Throwable t) {
                    }
                }
                return true;
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                try {
                    fileInput.close();
                    dataInput.close();
                } catch (Throwable t) {
                }
            }
            return true;
        }

        return false;
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        // Six zoom steps from 60% to 180%, assigned before the base setup runs.
        zoomLevels = new String[]{"60%", "80%", "100%", "130%", "160%", "180%"};
        super.setupViews(savedInstanceState);
        savedState = savedInstanceState;

        drawerLayout = findViewById(R.id.pdf_reader_drawer_layout);
        sideMenuContainer = findViewById(R.id.pdfReaderMenuFragmentContainer);
        // Dims the content behind the open drawer. drawerListener hides the keyboard when the
        // drawer closes, for example after typing in the side menu search.
        drawerLayout.setScrimColor(getResources().getColor(R.color.blackTransparent60));
        drawerLayout.addDrawerListener(drawerListener);

        fontMaxButton = findViewById(R.id.pdfArticleFontMax);
        tocButton = findViewById(R.id.pdfArticleTableOfContentButton);
        tocButton.setOnClickListener(clickListener);

        tocSeparator = findViewById(R.id.pdfArticleTOCSeparator);

        shareButton = findViewById(R.id.pdfArticleShare);
        shareButton.setOnClickListener(clickListener);

        // The bookmark button's activated flag doubles as the current bookmark state:
        // toggleBookmark reads it, and the tasks' onPostExecute write it.
        bookmarkButton = findViewById(R.id.pdfArticleBookmark);
        bookmarkButton.setOnClickListener(clickListener);
        unbookmarkedLabel = getResources().getString(R.string.pdf_article_bookmarks_label);
        bookmarkedLabel = getResources().getString(R.string.pdf_article_bookmarked_label);

        // Keeps only the PdfArticle entries of articles, in order. showArticleAt maps a chosen
        // item to its pager index through this list.
        if (articles != null) {
            bookmarkItems = new ArrayList<>();
            for (MediaEntry item : articles) {
                if (!(item instanceof PdfArticle))
                    continue;

                bookmarkItems.add((PdfArticle) item);
            }
        }

        Tracker.INSTANCE.init(this);
        // Bookmark mode, set by launchBookmarkArticles, locks the drawer and hides the table of
        // contents. Otherwise resorts, title and date are read from PdfActivity.instance, which
        // must exist.
        if (!getIntent().getBooleanExtra("extraArticleBookmarkMode", false)) {
            setChromeVisible(true);

            resorts = new ArrayList<>(PdfActivity.instance.resorts);
            pdfTitle = PdfActivity.instance.burgerTitle;
            pdfDate = PdfActivity.instance.burgerDate;

            try {
                // The fragment is built only on a fresh start; after a recreation the fragment
                // manager restores the retained SideMenuFragment together with its fields.
                if (savedState == null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    SideMenuFragment fragment = new SideMenuFragment();
                    // Fields are set directly rather than through arguments; setRetainInstance in
                    // the fragment keeps them across configuration changes.
                    fragment.currentPage = getIssueId();
                    fragment.title = pdfTitle;
                    fragment.date = pdfDate;
                    fragment.resorts = resorts;
                    transaction.replace(R.id.pdfReaderMenuFragmentContainer, fragment, null);
                    transaction.commit();
                }
            } catch (Exception e) {
            }

            // Replays the last drawer navigation, for example a resort article picked before the
            // activity was recreated, using the static list and index.
            if (bookmarkNavPending)
                showArticleAt(bookmarkList, bookmarkIndex);
        } else
            setChromeVisible(false);
    }

    /**
     * true unlocks the drawer and shows the table of contents button and its separator. false
     * locks the drawer closed and removes both from the layout, as happens in bookmark mode.
     */
    protected void setChromeVisible(boolean isVisible) {
        if (isVisible) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            tocButton.setVisibility(View.VISIBLE);
            tocSeparator.setVisibility(View.VISIBLE);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            tocButton.setVisibility(View.GONE);
            tocSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Returns quietly when setupViews has not assigned the drawer yet; otherwise it animates the
     * end-side drawer shut.
     */
    protected void closeDrawer() {
        if (drawerLayout == null)
            return;

        drawerLayout.closeDrawer(Gravity.END, true);
    }

    /**
     * Looks up in the background whether the article at startIdx is bookmarked, and
     * LoadBookmarkStateTask then sets the button. It is called on page change, 500 ms after
     * resume, on service connection and on evBookmarksUpdated. A failure to start the task is
     * ignored.
     */
    protected void loadBookmarkState() {
        try {
            new LoadBookmarkStateTask().execute(new Integer[]{startIdx});
        } catch (Exception e) {
        }
    }

    /**
     * Flips the button's activated flag at once, then lets a task change the cloud bookmark for
     * the article at startIdx. startIdx is copied to a local so that both tasks get the value read
     * at click time.
     */
    protected void toggleBookmark() {
        int startIdx = this.startIdx;
        if (bookmarkButton.isActivated()) {
            bookmarkButton.setActivated(false);
            new RemoveBookmarkTask().execute(new Integer[]{startIdx});
        } else {
            bookmarkButton.setActivated(true);
            new AddBookmarkTask().execute(new Integer[]{startIdx});

            // analytics event for the new bookmark
            MediaEntry item = getArticles().get(this.startIdx);
            // Only PdfArticle entries get the analytics event. The title is lowercased and its
            // spaces become underscores, so Local News is sent as local_news.
            if (!(item instanceof PdfArticle))
                return;

            PdfArticle article = (PdfArticle) item;
            if (article != null && article.getJson() != null) {
                String name = article.getString("title");
                if (name != null) {
                    Tracker.INSTANCE.trackEventWithValue("epaper_article_bookmark",
                            name.toLowerCase().replace(" ", "_"));
                }
            }
        }
    }

    /**
     * Receives the resolved share URL and hides the progress shown by shareCurrentArticle. A null
     * URL falls back to sharing the title and body as plain text; otherwise ShareHelper shares the
     * article with the URL. Items that are not PdfArticle are ignored.
     */
    public void shareArticle(String shareUrl) {
        hideProgress();

        MediaEntry item = getArticles().get(startIdx);
        if (!(item instanceof PdfArticle))
            return;

        PdfArticle article = (PdfArticle) item;

        if (shareUrl == null) {
            ShareUtils.shareText(this, getArticleTitle(article), getArticleBody(article));
            return;
        }

        ShareHelper.shareArticle(this, article, shareUrl);
    }

    protected void shareCurrentArticle() {
        MediaEntry item = getArticles().get(startIdx);
        if (!(item instanceof PdfArticle))
            return;

        PdfArticle article = (PdfArticle) item;

        // Premium users get a link: the URL is requested from ShareHelper with this activity as
        // the callback, and a progress indicator shows until shareArticle runs. Other users share
        // the text directly.
        if (BaseApp.getInstance().hasPremiumAccess()) {
            // The document id falls back in order: the article's own id unless it is -1, then the
            // document_id attribute, then the reader's issue id. An article with id -1 and no
            // attribute therefore uses getIssueId().
            int documentId = article.getDocumentId() != -1 ? article.getDocumentId() : (article.getAttributes().has("document_id") ? article.getAttributes().optInt("document_id", -1) : getIssueId());
            // The article id comes from the JSON field articleId, then from the article_id
            // attribute, and ends as an empty string when neither is present.
            String articleId = article.getJson() != null && article.getString("articleId") != null ? article.getString("articleId") : "";

            if ((articleId == null || articleId.isEmpty()) && article.getAttributes().has("article_id")) {
                articleId = article.getAttributes().optString("article_id");
                articleId = articleId != null ? articleId : "";
            }

            ShareHelper.requestShareUrl(shareUrl, documentId, articleId, null, this);

            showProgress(R.string.pdf_bookmark_adding);
        } else {
            ShareUtils.shareText(this, getArticleTitle(article), getArticleBody(article));
        }
        Tracker.INSTANCE.trackEvent("epaper_article_share");
    }

    /**
     * Returns the JSON title, or an empty string when the article, its JSON or the field is null.
     * getArticleBody does the same for the body.
     */
    protected String getArticleTitle(PdfArticle article) {
        if (article != null) {
            if (article.getJson() != null) {
                String title = article.getString("title");
                if (title != null)
                    return title;
            }
        }
        return "";
    }

    protected String getArticleBody(PdfArticle article) {
        if (article != null) {
            if (article.getJson() != null) {
                String body = article.getString("body");
                if (body != null)
                    return body;
            }
        }
        return "";
    }

    @Override
    public void onPageSelected(int position) {
        // startIdx is set before the base handling and before the bookmark lookup, because the
        // bookmark tasks and postPageChangedEvent both read it.
        startIdx = position;
        super.onPageSelected(position);
        loadBookmarkState();

        postPageChangedEvent();
    }

    /**
     * Posts the 0-based page of the current article, so an article on page 5 posts 4. Nothing is
     * posted when the list is null or startIdx is past its end, and errors are ignored.
     */
    protected void postPageChangedEvent() {
        try {
            if (articles != null && startIdx < articles.size()) {
                EventBus.post(PageChangedEvent.EVENT, new PageChangedEvent(articles.get(startIdx).getPageNumber() - 1));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the pager to the entry for other[otherIdx] by looking it up in bookmarkItems. It then
     * stores the list and index statically so setupViews can repeat the jump. A null list or an
     * out-of-range index, such as 3 in a list of 3, does nothing.
     */
    public void showArticleAt(List<PdfArticle> other, int otherIdx) {
        if (other == null)
            return;

        if (otherIdx < 0 || otherIdx >= other.size())
            return;

        startIdx = PdfActivity.indexOfArticle(bookmarkItems, other.get(otherIdx));
        viewPager.setCurrentItem(startIdx, false);

        bookmarkNavPending = true;
        bookmarkList = new ArrayList<>(other);
        bookmarkIndex = otherIdx;
    }

    @Override
    public void layoutOnBackBtn(View view) {
        // Reading tracking is stopped before leaving, matching the start in launchArticle.
        ReadingTracker.INSTANCE.stopReading();
        super.layoutOnBackBtn(view);
    }

    @Override
    public void layoutOnDecFontSize(View view) {
        super.layoutOnDecFontSize(view);
        Tracker.INSTANCE.trackEventWithValue("epaper_article_change_fontsize", "smaller");
    }

    @Override
    public void layoutOnIncFontSize(View view) {
        super.layoutOnIncFontSize(view);
        Tracker.INSTANCE.trackEventWithValue("epaper_article_change_fontsize", "larger");
    }

    @Override
    public void onBackPressed() {
        // An open side drawer takes the back press. Otherwise the pending drawer jump is cleared,
        // so a later instance's setupViews does not replay it; reading tracking then stops and the
        // activity goes back.
        if ((drawerLayout == null ? false : drawerLayout.isDrawerOpen(Gravity.END))) {
            closeDrawer();
        } else {
            bookmarkNavPending = false;
            ReadingTracker.INSTANCE.stopReading();
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Pauses reading tracking; onResume resumes it with this activity.
        ReadingTracker.INSTANCE.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers for evBookmarksUpdated so onEvent can reload the button state. The delayed
        // reload runs 500 ms later through the button's message queue, on the UI thread.
        EventBus.register("evBookmarksUpdated", this);

        bookmarkButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBookmarkState();
            }
        }, 500);

        ReadingTracker.INSTANCE.resume(this);

        postPageChangedEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds MerkzettelService only while no binder is held; onServiceConnected stores the
        // binder and triggers a bookmark reload.
        if (serviceBinder == null) {
            Intent service = new Intent(this, MerkzettelService.class);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        AnalyticsManager.startSession();
    }

    @Override
    protected void onStop() {
        try {
            // unbindService throws when nothing is bound, for example when the bind never
            // connected, so the exception is swallowed. The binder is cleared so that the next
            // onStart binds again.
            unbindService(serviceConnection);
        } catch (Throwable t) {
        }
        serviceBinder = null;

        super.onStop();
    }

    /**
     * Binder of MerkzettelService; it is set on connect and cleared on disconnect and in onStop.
     */
    IMerkzettelService serviceBinder;
    protected final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceBinder = IMerkzettelService.Stub.asInterface(binder);

            loadBookmarkState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBinder = null;
        }
    };

    @Override
    public boolean onEvent(String event, Object data) {
        // Events that arrive while the activity is finishing or destroyed are ignored and false is
        // returned. Otherwise evBookmarksUpdated reloads the button state and true is returned.
        boolean isActive = !isDestroyed() && !isFinishing();
        if (!isActive)
            return isActive;

        if (event.equals("evBookmarksUpdated")) {
            loadBookmarkState();
        }

        return isActive;
    }

    /**
     * One listener serves the share, bookmark and table of contents buttons and tells them apart
     * by view identity. The table of contents button opens the end-side drawer that holds
     * SideMenuFragment.
     */
    protected final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == shareButton) {
                shareCurrentArticle();
            } else if (view == bookmarkButton) {
                toggleBookmark();
            } else if (view == tocButton) {
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.END, true);
                }
            }
        }
    };

    protected final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerClosed(View view) {
            DateFormats.hideKeyboard(PdfArticleActivity.this, view);
        }
    };

    /**
     * Adds a cloud bookmark for the pager index passed as the single Integer argument and reports
     * success as a Boolean. A logged-out user or any thrown error gives false.
     */
    class AddBookmarkTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arguments) {
            try {
                if (!UserAccount.INSTANCE.isLoggedIn())
                    return false;

                int bookmarkIdx = ((Integer[]) arguments)[0];

                Article pdfArticle;
                int issueId;

                // Without storedArticles, the Article is built from the pager item and the reader's
                // document id, and the reader's issue id is passed as the first bookmark
                // argument. With storedArticles, the stored Article and its document id are used.
                if (storedArticles == null) {
                    PdfArticle article = (PdfArticle) getArticles().get(bookmarkIdx);
                    PdfReaderBaseActivity activity = PdfReaderActivity.getInstance();
                    if (activity.getIssueDate() != null) {
                        activity.getIssueDate().getTime();
                    }
                    issueId = activity.getIssueId();
                    int documentId = activity.getIssueId();
                    pdfArticle = new Article(article, documentId);
                } else {
                    pdfArticle = storedArticles.get(bookmarkIdx);

                    pdfArticle.getTime();
                    issueId = pdfArticle.getDocumentId();
                }

                // The cloud key is the triple of issue id, media URL and article id; the article's
                // resort is then sent to analytics.
                CloudManager.getInstance().addBookmark(issueId, pdfArticle.getMediaUrl(), pdfArticle.getArticleId());
                AnalyticsManager.trackEvent("saved_article_online_epaper", pdfArticle.getString("resort"));

                return true;
            } catch (Throwable t) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object booleanResult) {
            // Runs on the UI thread: true gives the activated button with the bookmarked label in
            // red, and false gives the plain label in gray.
            Boolean result = (Boolean) booleanResult;
            if (bookmarkButton != null) {
                bookmarkButton.setActivated(result);
                if (result) {
                    bookmarkButton.setText(bookmarkedLabel);
                    bookmarkButton.setTextColor(getResources().getColor(R.color.labelRed));
                } else {
                    bookmarkButton.setText(unbookmarkedLabel);
                    bookmarkButton.setTextColor(getResources().getColor(R.color.labelGray));
                }
            }
        }
    }

    /**
     * Removes the cloud bookmark for the pager index passed as the argument. The Article and issue
     * id are chosen the same way as in AddBookmarkTask, and a logged-out user gets false without
     * any cloud call.
     */
    class RemoveBookmarkTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arguments) {
            if (!UserAccount.INSTANCE.isLoggedIn())
                return Boolean.valueOf(false);

            try {
                int bookmarkIdx = ((Integer[]) arguments)[0];

                Article pdfArticle;
                int issueId;
                if (storedArticles == null) {
                    PdfReaderBaseActivity activity = PdfReaderActivity.getInstance();
                    int documentId = activity.getIssueId();

                    issueId = activity.getIssueId();
                    PdfArticle article = (PdfArticle) getArticles().get(bookmarkIdx);
                    pdfArticle = new Article(article, documentId);
                } else {
                    pdfArticle = storedArticles.get(bookmarkIdx);
                    issueId = pdfArticle.getDocumentId();
                }

                // Uses the same issue id, media URL and article id derivation as AddBookmarkTask,
                // so it targets the same cloud entry that an add for this index created.
                CloudManager.getInstance().removeBookmark(issueId, pdfArticle.getMediaUrl(), pdfArticle.getArticleId());

                return true;
            } catch (Throwable t) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object booleanResult) {
            Boolean result = (Boolean) booleanResult;
            if (bookmarkButton != null) {
                bookmarkButton.setActivated(result.booleanValue());
                if (result.booleanValue()) {
                    bookmarkButton.setText(bookmarkedLabel);
                    bookmarkButton.setTextColor(getResources().getColor(R.color.labelRed));
                } else {
                    bookmarkButton.setText(unbookmarkedLabel);
                    bookmarkButton.setTextColor(getResources().getColor(R.color.labelGray));
                }
            }
        }
    }

    /**
     * Returns false when logged out or on any error. The first argument to isBookmarked is the
     * reader's issue id in pager mode, or the stored document id in list mode.
     */
    class LoadBookmarkStateTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arguments) {
            if (!UserAccount.INSTANCE.isLoggedIn())
                return Boolean.valueOf(false);

            try {
                // The index is the startIdx passed by loadBookmarkState. An out-of-range or
                // non-PdfArticle entry throws into the catch and yields false.
                int bookmarkIdx = ((Integer[]) arguments)[0];

                int documentId;
                Article pdfArticle;
                if (storedArticles == null) {
                    PdfArticle article = (PdfArticle) getArticles().get(bookmarkIdx);
                    documentId = PdfReaderActivity.getInstance().getIssueId();
                    pdfArticle = new Article(article, documentId);
                    documentId = PdfReaderActivity.getInstance().getIssueId();
                } else {
                    pdfArticle = storedArticles.get(bookmarkIdx);
                    documentId = pdfArticle.getDocumentId();
                }

                return CloudManager.getInstance().isBookmarked(documentId, pdfArticle.getMediaUrl(), pdfArticle.getArticleId());
            } catch (Throwable t) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object booleanResult) {
            // A bookmarked article gives the activated button with the red bookmarked label;
            // otherwise the gray plain label is shown.
            Boolean result = (Boolean) booleanResult;
            bookmarkButton.setActivated(result);
            if (result) {
                bookmarkButton.setText(bookmarkedLabel);
                bookmarkButton.setTextColor(getResources().getColor(R.color.labelRed));
            } else {
                bookmarkButton.setText(unbookmarkedLabel);
                bookmarkButton.setTextColor(getResources().getColor(R.color.labelGray));
            }
        }
    }

    /**
     * Article page fragment with its own layout; applyFontSize only passes the size on to the base
     * fragment.
     */
    public static class TSPArticleFragment extends PdfArticleViewActivity.ArticleFragment {
        @Override
        protected void applyFontSize(int fontSize) {
            super.applyFontSize(fontSize);
        }

        @Override
        @SuppressLint({"SetJavaScriptEnabled", "ObsoleteSdkInt"})
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tsp_pdf_article, container, false);

            // After a recreation the index comes from the saved state; otherwise it comes from the
            // fragment arguments. Both use the key fragmentIdxARG.
            if (savedInstanceState != null)
                articleIdx = savedInstanceState.getInt("fragmentIdxARG");
            else
                articleIdx = getArguments().getInt("fragmentIdxARG");

            webView = view.findViewById(R.id.pdf_article_fragment_webview);

            // JavaScript is enabled for the article web view, while universal access from file
            // URLs stays off. refreshIfFontSizeChanged from the base fragment runs before the view
            // is returned.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            refreshIfFontSizeChanged();

            return view;
        }
    }

    /**
     * Drawer content: a title and date header, an expandable list of resorts with their articles,
     * and a search box whose hits appear in a RecyclerView. currentPage, title, date and resorts
     * are assigned by setupViews before the fragment is committed.
     */
    public static class SideMenuFragment extends Fragment {
        int currentPage;
        String title, date;
        List<PdfActivity.Resort> resorts;

        View tocLayout, searchIcon, searchClearButton;
        ExpandableListView resortList;
        ResortMenuAdapter resortAdapter;

        View searchLayout;
        TextView titleView, dateView, searchResultLabel;
        EditText searchEdit;
        String searchResultTemplate;
        IMerkzettelService merkzettelService;

        List<PdfArticle> searchResults;
        View closeButton;
        RecyclerView searchResultsList;
        RecyclerView.LayoutManager layoutManager;
        SearchResultsAdapter searchAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance and its directly assigned fields across configuration changes,
            // since they are not in the arguments bundle.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_pdf_reader_side_menu, container, false);

            try {
                // Leaves the soft keyboard state unchanged when the drawer content is created.
                // Failures, such as a null activity, are ignored.
                if (getActivity().getWindow() != null)
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            } catch (Exception e) {
            }

            closeButton = view.findViewById(R.id.pdf_reader_side_menu_close_btn);
            closeButton.setOnClickListener(clickListener);

            titleView = view.findViewById(R.id.pdf_reader_side_menu_title);
            titleView.setText(title);

            dateView = view.findViewById(R.id.pdf_reader_side_menu_date);
            dateView.setText(date);

            tocLayout = view.findViewById(R.id.pdf_reader_side_menu_table_of_content_layout);
            resortList = view.findViewById(R.id.pdf_reader_side_menu_resort_expandable_list_view);
            searchLayout = view.findViewById(R.id.pdf_reader_side_menu_search_layout_layout);
            searchResultLabel = view.findViewById(R.id.pdf_reader_side_menu_search_result_label);
            searchEdit = view.findViewById(R.id.pdf_reader_side_menu_search_edit);
            searchIcon = view.findViewById(R.id.pdf_reader_side_menu_search_image);
            searchClearButton = view.findViewById(R.id.pdf_reader_side_menu_search_cancel_btn);
            searchResultsList = view.findViewById(R.id.pdf_reader_side_menu_search_recycler_view);

            // The adapter also handles group and child clicks, so a single object owns both the
            // expansion state and the navigation.
            resortAdapter = new ResortMenuAdapter(getContext(), resorts);
            resortList.setAdapter(resortAdapter);
            resortList.setOnChildClickListener(resortAdapter);
            resortList.setOnGroupClickListener(resortAdapter);

            // Tablets use their own result count template; in both templates searchCallback
            // replaces @ with the count.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                searchResultTemplate = getString(R.string.pdf_reader_side_menu_search_result_template);
            } else {
                searchResultTemplate = getString(R.string.pdf_reader_side_menu_search_result_template_tablets);
            }

            layoutManager = new LinearLayoutManager(getContext());
            // The adapter starts with an empty list, and each result set later replaces the whole
            // adapter.
            searchAdapter = new SearchResultsAdapter(wrapItems(null), LayoutInflater.from(getContext()));
            searchResultsList.setLayoutManager(layoutManager);
            searchResultsList.setAdapter(searchAdapter);

            // Registered here and removed in onDestroyView, matching the lifetime of the views
            // that searchCallback updates.
            SearchManager.INSTANCE.addListener(searchCallback);

            searchEdit.setOnEditorActionListener(editorActionListener);
            searchEdit.addTextChangedListener(searchWatcher);
            searchClearButton.setOnClickListener(clickListener);

            return view;
        }

        /**
         * Wraps the results in a List of Object for BaseItemAdapter; null gives an empty list, as
         * used for the first adapter.
         */
        List<Object> wrapItems(List<PdfArticle> searchResults) {
            List<Object> results = new ArrayList<>();
            if (searchResults == null)
                return results;

            for (PdfArticle item : searchResults)
                results.add(item);
            return results;
        }

        /**
         * These three helpers each run on a new thread and post a BookmarkChangedEvent. If
         * anything throws, no event is posted. The reader's issue id is passed as the first
         * bookmark argument.
         */
        void checkBookmarkState(final PdfArticle article) {
            if (article != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PdfReaderBaseActivity reader = PdfReaderActivity.getInstance();
                            Article entry = new Article(article, reader.getIssueId());
                            boolean bookmarked = CloudManager.getInstance().isBookmarked(reader.getIssueId(),
                                    entry.getMediaUrl(), entry.getArticleId());
                            // The event reaches each registered SearchResultViewHolder, and each
                            // holder compares article ids so that only its own button changes.
                            EventBus.post(BookmarkChangedEvent.EVENT, new BookmarkChangedEvent(article, bookmarked));
                        } catch (Throwable t) {
                        }
                    }
                }).start();
            }
        }

        void addBookmark(final PdfArticle article) {
            if (article != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PdfReaderBaseActivity reader = PdfReaderActivity.getInstance();
                            Article entry = new Article(article, reader.getIssueId());
                            CloudManager.getInstance().addBookmark(reader.getIssueId(), entry.getMediaUrl(),
                                    entry.getArticleId());
                            EventBus.post(BookmarkChangedEvent.EVENT, new BookmarkChangedEvent(article, true));
                        } catch (Throwable t) {
                        }
                    }
                }).start();
            }
        }

        void removeBookmark(final PdfArticle article) {
            if (article != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PdfReaderBaseActivity reader = PdfReaderActivity.getInstance();
                            Article entry = new Article(article, reader.getIssueId());
                            CloudManager.getInstance().removeBookmark(reader.getIssueId(), entry.getMediaUrl(),
                                    entry.getArticleId());
                            EventBus.post(BookmarkChangedEvent.EVENT, new BookmarkChangedEvent(article, false));
                        } catch (Throwable t) {
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Binds MerkzettelService through the activity while no service is held. onStop
            // unbinds, ignores the error when nothing is bound, and clears the reference.
            if (merkzettelService == null) {
                Intent service = new Intent(getActivity(), MerkzettelService.class);
                getActivity().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onStop() {
            try {
                getActivity().unbindService(serviceConnection);
            } catch (Throwable t) {
            }
            merkzettelService = null;
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            SearchManager.INSTANCE.removeListener(searchCallback);
            super.onDestroyView();
        }

        /**
         * On connect the service is kept and, if the fragment is still attached, the result list
         * is redrawn.
         */
        final ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                merkzettelService = IMerkzettelService.Stub.asInterface(binder);

                if (isAdded() && searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                merkzettelService = null;
            }
        };

        /**
         * The close button sends a back press, which the activity turns into closing the drawer.
         * The clear button empties the search box, and searchWatcher then shows the table of
         * contents again.
         */
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == closeButton) {
                    getActivity().onBackPressed();
                } else if (view == searchClearButton) {
                    searchEdit.setText("");
                }
            }
        };

        final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The search key only hides the keyboard and consumes the action; searching itself
                // is driven by searchWatcher as the text changes.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    DateFormats.hideKeyboard(getContext(), textView);
                    return true;
                }
                return false;
            }
        };

        final TextWatcher searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or whitespace-only text shows the table of contents and hides the results;
                // any other text switches to the results layout. A search only starts at three
                // characters: ab switches layouts but searches nothing, while abc calls
                // SearchManager.
                String query = s.toString();
                if (query.trim().isEmpty()) {
                    tocLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.INVISIBLE);
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    searchIcon.setVisibility(View.GONE);
                    tocLayout.setVisibility(View.INVISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                }
                if (query.length() < 3) {
                    return;
                }

                SearchManager.INSTANCE.search(query);
            }
        };

        final SearchManager.SearchListener searchCallback = new SearchManager.SearchListener() {
            @Override
            public void onSearchResults(String query, final List<PdfArticle> searchResults) {
                // Results for a detached fragment are dropped. Otherwise the list is stored for
                // click handling, and the label and a new adapter are set on the UI thread; with 7
                // results, the @ in the template becomes 7.
                if (!isAdded())
                    return;

                SideMenuFragment.this.searchResults = searchResults;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchResultLabel.setText(searchResultTemplate.replace("@", String.valueOf(searchResults.size())));
                        searchAdapter = new SearchResultsAdapter(wrapItems(searchResults), LayoutInflater.from(getContext()));
                        searchResultsList.setAdapter(searchAdapter);
                    }
                });
            }
        };

        /**
         * Row for one search hit, showing its title and subtitle, with a bookmark toggle driven by
         * the helpers above and kept in sync through BookmarkChangedEvent.
         */
        class SearchResultViewHolder extends BaseViewHolder implements EventListener {
            PdfArticle pdfArticle;
            TextView titleView, subtitleView;
            ImageView bookmarkButton;

            public SearchResultViewHolder(View root) {
                super(root);

                titleView = root.findViewById(R.id.pdf_search_item_title);
                subtitleView = root.findViewById(R.id.pdf_search_item_subtitle);

                bookmarkButton = root.findViewById(R.id.pdf_search_item_bookmark_btn);
                bookmarkButton.setOnClickListener(this);
            }

            @Override
            public void bind(Object object) {
                if (!(object instanceof PdfArticle))
                    return;

                this.pdfArticle = (PdfArticle) object;
                if (this.pdfArticle == null || this.pdfArticle.getJson() == null)
                    return;

                // Registers on each bind and starts a background bookmark lookup, whose event then
                // sets this row's button. Articles without JSON are not registered and show no
                // text.
                EventBus.register(BookmarkChangedEvent.EVENT, this);

                checkBookmarkState(pdfArticle);

                titleView.setText(pdfArticle.getJson().optString("title", ""));
                subtitleView.setText(pdfArticle.getJson().optString("subtitle", ""));
            }

            @Override
            public boolean onEvent(String event, Object data) {
                // Events before a bind or after the fragment detaches are refused with false.
                // Other events return true, and only a matching article id changes the button.
                if (!isAdded() || pdfArticle == null)
                    return false;

                if (event.equals(BookmarkChangedEvent.EVENT)) {
                    BookmarkChangedEvent e = (BookmarkChangedEvent) data;
                    if (pdfArticle != null && pdfArticle.getId() == e.getArticle().getId()) {
                        bookmarkButton.setActivated(e.isBookmarked());
                    }
                }

                return true;
            }

            @Override
            public void onClick(View view) {
                // The toggle flips the button before its thread finishes, and the posted event
                // then confirms the new state. Any other click opens the result at this holder's
                // position in the pager and closes the drawer.
                if (view == bookmarkButton) {
                    if (bookmarkButton.isActivated()) {
                        bookmarkButton.setActivated(false);
                        removeBookmark(pdfArticle);
                    } else {
                        bookmarkButton.setActivated(true);
                        addBookmark(pdfArticle);
                    }
                } else {
                    // The cast expects the hosting activity to be a PdfArticleActivity, which is
                    // where setupViews places this fragment.
                    PdfArticleActivity articleActivity = (PdfArticleActivity) getActivity();
                    articleActivity.showArticleAt(searchResults, itemPosition);
                    articleActivity.closeDrawer();
                }
            }
        }

        /**
         * Every row is a SearchResultViewHolder inflated from rc_pdf_article_search_item; viewType
         * is ignored.
         */
        class SearchResultsAdapter extends BaseItemAdapter {
            public SearchResultsAdapter(List<Object> rawItems, LayoutInflater inflater) {
                super(rawItems, inflater);
            }

            public BaseViewHolder createHolder(ViewGroup parent) {
                return new SearchResultViewHolder(inflater.inflate(R.layout.rc_pdf_article_search_item, parent, false));
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent);
            }
        }

        /**
         * Groups are resorts and children are their articles. Only one group is expanded at a
         * time; it is tracked in selectedGroup, which starts as INVALID_POSITION (-1).
         */
        class ResortMenuAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
            private int selectedGroup = ExpandableListView.INVALID_POSITION;
            private LayoutInflater inflater;
            private List<PdfActivity.Resort> resorts;

            public ResortMenuAdapter(Context ctx, List<PdfActivity.Resort> resorts) {
                this.inflater = LayoutInflater.from(ctx.getApplicationContext());
                this.resorts = resorts;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            @Override
            public boolean hasStableIds() {
                // Ids are not stable, and getGroupId and getChildId return 0 for every item, so
                // the list cannot use ids to tell rows apart.
                return false;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Child rows are reused through a ChildViewHolder stored in the view's tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.rc_pdf_menu_resort_item_child, parent, false);
                    convertView.setTag(new ChildViewHolder(convertView));
                }

                PdfArticle pdfArticle = resorts.get(groupPosition).articles.get(childPosition);

                ChildViewHolder holder = (ChildViewHolder) convertView.getTag();

                // The title falls back from the trimmed title to subtitle, then subheadline, and
                // finally kuerzel with HTML stripped. An article with a blank title but a subtitle
                // shows the subtitle.
                String title = "";
                if (pdfArticle.getString("title") != null)
                    title = pdfArticle.getString("title").trim();

                if (title.isEmpty() && pdfArticle.getString("subtitle") != null)
                    title = pdfArticle.getString("subtitle");

                if (title.isEmpty() && pdfArticle.getString("subheadline") != null)
                    title = pdfArticle.getString("subheadline");

                if (title.isEmpty() && pdfArticle.getString("kuerzel") != null)
                    title = AppUtils.stripHtml(pdfArticle.getString("kuerzel"));

                holder.titleView.setText(title);

                // The second line is the HTML-stripped body cut down to a preview. A body of 75
                // characters shows its first 60 followed by ..., one of exactly 60 also gains ...,
                // and shorter bodies show in full.
                String body = "";

                if (pdfArticle.getJson() != null) {
                    if (pdfArticle.getString("body") != null) {
                        body = AppUtils.stripHtml(pdfArticle.getString("body"));
                        if (body.length() >= 60)
                            body = body.substring(0, 60) + "...";
                    }
                }
                holder.subtitleView.setText(body);

                return convertView;
            }

            @Override
            public Object getGroup(int groupPosition) {
                return resorts.get(groupPosition);
            }

            @Override
            public long getGroupId(int groupPosition) {
                return 0;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // groups without articles are shown as section dividers
                boolean isSectionDivider = resorts.get(groupPosition).articles.isEmpty();

                // A recycled group view is kept only if its holder was built for the same expanded
                // and divider state. Otherwise the matching layout is inflated, since dividers,
                // expanded groups and collapsed groups use three different layouts.
                if (convertView == null || ((GroupViewHolder) convertView.getTag()).expanded != isExpanded || ((GroupViewHolder) convertView.getTag()).sectionDivider != isSectionDivider) {
                    if (isSectionDivider)
                        convertView = inflater.inflate(R.layout.rc_pdf_menu_resort_item_section_divider, parent, false);
                    else if (isExpanded)
                        convertView = inflater.inflate(R.layout.rc_pdf_menu_resort_item_main_expanded, parent, false);
                    else
                        convertView = inflater.inflate(R.layout.rc_pdf_menu_resort_item_main, parent, false);

                    convertView.setTag(new GroupViewHolder(convertView, isExpanded, isSectionDivider));
                }

                ((GroupViewHolder) convertView.getTag()).nameView.setText(resorts.get(groupPosition).name);

                return convertView;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return resorts.get(groupPosition).articles.size();
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return resorts.get(groupPosition).articles.get(childPosition);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return 0;
            }

            @Override
            public int getGroupCount() {
                return resorts.size();
            }

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Tracks the view, moves the pager to the chosen article, then closes the drawer
                // and sends a back press.
                trackArticle(resorts.get(groupPosition), childPosition);

                PdfArticleActivity articleActivity = (PdfArticleActivity) getActivity();
                articleActivity.showArticleAt(resorts.get(groupPosition).articles, childPosition);
                articleActivity.closeDrawer();
                getActivity().onBackPressed();

                return true;
            }

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // With group 2 open, clicking 2 again collapses it and leaves no group selected.
                // Clicking 3 instead collapses 2, selects 3 and expands it in a posted runnable.
                // Returning true stops the list's own expand handling.
                if (selectedGroup != -1) {
                    if (selectedGroup == groupPosition)
                        groupPosition = -1;

                    parent.collapseGroup(selectedGroup);
                }

                selectedGroup = groupPosition;
                if (selectedGroup != -1) {
                    parent.setSelectedGroup(selectedGroup);
                    final ExpandableListView eventParent = parent;
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            eventParent.expandGroup(selectedGroup);
                        }
                    });
                }
                // Redraws so that group views pick up the layout for the new expanded state.
                notifyDataSetChanged();

                return true;
            }

            /**
             * Holds the child row's title and subtitle views and is stored in the row's tag.
             */
            private class ChildViewHolder {
                View rootView;
                TextView titleView, subtitleView;

                public ChildViewHolder(View root) {
                    this.rootView = root;
                    this.titleView = root.findViewById(R.id.pdf_menu_resort_item_child_title);
                    this.subtitleView = root.findViewById(R.id.pdf_menu_resort_item_child_subtitle);
                }
            }

            /**
             * Records which layout a group view was inflated with, so getGroupView can decide
             * whether the view can be reused.
             */
            private class GroupViewHolder {
                TextView nameView;
                boolean expanded, sectionDivider;

                public GroupViewHolder(View root, boolean isExpanded, boolean isSectionDivider) {
                    this.nameView = root.findViewById(R.id.pdf_menu_resort_item_name);
                    this.expanded = isExpanded;
                    this.sectionDivider = isSectionDivider;
                }
            }
        }

        /**
         * Sends an event named from the article title with the prefix epaper_view_article_,
         * lowercased and with spaces as underscores. Names longer than 40 characters are cut to
         * 39: the 20-character prefix plus a 25-character title gives 45, which is cut to 39.
         */
        private void trackArticle(PdfActivity.Resort resort, int childPosition) {
            if (resort != null &&
                    resort.articles != null &&
                    resort.articles.size() >= childPosition - 1) {

                String title = resort.articles.get(childPosition).getString("title");
                if (title != null) {
                    String eventName = "epaper_view_article_" + title.toLowerCase().replace(" ", "_");
                    if (eventName.length() > 40) {
                        eventName = eventName.substring(0, 39);
                    }
                    Tracker.INSTANCE.trackEvent(eventName);
                }
            }
        }
    }
}
