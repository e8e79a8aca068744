/*
 * Runs the e-paper PDF reader screen on top of PdfReaderActivity. It lays out the document as
 * single pages or two-page spreads, splices ad pages into the page list, and adds a side drawer
 * with a table of contents and article search. When the document is ready, onDocumentReady
 * rebuilds the PageSectionIndex. A background thread then collects the articles for SearchManager,
 * groups them into Resort entries by category and section, and commits a SideMenuFragment holding
 * them. The thumbnail overlay, the side menu and the search rows share static state: instance,
 * doublePageMode, tocRequested and the ad entry lists. buildPageFragments and onDocumentReady
 * build the section index before the pairing, resort and thumbnail code asks it for section breaks
 * and names.
 */
package com.obnomex.baseapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.ads.AdConfig;
import com.obnomex.baseapp.ads.AdPageGoogleFragment;
import com.obnomex.baseapp.events.BookmarkChangedEvent;
import com.obnomex.baseapp.events.PageChangedEvent;
import com.obnomex.baseapp.managers.FeedbackInfo;
import com.obnomex.baseapp.managers.PageSectionIndex;
import com.obnomex.baseapp.managers.PushPreferences;
import com.obnomex.baseapp.managers.SearchManager;
import com.obnomex.baseapp.managers.Tracker;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.baseapp.view.BaseItemAdapter;
import com.obnomex.baseapp.view.BaseViewHolder;
import com.obnomex.baseapp.xmlfeatures.MerkzettelService;
import com.obnomex.baseapp.xmlfeatures.IMerkzettelService;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ThumbnailOverlayBase;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageInfo;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfPageStore;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PdfActivity extends PdfReaderActivity {

    /**
     * Groups articles under a display name for the side menu. buildResorts also creates Resorts
     * with no articles to mark where a new section starts, and ResortListAdapter draws those as
     * dividers instead of expandable groups.
     */
    public class Resort {
        List<ArticleRepository.PdfArticle> articles;
        String name;

        public Resort(String name, ArticleRepository.PdfArticle pdfArticle) {
            articles = new ArrayList<>();
            this.name = name;
            articles.add(pdfArticle);
        }

        public Resort(String name) {
            articles = new ArrayList<>();
            this.name = name;
        }

        @Override
        public String toString() {
            return "Resort[mName: " + name + ", articles: " + articles.size() + "]";
        }
    }

    /**
     * Set in onInitExtras to the most recently initialised activity; SideMenuFragment reaches the
     * article list, search results and closeMenu through it.
     */
    protected static PdfActivity instance;
    /**
     * Static, so the chosen page mode carries over to the next PdfActivity in the same process.
     * toggleDoublePage flips it, and the thumbnail overlay reads it for padding and button state.
     */
    private static boolean doublePageMode = false;
    /**
     * Set when the table of contents is opened and cleared by closeMenu. onInitExtras uses it to
     * reopen or close the drawer, without animation, when the activity is restored from a saved
     * bundle.
     */
    protected static boolean tocRequested = false;
    /**
     * Ad entries that insertAdEntries spliced into the single-page list; cleared and refilled on
     * each insertion pass.
     */
    protected static List<PageInfo> adEntries = new ArrayList<>();
    /**
     * Ad entries for the spread layout; selectLogicalPage searches this list instead of adEntries
     * while the device is in portrait.
     */
    protected static List<PageInfo> adSpreadEntries = new ArrayList<>();
    /**
     * The bundle given to onBeforeCreate, null on a fresh start. onDocumentReady adds the side
     * menu fragment only when it is null, and toggleDoublePage passes it to the new pager adapter.
     */
    protected Bundle savedState;
    protected PdfActivity.ThumbnailOverlay thumbnailAdapter;
    protected ArrayList<PdfActivity.Resort> resorts;
    protected ArrayList<ArticleRepository.PdfArticle> articles;
    /**
     * Latest results delivered to the side menu's search listener.
     */
    protected List<ArticleRepository.PdfArticle> searchResults;
    /**
     * Maps a page index to the articles found on that page; filled by buildResorts.
     */
    protected Map<Integer, List<ArticleRepository.PdfArticle>> articlesByPage;
    protected DrawerLayout drawerLayout;
    protected View menuContainer;
    protected String burgerTitle;
    protected String burgerDate;
    /**
     * Last page seen, taken from onPageRendered or a PageChangedEvent; it stays -1 until one
     * arrives, and onResume then selects nothing.
     */
    protected int currentPage = -1;
    /**
     * Read from the launch intent in onInitFeedback; while it is false, insertAdEntries leaves the
     * page list unchanged.
     */
    protected boolean adsEnabled = false;
    protected String shareUrl = null;
    /**
     * Number of page entries before any ad entry is inserted; onDocumentReady passes it to
     * PageSectionIndex.build.
     */
    protected int pageEntryCount = 0;
    /**
     * Closing the drawer hides the keyboard that the search field may have opened. Opening it
     * gathers the articles for search if SearchManager has none loaded yet.
     */
    protected final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerClosed(View view) {
            DateFormats.hideKeyboard(PdfActivity.this, view);
        }

        @Override
        public void onDrawerOpened(View view) {
            if (!SearchManager.INSTANCE.isLoaded()) {
                PdfActivity.this.collectArticles();
            }
        }
    };
    /**
     * Keeps currentPage in step with page changes announced on the event bus; once the activity is
     * finishing, it returns false without touching any state.
     */
    protected final EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(String eventName, Object payload) {
            if (PdfActivity.this.isFinishing()) {
                return false;
            }
            if (eventName.equalsIgnoreCase(PageChangedEvent.EVENT)) {
                PdfActivity.this.currentPage = ((PageChangedEvent) payload).getPage();
            }
            return true;
        }
    };
    /**
     * When an ad fails to load, its page entry is removed and the pager refreshed, so the failed
     * ad no longer holds a slot in the page list. The other ad callbacks do nothing.
     */
    private final AdPageGoogleFragment.AdPageListener adListener = new AdPageGoogleFragment.AdPageListener() {
        @Override
        public void onAdFailedToLoad(AdPageGoogleFragment adPageGoogleFragment) {
            if (adPageGoogleFragment != null && adPageGoogleFragment.getPage() != null) {
                PdfActivity.this.removePage(adPageGoogleFragment.getPage());
                PdfActivity.this.refreshPager();
            }
        }

        @Override
        public void onAdClicked(AdPageGoogleFragment adPageGoogleFragment) {
        }

        @Override
        public void onAdClosed(AdPageGoogleFragment adPageGoogleFragment) {
        }

        @Override
        public void onAdImpression(AdPageGoogleFragment adPageGoogleFragment) {
        }

        @Override
        public void onAdLoaded(AdPageGoogleFragment adPageGoogleFragment) {
        }

        @Override
        public void onAdOpened(AdPageGoogleFragment adPageGoogleFragment) {
        }
    };

    /**
     * Finds an article by article id rather than by object identity and skips null entries.
     * Returns -1 for a null list, a null article or no match. Example: looking up an article with
     * id 42 in [id 7, id 42] returns 1.
     */
    protected static int indexOfArticle(List<ArticleRepository.PdfArticle> list, ArticleRepository.PdfArticle pdfArticle) {
        if (list == null || pdfArticle == null) {
            return -1;
        }
        for (int index = 0; index < list.size(); index++) {
            ArticleRepository.PdfArticle candidate = list.get(index);
            if (candidate != null && candidate.getArticleId() == pdfArticle.getArticleId()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Splices ad placeholders into the given list in place, at the positions in
     * AdConfig.adPositions, and returns that same list. Nothing happens unless ads are enabled and
     * singlePages is true, so the spread list from buildPageFragments comes back unchanged. Each
     * inserted entry gets its running ad index as its only logical page.
     */
    private List<PageInfo> insertAdEntries(List<PageInfo> list, boolean singlePages) {
        if (this.adsEnabled && singlePages) {
            if (singlePages) {
                adEntries.clear();
            } else {
                adSpreadEntries.clear();
            }
            int positionIndex = 0;
            int adIndex = 0;
            while (true) {
                Integer[] positions = AdConfig.adPositions;
                if (positionIndex >= positions.length) {
                    break;
                }
                int insertAt;
                if (singlePages) {
                    // adIndex adds one for each earlier ad, because every insertion shifts the
                    // later entries right. Example: positions {3, 8} put the first ad at index 3
                    // and the second at 8 + 1 = 9, so each ad lands just before the page that held
                    // that index before any insertion.
                    insertAt = positions[positionIndex] + adIndex;
                } else if (positions[positionIndex] > 1) {
                    // For spreads, a position above 1 is halved to a spread index, plus one.
                    // Example: position 8 with no earlier ads gives 8 / 2 + 0 + 1 = 5.
                    insertAt = (positions[positionIndex] / 2) + adIndex + 1;
                } else {
                    insertAt = positions[positionIndex] + adIndex;
                }
                // Positions past the end of the list are skipped, but adIndex still advances, so
                // later ads keep their own index.
                if (insertAt < list.size()) {
                    PageInfo pageEntry = new PageInfo(insertAt, new int[]{adIndex}, AdConfig.adPositions[positionIndex]);
                    list.add(insertAt, pageEntry);
                    if (singlePages) {
                        adEntries.add(pageEntry);
                    } else {
                        adSpreadEntries.add(pageEntry);
                    }
                }
                adIndex++;
                positionIndex++;
            }
        }
        return list;
    }

    @Override
    public boolean openMediaItem(List<ArticleRepository.MediaEntry> list) {
        // The list must hold at least one entry, and only the first entry is used.
        ArticleRepository.MediaEntry item = list.get(0);
        if (item != null) {
            try {
                // Entries of type url count as ad clicks and are tracked with the issue date and
                // item id. Any failure while tracking is printed and does not stop the item from
                // opening.
                if (item.getType().equals("url")) {
                    Date date = this.getIssueDate();
                    Tracker.INSTANCE.trackEventWithData(String.format("epaper_click_ad_%s_%s", Tracker.dateFormat.format(date), Integer.valueOf(item.getId())), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (item instanceof ArticleRepository.PdfArticle) {
            ArticleRepository.PdfArticle pdfArticle = (ArticleRepository.PdfArticle) list.get(0);
            if (!(pdfArticle == null || pdfArticle.getJson() == null)) {
                String title = pdfArticle.getString("title");
                if (title != null) {
                    String eventName = "epaper_view_article_" + title.toLowerCase().replace(" ", "_");
                    // Event names are kept under 40 characters. The prefix alone is 20 characters,
                    // so the title 'Local News' gives 'epaper_view_article_local_news', 30
                    // characters, which is kept whole; a name longer than 40 is cut to its first
                    // 39 characters.
                    if (eventName.length() > 40) {
                        eventName = eventName.substring(0, 39);
                    }
                    Tracker.INSTANCE.trackEvent(eventName);
                }
            }
            // Opens the article reader at the article's position in the full list built by
            // buildResorts; indexOfArticle yields -1 when that list is not built yet or lacks the
            // article.
            PdfArticleActivity.launchArticle(this, indexOfArticle(this.articles, pdfArticle), getMediaManager());
            return true;
        }
        return super.openMediaItem(list);
    }

    @Override
    protected void onPageRendered(PdfViewPageFragment pdfViewPageFragment, int page, int[] pageNumbers, int[] rawPages, int[] visiblePages) {
        this.currentPage = rawPages[0]; // the logical page (the reader's logicalPageIdx) that onResume selects; page counts the ad pages too
    }

    @Override
    protected void onInitExtras(Bundle bundle) {
        instance = this;
        this.burgerTitle = getIntent().getStringExtra("PDF_BURGER_TITLE");
        this.burgerDate = getIntent().getStringExtra("PDF_BURGER_DATE");
        this.drawerLayout = findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_drawer_layout);
        this.menuContainer = findViewById(de.tortano.epaper.android.uni.R.id.pdfReaderMenuFragmentContainer);
        this.drawerLayout.setScrimColor(getResources().getColor(de.tortano.epaper.android.uni.R.color.blackTransparent60));
        this.drawerLayout.addDrawerListener(this.drawerListener);
        this.articlesByPage = new HashMap<>();
        this.resorts = new ArrayList<>();
        // The drawer follows tocRequested only on a restore; both calls pass false, so the drawer
        // changes state without animation.
        if (bundle != null) {
            if (tocRequested) {
                this.drawerLayout.openDrawer(GravityCompat.END, false);
            } else {
                this.drawerLayout.closeDrawer(GravityCompat.END, false);
            }
        }
    }

    @Override
    protected void onBeforeCreate(Bundle bundle) {
        // Kept for onDocumentReady and toggleDoublePage, which tell a fresh start from a restore
        // by whether it is null.
        this.savedState = bundle;
        Tracker.INSTANCE.init(this);
    }

    @Override
    protected List<PageInfo> buildPageFragments(PdfDocument pdfDocument) {
        PageSectionIndex.build(mediaManager, pdfDocument.getPageCount()); // the pairs below ask it; onDocumentReady comes later
        ArrayList<PageInfo> entries = new ArrayList<>();
        int nextIndex = 0;
        for (int pageIndex = 0; pageIndex < pdfDocument.getPageCount(); pageIndex++) {
            PdfPage page = pdfDocument.getPage(pageIndex);
            if (isLogicalLayout()) {
                PageInfo pageEntry = new PageInfo(page, nextIndex);
                entries.add(pageEntry);
                nextIndex = pageEntry.getNextOffset();
            } else {
                // placedPages counts the pages covered so far. An entry whose getSecondPage() is null
                // counts as one page and every other entry as two. Example: three entries, none
                // null, give 6.
                int placedPages = 0;
                for (PageInfo entry : entries) {
                    if (entry.getSecondPage() == null) {
                        placedPages++;
                        continue;
                    }
                    placedPages += 2;
                }
                // A page is paired only when it is not a spread and not the first or last page. In
                // addition, the section index must report no section break between placedPages - 1
                // and placedPages, nor between placedPages and placedPages + 1. Every other page
                // stands alone.
                if (!page.isDoubleWidth() && pageIndex != 0 && pageIndex != pdfDocument.getPageCount() - 1
                        && !PageSectionIndex.getInstance().isSectionBreak(placedPages - 1, placedPages)
                        && !PageSectionIndex.getInstance().isSectionBreak(placedPages, placedPages + 1)) {
                    // Always true here, since the last page is excluded above. The page takes its
                    // right-hand neighbour only if that neighbour is portrait, and pageIndex then
                    // skips past the neighbour so it is not placed again. Example: in a four-page
                    // document of portrait single-width pages with no section breaks, page 0
                    // stands alone, page 1 takes page 2 along, and page 3 stands alone as the last
                    // page.
                    if (pageIndex < pdfDocument.getPageCount() - 1) {
                        int nextPageIndex = pageIndex + 1;
                        PdfPage nextPage = pdfDocument.getPage(nextPageIndex);
                        if (nextPage.isPortrait()) {
                            PageInfo pageEntry = new PageInfo(page, nextPage, nextIndex);
                            entries.add(pageEntry);
                            nextIndex = pageEntry.getNextOffset();
                            pageIndex = nextPageIndex;
                        } else {
                            PageInfo pageEntry = new PageInfo(page, nextIndex);
                            entries.add(pageEntry);
                            nextIndex = pageEntry.getNextOffset();
                        }
                    }
                } else {
                    PageInfo pageEntry = new PageInfo(page, nextIndex);
                    entries.add(pageEntry);
                    nextIndex = pageEntry.getNextOffset();
                }
            }
        }
        // Counted before ads go in; insertAdEntries with false returns the list unchanged.
        this.pageEntryCount = entries.size();
        insertAdEntries(entries, false);
        return entries;
    }

    @Override
    protected List<PageInfo> buildPages(PdfDocument pdfDocument) {
        // Single-page layout: the base class builds the entries, the count is taken before ads are
        // added, and then the ads are spliced in.
        List<PageInfo> pages = super.buildPages(pdfDocument);
        this.pageEntryCount = pages.size();
        insertAdEntries(pages, true);
        return pages;
    }

    @Override
    protected void onInitFeedback() {
        super.onInitFeedback();
        FeedbackInfo feedback = FeedbackInfo.INSTANCE;
        feedback.setHardwareName(getIntent().getStringExtra("extra_feedback_hardware_name"));
        feedback.setOsVersion(getIntent().getStringExtra("extra_feedback_os_version"));
        feedback.setAppId(getIntent().getStringExtra("extra_feedback_app_id"));
        feedback.setDeviceId(getIntent().getStringExtra("extra_feedback_device_id"));
        feedback.setC1Id(getIntent().getStringExtra("extra_feedback_c1_id"));
        feedback.setAppVersion(getIntent().getStringExtra("extra_feedback_app_version"));
        feedback.setAppName(getIntent().getStringExtra("extra_feedback_app_name"));
        feedback.setUserEmail(getIntent().getStringExtra("extra_user_sso_email"));
        feedback.setUserId(getIntent().getStringExtra("extra_user_sso_id"));
        feedback.setAboStatus(getIntent().getStringExtra("extra_feedback_abo_status"));
        feedback.setFeedbackMail(getIntent().getStringExtra("extra_feedback_mail"));
        this.adsEnabled = getIntent().getBooleanExtra("extra_ads_enabled", false);
        this.shareUrl = getIntent().getStringExtra("extra_article_share_url");
    }

    @Override
    public boolean selectLogicalPage(int[] pages, boolean animate) {
        if (pages.length == 1) {
            for (int index = 0; index < this.pageList.size(); index++) {
                PageInfo pageEntry = this.pageList.get(index);
                if (!pageEntry.isOverlay()) {
                    int[] rawIndices = pageEntry.getLogicalPages();
                    if (rawIndices.length == 1 && rawIndices[0] == pages[0]) {
                        this.pageRanges = pageEntry.getPageOffsets();
                        this.logicalPageIdx = pageEntry.getLogicalPages();
                        this.rawPageIdx = pageEntry.getRawPages();
                        this.pager.setCurrentItem(index, animate);
                        return true;
                    } else if (rawIndices.length == 2 && (rawIndices[0] == pages[0] || rawIndices[1] == pages[0])) {
                        this.pageRanges = pageEntry.getPageOffsets();
                        this.logicalPageIdx = pageEntry.getLogicalPages();
                        this.rawPageIdx = pageEntry.getRawPages();
                        this.pager.setCurrentItem(index, animate);
                        return true;
                    }
                }
            }
        } else if (pages.length == 2) {
            for (int index = 0; index < this.pageList.size(); index++) {
                PageInfo pageEntry = this.pageList.get(index);
                if (!pageEntry.isOverlay()) {
                    int[] rawIndices = pageEntry.getLogicalPages();
                    if (rawIndices.length == 1 && rawIndices[0] == pages[1]) {
                        this.pageRanges = pageEntry.getPageOffsets();
                        this.logicalPageIdx = pageEntry.getLogicalPages();
                        this.rawPageIdx = pageEntry.getRawPages();
                        this.pager.setCurrentItem(index, animate);
                        return true;
                    } else if (rawIndices.length == 2 && (rawIndices[0] == pages[1] || rawIndices[1] == pages[1])) {
                        this.pageRanges = pageEntry.getPageOffsets();
                        this.logicalPageIdx = pageEntry.getLogicalPages();
                        this.rawPageIdx = pageEntry.getRawPages();
                        this.pager.setCurrentItem(index, animate);
                        return true;
                    }
                }
            }
        } else if (pages[0] == -1000) {
            // -1000 marks an ad page
            for (int index = 0; index < this.pageList.size(); index++) {
                PageInfo pageEntry = this.pageList.get(index);
                if (pageEntry.isOverlay()) {
                    if (!Arrays.equals(pages, pageEntry.getLogicalPages())) {
                        boolean found = false;
                        if (pages.length >= 2) {
                            // Here an overlay is taken when its logical pages equal the request
                            // exactly. It is also taken when an ad entry from the list for the
                            // current orientation has the same second logical page as the request
                            // and the same key as this overlay.
                            List<PageInfo> list = isPortrait() ? adSpreadEntries : adEntries;
                            int key = ((Integer) pageEntry.getKey()).intValue();
                            for (PageInfo adEntry : list) {
                                if (adEntry != null && adEntry.getLogicalPages() != null && adEntry.getLogicalPages().length >= 2) {
                                    int adKey = ((Integer) adEntry.getKey()).intValue();
                                    if (pages[1] == adEntry.getLogicalPages()[1] && adKey == key) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }
                    this.pageRanges = pageEntry.getPageOffsets();
                    this.logicalPageIdx = pageEntry.getLogicalPages();
                    this.rawPageIdx = pageEntry.getRawPages();
                    this.pager.setCurrentItem(index, animate);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void prepareIntent(Intent intent) {
        // Passes the share URL on, so the started screen receives the same URL this one got.
        super.prepareIntent(intent);
        intent.putExtra("extra_article_share_url", this.shareUrl);
    }

    @Override
    protected boolean isSinglePageMode() {
        return !doublePageMode;
    }

    @Override
    protected PageFragment createCustomFragment(int position, PageInfo pageEntry) {
        // Builds the ad page for an overlay entry; the entry's key must be an Integer index into
        // AdConfig.adUnitIds. The pager position is stored under pageFragmentIdx in the fragment's
        // arguments.
        int adKey = ((Integer) pageEntry.getKey()).intValue();
        AdPageGoogleFragment fragment = AdPageGoogleFragment.newInstance(position, pageEntry, AdConfig.adUnitIds.get(adKey), 1, this.adListener);
        Bundle bundle = new Bundle();
        bundle.putInt("pageFragmentIdx", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    protected void closeMenu() {
        // Does nothing until onInitExtras has found the drawer. Otherwise it clears tocRequested,
        // so a restore will not reopen the drawer, and then closes the drawer with animation.
        if (this.drawerLayout == null) {
            return;
        }
        tocRequested = false;
        this.drawerLayout.closeDrawer(GravityCompat.END, true);
    }

    protected int dpToPx(int dp) {
        // Example: at density 2.0, 4 dp gives 8 px and -1 dp gives -2 px; at density 1.5, 1 dp
        // rounds 1.5 up to 2 px.
        return Math.round(((float) dp) * getResources().getDisplayMetrics().density);
    }

    public ArrayList<ArticleRepository.PdfArticle> copyArticles() {
        // Returns a copy, so callers can hold it while buildResorts replaces articles. articles
        // must already be built, because a null list makes this throw.
        return new ArrayList<>(this.articles);
    }

    protected void collectArticles() {
        // Gathers every PdfArticle from each page's media items through the running reader
        // instance and hands them to SearchManager. It returns early while the reader has no
        // document or page infos. Any exception drops the whole pass without updating the search
        // list. It is called again from onPause, when the drawer opens, and when the document is
        // ready.
        if (PdfReaderActivity.getInstance() == null || PdfReaderActivity.getInstance().getOpenDocument() == null || PdfReaderActivity.getInstance().getPageInfos() == null) {
            return;
        }
        try {
            int length = PdfReaderActivity.getInstance().getPageInfos().length;
            ArrayList<ArticleRepository.PdfArticle> collected = new ArrayList<>();
            for (int page = 0; page < length; page++) {
                List<ArticleRepository.MediaEntry> mediaItems = PdfReaderActivity.getInstance().getMediaItems(page);
                if (mediaItems != null) {
                    for (ArticleRepository.MediaEntry mediaItem : mediaItems) {
                        if (mediaItem instanceof ArticleRepository.PdfArticle) {
                            collected.add((ArticleRepository.PdfArticle) mediaItem);
                        }
                    }
                }
            }
            SearchManager.INSTANCE.setArticles(collected);
        } catch (Exception ignored) {
        }
    }

    protected void buildResorts() {
        // Builds the side menu groups: a Resort with no articles as a header for the first section
        // and for each page where the section changes, and one Resort per category name. It runs
        // on the background thread started by onDocumentReady. It also fills articlesByPage and,
        // at the end, articles, which include every article found, even those kept out of a group
        // as duplicates.
        this.resorts = new ArrayList<>();
        // Filled here and handed over whole at the end, as the UI thread looks up articles meanwhile.
        ArrayList<ArticleRepository.PdfArticle> articles = new ArrayList<>();
        Hashtable<String, Resort> resortsByName = new Hashtable<>();
        int length = PdfReaderActivity.getInstance().getPageInfos().length;
        for (int page = 0; page < length; page++) {
            // Page 0 always opens with its section header, since there is no previous page to
            // compare it with.
            if (page == 0) {
                this.resorts.add(new Resort(PageSectionIndex.getInstance().getSectionName(page)));
            }
            List<ArticleRepository.MediaEntry> mediaItems = PdfReaderActivity.getInstance().getMediaItems(page);
            if (mediaItems != null) {
                // Allows at most one section header per page, however many articles the page has;
                // a page without articles adds no header, even where a section starts.
                boolean sectionAdded = false;
                articleLoop:
                for (ArticleRepository.MediaEntry item : mediaItems) {
                    if (!(item instanceof ArticleRepository.PdfArticle)) {
                        continue;
                    }
                    ArticleRepository.PdfArticle pdfArticle = (ArticleRepository.PdfArticle) item;
                    articles.add(pdfArticle);
                    List<ArticleRepository.PdfArticle> list = this.articlesByPage.get(page);
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(pdfArticle);
                    this.articlesByPage.put(page, list);
                    // The group name falls back from the category attribute to the article's
                    // section, then to the JSON resort field, and finally to a fixed default, so
                    // every article lands in some group.
                    String resortName = pdfArticle.getAttributes() != null ? pdfArticle.getAttributes().optString("category") : "";
                    if (resortName == null || resortName.isEmpty()) {
                        resortName = pdfArticle.getSection();
                    }
                    if ((resortName == null || resortName.length() == 0) && pdfArticle.getJson() != null) {
                        resortName = pdfArticle.getString("resort");
                    }
                    if (resortName == null || resortName.length() == 0) {
                        resortName = "Sonstiges";
                    }
                    Resort resort = resortsByName.get(resortName);
                    if (resort != null) {
                        // a resort of the same name in another section is not reused
                        for (ArticleRepository.PdfArticle other : resort.articles) {
                            Integer section = PageSectionIndex.getInstance().getSectionMap().get(pdfArticle.getId());
                            Integer otherSection = PageSectionIndex.getInstance().getSectionMap().get(other.getId());
                            if (section != null && otherSection != null && !Objects.equals(section, otherSection)) {
                                resort = null;
                                break;
                            }
                        }
                    }
                    // Section changes are detected by page, and the header is added before the
                    // article's group is created, so the header comes before the page's first new
                    // group.
                    Integer previousSection = PageSectionIndex.getInstance().getSectionMap().get(page - 1);
                    Integer currentSection = PageSectionIndex.getInstance().getSectionMap().get(page);
                    if (!sectionAdded && previousSection != null && currentSection != null && !Objects.equals(previousSection, currentSection)) {
                        this.resorts.add(new Resort(PageSectionIndex.getInstance().getSectionName(page)));
                        sectionAdded = true;
                    }
                    // A new group replaces any group of the same name in resortsByName, so later
                    // articles with that name are compared against the newest group.
                    if (resort == null) {
                        Resort newResort = new Resort(resortName, pdfArticle);
                        resortsByName.put(resortName, newResort);
                        this.resorts.add(newResort);
                        continue;
                    }
                    // Articles without a sequence (-1) are always appended. Any other article is
                    // left out of the group when the group already holds an article with the same
                    // sequence. Example: sequences 3 then 3 keep only the first, while -1 and -1
                    // keep both.
                    if (pdfArticle.getSequence() == -1) {
                        resort.articles.add(pdfArticle);
                        continue;
                    }
                    for (ArticleRepository.PdfArticle other : resort.articles) {
                        if (other.getSequence() != -1 && pdfArticle.getSequence() == other.getSequence()) {
                            continue articleLoop;
                        }
                    }
                    resort.articles.add(pdfArticle);
                }
            }
        }
        this.articles = articles;
    }

    /**
     * Switches between the single-page and spread layouts, rebuilds the page list and a new pager
     * adapter, and then returns to the pages shown before. The logical pages are captured before
     * the rebuild. Leaving spread mode from {4, 5} selects the single page 5, and entering spread
     * mode from {5} selects the spread that holds page 5.
     */
    protected void toggleDoublePage() {
        List<PageInfo> list;
        doublePageMode = !doublePageMode;
        int[] currentPages = this.logicalPageIdx;
        if (!doublePageMode) {
            // Same steps as buildPages: the entries are counted first, then the ads are spliced
            // in.
            List<PageInfo> pages = super.buildPages(PdfReaderActivity.document);
            this.pageEntryCount = pages.size();
            insertAdEntries(pages, true);
            list = pages;
        } else {
            list = buildPageFragments(PdfReaderActivity.document);
        }
        this.pageList = list;
        this.pagerAdapter = new PdfReaderActivity.PageFragmentAdapter(this.savedState);
        this.pager.setAdapter(this.pagerAdapter);
        selectLogicalPage(currentPages, false);
    }

    @Override
    public void layoutCloseReader(View view) {
        // Feedback and tracking are notified before the base class closes the reader.
        FeedbackInfo.INSTANCE.onBack();
        Tracker.INSTANCE.trackEvent("epaper_reader_overview_back");
        super.layoutCloseReader(view);
    }

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the back press and is closed. Back leaves the reader only when
        // the drawer is closed, after the feedback and tracking calls.
        DrawerLayout drawer = this.drawerLayout;
        if (!(drawer == null ? false : drawer.isDrawerOpen(GravityCompat.END))) {
            FeedbackInfo.INSTANCE.onBack();
            Tracker.INSTANCE.trackEvent("epaper_reader_overview_back");
            super.onBackPressed();
            return;
        }
        closeMenu();
    }

    @Override
    protected void onPause() {
        // Tries again to fill the search list if no earlier attempt succeeded.
        FeedbackInfo.INSTANCE.onPause();
        if (!SearchManager.INSTANCE.isLoaded()) {
            collectArticles();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers on every resume; the listener ignores events once the activity is finishing.
        EventBus.register(PageChangedEvent.EVENT, this.eventListener);
        FeedbackInfo.INSTANCE.onResume(this);
        // Returns to the later of the last rendered page and the first current page number.
        // Example: currentPage 7 with logicalPageIdx {6, 7} selects 7. logicalPageIdx must
        // be non-empty once currentPage is set.
        int page = this.currentPage;
        if (page != -1) {
            if (page > this.logicalPageIdx[0]) {
                selectLogicalPage(new int[]{page}, false);
            } else {
                selectLogicalPage(new int[]{this.logicalPageIdx[0]}, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PushPreferences.INSTANCE.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected ThumbnailOverlayBase createPageAdapter() {
        // Kept in thumbnailAdapter as well as being returned to the base class.
        this.thumbnailAdapter = new PdfActivity.ThumbnailOverlay();
        return this.thumbnailAdapter;
    }

    @Override
    protected void onCustomPageSelected(PageFragment pageFragment, int position) {
        // Ad pages record an impression when the user lands on them; other custom pages need
        // nothing here.
        if (pageFragment instanceof AdPageGoogleFragment) {
            ((AdPageGoogleFragment) pageFragment).recordImpression();
        }
    }

    @Override
    protected void onDocumentReady(boolean buildMenu) {
        // Rebuilt from the entry count taken before ads were added; in spread mode that count is
        // the number of spreads rather than the number of pages.
        PageSectionIndex.build(mediaManager, pageEntryCount);
        if (buildMenu) {
            // Article collection and grouping run on a new thread; if either throws, the stack
            // trace is printed and no menu is built.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PdfActivity activity;
                    try {
                        PdfActivity.this.collectArticles();
                        PdfActivity.this.buildResorts();
                        activity = PdfActivity.this;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // A restored activity keeps its retained SideMenuFragment, so a new one is
                        // added only on a fresh start. The fragment gets its data through fields,
                        // not arguments, and the transaction is committed from this background
                        // thread.
                        if (activity.savedState == null) {
                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                            String title = activity.burgerTitle;
                            String date = activity.burgerDate;
                            ArrayList<PdfActivity.Resort> resortList = activity.resorts;
                            SideMenuFragment sideMenuFragment = new SideMenuFragment();
                            sideMenuFragment.title = title;
                            sideMenuFragment.date = date;
                            sideMenuFragment.resorts = resortList;
                            transaction.replace(de.tortano.epaper.android.uni.R.id.pdfReaderMenuFragmentContainer, sideMenuFragment, null);
                            transaction.commit();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
    }

    /**
     * Extends the base thumbnail overlay with a bottom bar that opens the thumbnails, a close
     * button, a table of contents button and the page mode buttons. Its thumbnails also carry
     * section labels.
     */
    class ThumbnailOverlay extends ThumbnailOverlayBase {
        View bottomBar;
        View thumbLayout;
        View thumbsCloseButton, tocButton;
        View doublePageButton, singlePageButton;

        /**
         * Thumbnail cell that also shows the name of a section starting or ending at its page, and
         * draws the two halves of a spread close together.
         */
        class ThumbnailHolder extends ThumbnailOverlayBase.ThumbnailViewHolder {
            protected View itemView;
            protected TextView leftSectionView;
            protected TextView rightSectionView;
            protected View separatorView;

            public ThumbnailHolder(View view) {
                super(view);
                itemView = view;
                leftSectionView = view.findViewById(de.tortano.epaper.android.uni.R.id.pdfOThumbPageLeftSectionTextView);
                rightSectionView = view.findViewById(de.tortano.epaper.android.uni.R.id.pdfOThumbPageRightSectionTextView);
                separatorView = view.findViewById(de.tortano.epaper.android.uni.R.id.pdfOThumbPageSeparator);
            }

            @Override
            public void bind(PdfPage pdfPage, int position) {
                // Sets the bookmark icon, the selection background and the page label first, then
                // the section labels and the thumbnail bitmap; when no render is available, the
                // image is cleared.
                this.page = pdfPage;
                if (ThumbnailOverlay.this.isBookmarked(pdfPage)) {
                    bookmarkIcon.setVisibility(View.VISIBLE);
                } else {
                    bookmarkIcon.setVisibility(View.INVISIBLE);
                }
                if (ThumbnailOverlay.this.isSelected(pdfPage)) {
                    selectionBackground.setBackground(ThumbnailOverlay.this.getReader().getResources().getDrawable(de.tortano.epaper.android.uni.R.drawable.pdf_index_selection_bg));
                } else {
                    selectionBackground.setBackgroundColor(Color.TRANSPARENT);
                }
                pageLabel.setText(ThumbnailOverlay.this.getPageLabel(pdfPage.getLabel()));
                if (this.leftSectionView != null && this.rightSectionView != null && this.page != null && PdfActivity.this.pageList != null) {
                    int index = this.page.getIndex();
                    // The first and last pages never show a section label. On other pages, a
                    // section that starts here shows its name on the right with the separator, and
                    // a section that ends here shows it on the left. Example: sections A, A, B, B,
                    // B on pages 0 to 4 put B on the right of page 2 and A on the left of page 1.
                    if (index != 0 && index != PdfActivity.this.getPageInfos().length - 1) {
                        Integer previousSection = PageSectionIndex.getInstance().getSectionMap().get(index - 1);
                        Integer currentSection = PageSectionIndex.getInstance().getSectionMap().get(index);
                        Integer nextSection = PageSectionIndex.getInstance().getSectionMap().get(index + 1);
                        String sectionName = currentSection != null ? PageSectionIndex.getInstance().getSectionName(index) : "";
                        // Both neighbours must be in the section map; otherwise both labels stay
                        // hidden.
                        if (previousSection != null && nextSection != null) {
                            if (!Objects.equals(previousSection, currentSection)) {
                                this.rightSectionView.setVisibility(View.VISIBLE);
                                this.leftSectionView.setVisibility(View.INVISIBLE);
                                this.rightSectionView.setText(sectionName);
                                this.separatorView.setVisibility(View.VISIBLE);
                            } else if (!Objects.equals(currentSection, nextSection)) {
                                this.rightSectionView.setVisibility(View.INVISIBLE);
                                this.separatorView.setVisibility(View.INVISIBLE);
                                this.leftSectionView.setVisibility(View.VISIBLE);
                                this.leftSectionView.setText(sectionName);
                            } else {
                                this.rightSectionView.setVisibility(View.INVISIBLE);
                                this.leftSectionView.setVisibility(View.INVISIBLE);
                                this.separatorView.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            this.leftSectionView.setVisibility(View.INVISIBLE);
                            this.rightSectionView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        this.leftSectionView.setVisibility(View.INVISIBLE);
                        this.rightSectionView.setVisibility(View.INVISIBLE);
                    }
                }
                // Portrait pages show their bitmap in thumbImage and have their padding set. Other
                // pages show their bitmap in the placeholder and keep their padding as it was.
                if (pdfPage.isPortrait()) {
                    this.thumbPlaceholder.setVisibility(View.GONE);
                    this.thumbImage.setVisibility(View.VISIBLE);
                    PdfPageStore.PageRender render = ThumbnailOverlay.this.getReader().getRenderer().getRender(position, this);
                    if (render != null && render.getBitmap() != null) {
                        this.thumbImage.setImageBitmap(render.getBitmap());
                    } else {
                        this.thumbImage.setImageBitmap(null);
                    }
                    boolean sectionBoundary;
                    if (this.page != null && PdfActivity.this.pageList != null) {
                        int index = this.page.getIndex();
                        int previousIndex = index - 1;
                        int nextIndex = index + 1;
                        if (index != 0 && index != PdfActivity.this.getPageInfos().length - 1) {
                            Integer previousSection = PageSectionIndex.getInstance().getSectionMap().get(previousIndex);
                            Integer currentSection = PageSectionIndex.getInstance().getSectionMap().get(index);
                            Integer nextSection = PageSectionIndex.getInstance().getSectionMap().get(nextIndex);
                            // A page is a boundary when its section differs from the previous or
                            // the next page's. The first and last pages always count as
                            // boundaries, and a missing page or page list counts as none. Example:
                            // with sections A, A, A, B, B on pages 0 to 4, only page 1 is not a
                            // boundary.
                            sectionBoundary = Objects.equals(previousSection, currentSection) ? !Objects.equals(currentSection, nextSection) : true;
                        } else {
                            sectionBoundary = true;
                        }
                    } else {
                        sectionBoundary = false;
                    }
                    // Only in double-page mode, and never on page 0, do non-boundary pages lose
                    // the 4 dp gap on one side. Every other thumbnail gets 4 dp left and right and
                    // 6 dp top and bottom.
                    if (!sectionBoundary && PdfActivity.doublePageMode && this.page.getIndex() > 0) {
                        // the two halves of a spread sit close together
                        if (ThumbnailOverlay.this.currentPages[0] == this.page.getIndex()) {
                            // When this page is currentPages[0], its right edge is tightened;
                            // otherwise its left edge is.
                            this.itemView.setPadding(PdfActivity.this.dpToPx(4), PdfActivity.this.dpToPx(6), PdfActivity.this.dpToPx(-1), PdfActivity.this.dpToPx(6));
                        } else {
                            this.itemView.setPadding(PdfActivity.this.dpToPx(-1), PdfActivity.this.dpToPx(6), PdfActivity.this.dpToPx(4), PdfActivity.this.dpToPx(6));
                        }
                    } else {
                        this.itemView.setPadding(PdfActivity.this.dpToPx(4), PdfActivity.this.dpToPx(6), PdfActivity.this.dpToPx(4), PdfActivity.this.dpToPx(6));
                    }
                    // Requests a new layout pass so the changed padding takes effect.
                    this.itemView.requestLayout();
                } else {
                    this.thumbPlaceholder.setVisibility(View.VISIBLE);
                    PdfPageStore.PageRender render = ThumbnailOverlay.this.getReader().getRenderer().getRender(position, this);
                    if (render != null && render.getBitmap() != null) {
                        this.thumbPlaceholder.setImageBitmap(render.getBitmap());
                    } else {
                        this.thumbPlaceholder.setImageBitmap(null);
                    }
                    this.thumbImage.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Disables the button for the mode already active, so only the other one can be tapped;
         * skipped when the layout lacks either button.
         */
        private void updatePageModeButtons() {
            if (singlePageButton != null && doublePageButton != null) {
                if (doublePageMode) {
                    singlePageButton.setEnabled(true);
                    doublePageButton.setEnabled(false);
                } else {
                    singlePageButton.setEnabled(false);
                    doublePageButton.setEnabled(true);
                }
            }
        }

        @Override
        protected ThumbnailOverlayBase.ThumbnailViewHolder createHolder(View view) {
            return new ThumbnailHolder(view);
        }

        @Override
        protected View inflateView() {
            View overlay = super.inflateView();
            this.thumbLayout = overlay.findViewById(de.tortano.epaper.android.uni.R.id.pdfOverlayThumbLayout);
            // The thumbnail strip starts hidden and appears when the bottom bar is tapped.
            this.thumbLayout.setVisibility(View.INVISIBLE);
            this.bottomBar = overlay.findViewById(de.tortano.epaper.android.uni.R.id.pdfOverlayBottomBarLayout);
            this.bottomBar.setOnClickListener(this);
            this.thumbsCloseButton = overlay.findViewById(de.tortano.epaper.android.uni.R.id.pdfOverlayThumbsCloseBtn);
            this.thumbsCloseButton.setOnClickListener(this);
            this.tocButton = overlay.findViewById(de.tortano.epaper.android.uni.R.id.pdfTableOfContentButton);
            this.tocButton.setOnClickListener(this);
            this.doublePageButton = overlay.findViewById(de.tortano.epaper.android.uni.R.id.pdf_double_page_btn);
            if (this.doublePageButton != null) {
                // Both mode buttons run the same toggle. Since the active mode's button is
                // disabled, a tap always switches to the other mode and then refreshes which
                // button is enabled.
                this.doublePageButton.setOnClickListener(v -> {
                    toggleDoublePage();
                    updatePageModeButtons();
                });
            }
            this.singlePageButton = overlay.findViewById(de.tortano.epaper.android.uni.R.id.pdf_single_page_btn);
            if (this.singlePageButton != null) {
                this.singlePageButton.setOnClickListener(v -> {
                    toggleDoublePage();
                    updatePageModeButtons();
                });
            }
            updatePageModeButtons();
            return overlay;
        }

        @Override
        public void onClick(View view) {
            // The bottom bar shows both the overlay and the thumbnail strip. The table of contents
            // button sets tocRequested before opening the drawer, so a restore reopens it. Any
            // other view is handled by the base overlay.
            if (view == this.bottomBar) {
                this.overlayView.setVisibility(View.VISIBLE);
                this.thumbLayout.setVisibility(View.VISIBLE);
                Tracker.INSTANCE.trackEvent("epaper_reader_overview_pages");
            } else if (view == this.thumbsCloseButton) {
                this.thumbLayout.setVisibility(View.INVISIBLE);
            } else if (view == this.tocButton) {
                DrawerLayout drawer = PdfActivity.this.drawerLayout;
                if (drawer != null) {
                    tocRequested = true;
                    drawer.openDrawer(GravityCompat.END, true);
                }
                Tracker.INSTANCE.trackEvent("epaper_reader_overview_toc");
            } else {
                super.onClick(view);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Tracks the page pick, using the issue date string from the launch intent, before the
            // base class moves to the page.
            Tracker.INSTANCE.trackEventWithData("epaper_reader_select_page", PdfActivity.this.getIntent().getStringExtra("PDF_BURGER_DATE"));
            super.onItemClick(adapterView, view, position, id);
        }
    }

    /**
     * Side drawer content: the title and date, an expandable table of contents built from Resorts,
     * and a search list fed by SearchManager with a bookmark button per row backed by the bound
     * MerkzettelService. It gets its title, date and resorts through fields set before it is
     * committed, and it is retained across configuration changes.
     */
    public static class SideMenuFragment extends Fragment {
        TextView dateView;
        String date;
        View closeButton;
        /**
         * The list handed in by onDocumentReady; ResortListAdapter copies it when the view is
         * created.
         */
        List<Resort> resorts;
        View tableOfContentLayout;
        RecyclerView searchRecyclerView;
        ExpandableListView resortListView;
        TextView titleView;
        String title;

        //search
        View searchLayout;
        TextView searchResultLabel;
        EditText searchEdit;
        View searchImage;
        View searchCancelButton;
        RecyclerView.LayoutManager layoutManager;
        SearchAdapter searchAdapter;
        /**
         * Template for the result label, chosen by screen type in onCreateView.
         */
        String searchResultTemplate;
        List<ArticleRepository.PdfArticle> searchResults;
        /**
         * Bound in onStart and cleared in onStop; null while no service is connected.
         */
        IMerkzettelService merkzettelService;
        PdfActivity.SideMenuFragment.ResortListAdapter resortAdapter;

        /**
         * One search hit with its title, subtitle and bookmark toggle. The holder is both the
         * bookmark button's click listener and an event bus listener for bookmark changes.
         */
        class SearchResultHolder extends BaseViewHolder implements EventListener {
            ArticleRepository.PdfArticle article;
            ImageView bookmarkButton;
            TextView titleView;
            TextView subtitleView;

            public SearchResultHolder(View view) {
                super(view);
                titleView = view.findViewById(de.tortano.epaper.android.uni.R.id.pdf_search_item_title);
                subtitleView = view.findViewById(de.tortano.epaper.android.uni.R.id.pdf_search_item_subtitle);
                bookmarkButton = view.findViewById(de.tortano.epaper.android.uni.R.id.pdf_search_item_bookmark_btn);
                bookmarkButton.setOnClickListener(this);
            }

            @Override
            public void bind(Object item) {
                // Anything that is not a PdfArticle is ignored. For an article with JSON, the
                // holder registers for bookmark changes and starts loading that article's bookmark
                // state on a background thread.
                if (!(item instanceof ArticleRepository.PdfArticle)) {
                    return;
                }
                ArticleRepository.PdfArticle pdfArticle = (ArticleRepository.PdfArticle) item;
                article = pdfArticle;
                if (pdfArticle != null && pdfArticle.getJson() != null) {
                    EventBus.register(BookmarkChangedEvent.EVENT, this);
                    SideMenuFragment.this.loadBookmark(article);
                    titleView.setText(article.getJson().optString("title", ""));
                    subtitleView.setText(article.getJson().optString("subtitle", ""));
                }
            }

            @Override
            public boolean onEvent(String eventName, Object payload) {
                ArticleRepository.PdfArticle pdfArticle;
                // Returns false without changes once the fragment is detached or nothing is bound.
                // Otherwise it matches the event's article by id, so only the row showing that
                // article updates.
                if (!SideMenuFragment.this.isAdded() || (pdfArticle = article) == null) {
                    return false;
                }
                if (eventName.equals(BookmarkChangedEvent.EVENT)) {
                    BookmarkChangedEvent bookmarkEvent = (BookmarkChangedEvent) payload;
                    if (pdfArticle != null && pdfArticle.getArticleId() == bookmarkEvent.getArticle().getArticleId()) {
                        bookmarkButton.setActivated(bookmarkEvent.isBookmarked());
                    }
                }
                return true;
            }

            @Override
            public void onClick(View view) {
                if (view == bookmarkButton) {
                    // The button flips at once, and the bookmark change then runs on its own
                    // thread.
                    if (bookmarkButton.isActivated()) {
                        bookmarkButton.setActivated(false);
                        SideMenuFragment.this.removeBookmark(article);
                        return;
                    }
                    bookmarkButton.setActivated(true);
                    SideMenuFragment.this.addBookmark(article);
                } else {
                    // itemPosition indexes searchResults. The article's slot is then found by id in a
                    // copy of the activity's full list.
                    PdfArticleActivity.launchArticle(SideMenuFragment.this.getActivity(), PdfActivity.indexOfArticle(PdfActivity.instance.copyArticles(), SideMenuFragment.this.searchResults.get(itemPosition)), PdfReaderActivity.mediaManager);
                    PdfActivity.instance.closeMenu();
                }
            }
        }

        /**
         * Every row uses the same layout, so the view type is ignored.
         */
        class SearchAdapter extends BaseItemAdapter {
            public SearchAdapter(List<Object> list, LayoutInflater layoutInflater) {
                super(list, layoutInflater);
            }

            public BaseViewHolder createHolder(ViewGroup viewGroup) {
                return new SearchResultHolder(inflater.inflate(de.tortano.epaper.android.uni.R.layout.rc_pdf_article_search_item, viewGroup, false));
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return createHolder(viewGroup);
            }
        }

        /**
         * Feeds the table of contents: the groups are Resorts and the children are their articles.
         * Tapping a group jumps to the page of its first article, and tapping a child opens the
         * article.
         */
        class ResortListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
            private LayoutInflater inflater;
            private List<Resort> resorts;

            private class ChildViewHolder {
                View itemView;
                TextView subtitleView;
                TextView titleView;

                public ChildViewHolder(View view) {
                    itemView = view;
                    titleView = view.findViewById(de.tortano.epaper.android.uni.R.id.pdf_menu_resort_item_child_title);
                    subtitleView = view.findViewById(de.tortano.epaper.android.uni.R.id.pdf_menu_resort_item_child_subtitle);
                }
            }

            private class GroupViewHolder {
                boolean empty;
                boolean expanded;
                TextView nameView;
                View downArrowArea;
                View upArrowArea;

                public GroupViewHolder(View view, boolean expanded, boolean empty) {
                    nameView = view.findViewById(de.tortano.epaper.android.uni.R.id.pdf_menu_resort_item_name);
                    upArrowArea = view.findViewById(de.tortano.epaper.android.uni.R.id.arrow_click_area_up);
                    downArrowArea = view.findViewById(de.tortano.epaper.android.uni.R.id.arrow_click_area_down);
                    this.expanded = expanded;
                    this.empty = empty;
                }
            }

            public ResortListAdapter(Context context, List<Resort> list) {
                this.inflater = LayoutInflater.from(context.getApplicationContext());
                // Copies the list, so Resorts added to the source later do not appear here.
                this.resorts = new ArrayList<>(list);
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                List<Resort> list = this.resorts;
                return list == null ? null : list.get(groupPosition).articles.get(childPosition);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // Every id is 0, and hasStableIds returns false to match.
                return 0;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
                String titleText;
                if (view == null) {
                    view = this.inflater.inflate(de.tortano.epaper.android.uni.R.layout.rc_pdf_menu_resort_item_child, viewGroup, false);
                    view.setTag(new ChildViewHolder(view));
                }
                ArticleRepository.PdfArticle pdfArticle = this.resorts.get(groupPosition).articles.get(childPosition);
                ChildViewHolder childViewHolder = (ChildViewHolder) view.getTag();
                // While the text so far is empty, the title falls back in turn to the subtitle,
                // the subheadline and the HTML-stripped kuerzel field; only the title itself is
                // trimmed.
                String title = pdfArticle.getString("title");
                String subtitleText = "";
                if (title != null) {
                    titleText = pdfArticle.getString("title").trim();
                } else {
                    titleText = "";
                }
                if (titleText.isEmpty() && pdfArticle.getString("subtitle") != null) {
                    titleText = pdfArticle.getString("subtitle");
                }
                if (titleText.isEmpty() && pdfArticle.getString("subheadline") != null) {
                    titleText = pdfArticle.getString("subheadline");
                }
                if (titleText.isEmpty() && pdfArticle.getString("kuerzel") != null) {
                    titleText = AppUtils.stripHtml(pdfArticle.getString("kuerzel"));
                }
                childViewHolder.titleView.setText(titleText);
                TextView textView = childViewHolder.subtitleView;
                if (!(pdfArticle.getJson() == null || pdfArticle.getString("body") == null)) {
                    String body = AppUtils.stripHtml(pdfArticle.getString("body"));
                    // Bodies of 60 or more characters are cut to 60 and marked with '...'.
                    // Example: a 75-character body shows 60 characters plus '...', and a body of
                    // exactly 60 characters still gets the mark.
                    if (body.length() >= 60) {
                        body = body.substring(0, 60) + "...";
                    }
                    subtitleText = body;
                }
                textView.setText(subtitleText);
                return view;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                List<Resort> list = this.resorts;
                if (list == null) {
                    return 0;
                }
                return list.get(groupPosition).articles.size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                List<Resort> list = this.resorts;
                if (list == null) {
                    return null;
                }
                return list.get(groupPosition);
            }

            @Override
            public long getGroupId(int groupPosition) {
                return 0;
            }

            @Override
            public int getGroupCount() {
                List<Resort> list = this.resorts;
                if (list == null) {
                    return 0;
                }
                return list.size();
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
                // Three layouts are used: a divider for Resorts without articles, which are the
                // section headers from buildResorts, and an expanded and a collapsed group row. A
                // recycled view is reused only when its holder recorded the same expanded and
                // empty state; otherwise a new one is inflated.
                boolean isEmpty = this.resorts.get(groupPosition).articles.isEmpty();
                if (view == null || ((GroupViewHolder) view.getTag()).expanded != isExpanded || ((GroupViewHolder) view.getTag()).empty != isEmpty) {
                    if (isEmpty) {
                        view = this.inflater.inflate(de.tortano.epaper.android.uni.R.layout.rc_pdf_menu_resort_item_section_divider, viewGroup, false);
                    } else if (isExpanded) {
                        view = this.inflater.inflate(de.tortano.epaper.android.uni.R.layout.rc_pdf_menu_resort_item_main_expanded, viewGroup, false);
                    } else {
                        view = this.inflater.inflate(de.tortano.epaper.android.uni.R.layout.rc_pdf_menu_resort_item_main, viewGroup, false);
                    }
                    view.setTag(new GroupViewHolder(view, isExpanded, isEmpty));
                }
                GroupViewHolder groupViewHolder = (GroupViewHolder) view.getTag();
                groupViewHolder.nameView.setText(this.resorts.get(groupPosition).name);
                View upArea = groupViewHolder.upArrowArea;
                View downArea = groupViewHolder.downArrowArea;
                // The parent must be the ExpandableListView. The arrow areas get new listeners on
                // every bind, so they always refer to the current group position.
                ExpandableListView expandableListView = (ExpandableListView) viewGroup;
                if (upArea != null) {
                    upArea.setOnClickListener(new GroupClickListener(groupPosition, expandableListView));
                }
                if (downArea != null) {
                    downArea.setOnClickListener(new GroupArrowClickListener(groupPosition, expandableListView, viewGroup));
                }
                return view;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Tracks the article, opens it at its position in a copy of the activity's full
                // article list, and closes the drawer.
                Resort resort = this.resorts.get(groupPosition);
                SideMenuFragment.this.trackArticle(resort, childPosition);
                PdfArticleActivity.launchArticle(SideMenuFragment.this.getActivity(), PdfActivity.indexOfArticle(PdfActivity.instance.copyArticles(), resort.articles.get(childPosition)), PdfReaderActivity.mediaManager);
                PdfActivity.instance.closeMenu();
                return true;
            }

            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Section dividers, and groups whose first article is null, consume the tap and do
                // nothing. Otherwise the reader jumps to the raw page of the group's first article
                // and the drawer closes.
                Resort resort = resorts.get(groupPosition);
                if (resort != null) {
                    if (resort.articles.isEmpty()) {
                        return true;
                    }
                    ArticleRepository.MediaEntry firstArticle = resort.articles.get(0);
                    if (firstArticle == null) {
                        return true;
                    }
                    int page = firstArticle.getPageIdx();
                    PdfActivity activity = (PdfActivity) SideMenuFragment.this.getActivity();
                    if (activity != null) {
                        activity.selectRawPage(new int[]{page}, true);
                        activity.closeMenu();
                    }
                    return true;
                }
                // Reached only for a null Resort.
                notifyDataSetChanged();
                return true;
            }
        }

        /**
         * Widens the articles to Object for BaseItemAdapter; a null list gives an empty one.
         */
        List<Object> wrapArticles(List<ArticleRepository.PdfArticle> list) {
            ArrayList<Object> wrapped = new ArrayList<>();
            if (list == null) {
                return wrapped;
            }
            for (ArticleRepository.PdfArticle pdfArticle : list) {
                wrapped.add(pdfArticle);
            }
            return wrapped;
        }

        private void trackArticleView(ArticleRepository.PdfArticle pdfArticle) {
            // Uses the same event naming and the same cut to 39 characters as the article tracking
            // in openMediaItem.
            String title = pdfArticle.getString("title");
            if (title != null) {
                String eventName = "epaper_view_article_" + title.toLowerCase().replace(" ", "_");
                if (eventName.length() > 40) {
                    eventName = eventName.substring(0, 39);
                }
                Tracker.INSTANCE.trackEvent(eventName);
            }
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Retained, so the title, date and resorts set through fields survive configuration
            // changes without arguments.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            View rootView = layoutInflater.inflate(de.tortano.epaper.android.uni.R.layout.fragment_pdf_reader_side_menu, viewGroup, false);
            try {
                // Leaves the keyboard state as it is when the drawer appears; any failure here is
                // ignored.
                if (getActivity().getWindow() != null) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
                }
            } catch (Exception ignored) {
            }
            closeButton = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_close_btn);
            closeButton.setOnClickListener(clickListener);
            titleView = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_title);
            titleView.setText(title);
            dateView = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_date);
            dateView.setText(date);
            tableOfContentLayout = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_table_of_content_layout);
            resortListView = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_resort_expandable_list_view);
            searchLayout = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_search_layout_layout);
            searchResultLabel = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_search_result_label);
            searchEdit = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_search_edit);
            searchImage = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_search_image);
            searchCancelButton = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_search_cancel_btn);
            searchRecyclerView = rootView.findViewById(de.tortano.epaper.android.uni.R.id.pdf_reader_side_menu_search_recycler_view);
            // A missing resort list gives an empty table of contents.
            this.resortAdapter = new ResortListAdapter(getContext(), resorts != null ? resorts : new ArrayList<>());
            resortListView.setAdapter(this.resortAdapter);
            resortListView.setOnChildClickListener(this.resortAdapter);
            resortListView.setOnGroupClickListener(this.resortAdapter);
            // Tablets use a template of their own for the result label.
            if (!getResources().getBoolean(de.tortano.epaper.android.uni.R.bool.isTablet)) {
                this.searchResultTemplate = getString(de.tortano.epaper.android.uni.R.string.pdf_reader_side_menu_search_result_template);
            } else {
                this.searchResultTemplate = getString(de.tortano.epaper.android.uni.R.string.pdf_reader_side_menu_search_result_template_tablets);
            }
            this.layoutManager = new LinearLayoutManager(getContext());
            // The search list starts empty; results arrive through searchListener.
            this.searchAdapter = new SearchAdapter(wrapArticles(null), LayoutInflater.from(getContext()));
            this.searchRecyclerView.setLayoutManager(this.layoutManager);
            this.searchRecyclerView.setAdapter(this.searchAdapter);
            // The listener is removed again in onDestroyView, so each view holds one registration.
            SearchManager.INSTANCE.addListener(this.searchListener);
            this.searchEdit.setOnEditorActionListener(this.editorActionListener);
            this.searchEdit.addTextChangedListener(this.textWatcher);
            this.searchCancelButton.setOnClickListener(this.clickListener);
            return rootView;
        }

        private void trackArticle(Resort resort, int childPosition) {
            if (resort != null && resort.articles != null && resort.articles.size() >= childPosition - 1) {
                trackArticleView(resort.articles.get(childPosition));
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Binds only when no service is connected; BIND_AUTO_CREATE creates the service if it
            // is not running.
            if (this.merkzettelService == null) {
                getActivity().bindService(new Intent(getActivity(), MerkzettelService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onStop() {
            try {
                // Any error from unbinding, for example when the service was never bound, is
                // swallowed, and the reference is cleared either way.
                getActivity().unbindService(serviceConnection);
            } catch (Throwable ignored) {
            }
            this.merkzettelService = null;
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            // Added again by onCreateView.
            SearchManager.INSTANCE.removeListener(this.searchListener);
            super.onDestroyView();
        }

        //event listeners

        final ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Wraps the binder through the AIDL stub, then redraws the search rows if the
                // fragment is still attached.
                merkzettelService = IMerkzettelService.Stub.asInterface(iBinder);
                if (SideMenuFragment.this.isAdded()) {
                    SearchAdapter adapter = SideMenuFragment.this.searchAdapter;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing the reference makes onStart bind again the next time the fragment
                // starts.
                merkzettelService = null;
            }
        };

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button goes through the activity's back handling, which closes the
                // open drawer. The cancel button clears the query, and the text watcher then shows
                // the table of contents again.
                if (view == closeButton) {
                    getActivity().onBackPressed();
                } else if (view == searchCancelButton) {
                    searchEdit.setText("");
                }
            }
        };
        final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The search action only hides the keyboard; the text watcher drives the actual
                // search.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                DateFormats.hideKeyboard(getContext(), textView);
                return true;
            }
        };
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String query = editable.toString();
                // A blank query shows the table of contents; any other query shows the search
                // view.
                if (query.trim().isEmpty()) {
                    tableOfContentLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.INVISIBLE);
                    searchImage.setVisibility(View.VISIBLE);
                } else {
                    searchImage.setVisibility(View.GONE);
                    tableOfContentLayout.setVisibility(View.INVISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                }
                // A search starts at three characters, counted before trimming. Example: 'ab '
                // searches and 'ab' does not; shorter queries leave the last results in place.
                if (query.length() >= 3) {
                    SearchManager.INSTANCE.search(query);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        };
        final SearchManager.SearchListener searchListener = new SearchManager.SearchListener() {
            @Override
            public void onSearchResults(String query, List<ArticleRepository.PdfArticle> results) {
                // Results are stored on both the fragment and the activity; the fragment's copy
                // maps a row tap back to its article. The view update is posted to the UI thread.
                if (SideMenuFragment.this.isAdded()) {
                    searchResults = results;
                    instance.searchResults = results;
                    getActivity().runOnUiThread(new SearchResultsRunnable(SideMenuFragment.this, results, query));
                }
            }
        };

        //bookmark
        void loadBookmark(ArticleRepository.PdfArticle pdfArticle) {
            // Each bookmark call runs on a new thread and does nothing for a null article.
            if (pdfArticle != null) {
                new Thread(new LoadBookmarkRunnable(this, pdfArticle)).start();
            }
        }

        void addBookmark(ArticleRepository.PdfArticle pdfArticle) {
            if (pdfArticle != null) {
                new Thread(new AddBookmarkRunnable(this, pdfArticle)).start();
            }
        }

        void removeBookmark(ArticleRepository.PdfArticle pdfArticle) {
            if (pdfArticle != null) {
                new Thread(new RemoveBookmarkRunnable(this, pdfArticle)).start();
            }
        }

    }
}
