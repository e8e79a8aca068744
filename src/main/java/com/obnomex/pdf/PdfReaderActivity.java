/*
 * Opens one document file and shows its pages in a swipeable ViewPager, with a thumbnail and
 * bookmark overlay, media links, text search, and page-wise download progress. onCreate either
 * reuses the static document, store and layers left by an earlier instance for the same path, or
 * starts OpenDocumentTask, which opens the file in the background. Both paths end in
 * onDocumentLoaded, which builds the page list, the render store and the pager adapter. After
 * that, PageFragmentAdapter.setPrimaryItem keeps rawPageIdx, logicalPageIdx and pageRanges in step
 * with the shown fragment and calls notifyPageChanged on each page change. That method drives
 * preloading, cloud position saving and keyboard handling. Bookmarks are either stored locally
 * through bookmarkStore or handled by CloudManager, chosen by AppConfig.cloudEnabled.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.bookmarks.BookmarkEntry;
import com.obnomex.p4p.bookmarks.BookmarkStore;
import com.obnomex.p4p.bookmarks.BookmarkStoreFactory;
import com.obnomex.p4p.bookmarks.EmptyBookmarkStore;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudRequest;
import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.p4p.media.MediaLoader;
import com.obnomex.p4p.tracking.DefaultMediaActionTracker;
import com.obnomex.p4p.tracking.MediaActionTracker;
import com.obnomex.pdf.engine.ArchiveDocument;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageInfo;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfPageStore;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.text.TextLayer;
import com.obnomex.pdf.engine.text.TextLayerFile;
import com.obnomex.pdf.interactive.InteractiveElement;
import com.obnomex.pdf.interactive.store.InteractiveStore;
import com.obnomex.uilib.HorizontalListView;
import com.obnomex.util.StringUtil;
import com.obnomex.util.ViewBuilder;

import data.reading.history.ReadingHistory;
import de.tortano.epaper.android.uni.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Hooks such as onBeforeCreate, onInitExtras, onDocumentReady, onPageRendered and
 * createCustomFragment are empty here, so subclasses can add behaviour without replacing the
 * lifecycle methods.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PpdListener, EventListener {
    /**
     * Set in onCreate. onDestroy clears it only when no open task is running, so a finishing open
     * can still reach the activity through getInstance.
     */
    private static PdfReaderActivity instance = null;
    /**
     * Static so that it outlives a recreated activity. onCreate keeps it only when its path equals
     * the new file path, and closeReader or a failed open set it back to null.
     */
    protected static PdfDocument document = null;
    /**
     * Built once per open document in onDocumentLoaded and reset together with the document.
     */
    protected static PdfPageStore renderer;
    /**
     * Written by createTextLayer during the background open, and null when neither a layer file
     * nor searchable document text is available.
     */
    protected static TextLayer textLayer = null;
    /**
     * Loaded only when media is enabled; getMediaItems returns null while this is unset.
     */
    protected static ArticleRepository mediaManager = null;
    /**
     * Used for local bookmarks only. It stays unset in cloud mode, and isPageBookmarked and
     * PageExportTask then treat every page as unbookmarked in the local store.
     */
    protected static BookmarkStore bookmarkStore = null;

    /**
     * Thumbnail sizes in pixels. onCreate widens them to minPageWidth and scales the height to
     * match when the resource width is smaller.
     */
    protected int thumbWidth;
    protected int doubleThumbWidth;
    protected int thumbHeight;
    protected int minPageWidth;
    /**
     * Target size of bookmark images. AddBookmarkTask uses the double width for landscape bitmaps
     * and PageExportTask uses it for double-width pages.
     */
    protected int bookmarkPageWidth;
    protected int bookmarkPageDoubleWidth;
    protected int bookmarkPageHeight;
    protected ViewPager pager;
    protected PageFragmentAdapter pagerAdapter;
    protected ViewBuilder photoDescription;

    /**
     * One entry per pager position, either a single page, a two-page spread or an overlay entry.
     * Its order defines pager positions.
     */
    protected List<PageInfo> pageList;
    protected ThumbnailOverlayBase bookmarkAdapter;

    /**
     * Read from the configuration in onCreate. Together with isSinglePageMode it decides whether
     * spreads are built.
     */
    private boolean portrait = true;
    /**
     * False until onDocumentLoaded has built the pages. Until then onRestoreInstanceState only
     * stores its bundle in pendingState.
     */
    private boolean pagesReady = false;
    /**
     * Saved state received before the pages existed; onDocumentLoaded replays it once and clears
     * it.
     */
    private Bundle pendingState = null;
    /**
     * Logical pages remembered by removePage, which refreshPager selects again after the list has
     * changed.
     */
    int[] pendingPageIdx;
    protected PdfReaderActivity.PpdBarHolder ppdBars;
    private PdfPPDService.PPDBroadcastReceiver ppdReceiver;

    protected Bitmap bookmarkIcon;
    protected Bitmap[] dotIcons;
    protected boolean overlayEnabled = true;
    protected MediaActionTracker mediaActions;
    /**
     * Non-null while a background open runs. onPostExecute clears it, and onDestroy skips its
     * global cleanup while it is set.
     */
    protected OpenDocumentTask openTask = null;

    /**
     * Ensures the issue-open statistic is sent at most once per activity instance, even if
     * onDocumentLoaded runs again.
     */
    protected boolean openLogged = false;

    public static PdfReaderActivity getInstance() {
        return instance;
    }

    public static PdfDocument getDocument() {
        return document;
    }

    /**
     * Looks for a crossword element on either half of a spread by reading the interactive elements
     * stored under each page id.
     */
    private boolean hasCrossword(PageInfo page) {
        InteractiveElement.Type crossword = InteractiveElement.Type.CROSSWORD;
        if (page == null) return false;
        if (page.getFirstPage() != null) {
            InteractiveStore.PageElements firstElements = InteractiveStore.getInstance().getPageElements(page.getFirstPage().getId());
            // A page without stored elements contributes no crossword, so an empty iterator is
            // used.
            Iterator firstIterator = firstElements == null ? Collections.emptyIterator() : firstElements.elements.iterator();

            while (firstIterator.hasNext()) {
                InteractiveElement element = (InteractiveElement) firstIterator.next();
                if (element.getType() == crossword) {
                    return true;
                }
            }
        }

        if (page.getSecondPage() != null) {
            InteractiveStore.PageElements secondElements = InteractiveStore.getInstance().getPageElements(page.getSecondPage().getId());
            // The second page is checked last, so a missing element set can end the search with
            // false at once.
            if (secondElements == null) return false;

            Iterator secondIterator = secondElements.elements.iterator();

            while (secondIterator.hasNext()) {
                InteractiveElement element = (InteractiveElement) secondIterator.next();
                if (element.getType() == crossword) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the first entry is used, so the list must not be empty. The result tells the caller
     * whether the entry type was handled here. A null first entry, an article with no target
     * activity, or failed launches all give false.
     */
    public boolean openMediaItem(List<ArticleRepository.MediaEntry> items) {
        ArticleRepository.MediaEntry item = items.get(0);
        if (item != null) {
            if (this.mediaActions == null) this.mediaActions = new DefaultMediaActionTracker(this);

            if (item instanceof ArticleRepository.VideoItem) {
                // A video counts as handled even when no player is picked; it is only tracked when
                // pickPlayer returns true.
                if (((ArticleRepository.VideoItem) item).pickPlayer(this, this.getText(R.string.pdf_pick_video_player))) {
                    this.mediaActions.onItemOpened(item, false);
                }
                return true;
            } else {
                boolean started;
                if (item instanceof ArticleRepository.WebArticle || item instanceof ArticleRepository.PdfArticle) {
                    // Web and PDF articles open in the activity class registered on
                    // ActivityRouter.MediaRoute; without one they are not handled.
                    if (ActivityRouter.MediaRoute.activityClass == null) return false;
                    ArticleRepository repository = mediaManager;
                    Intent intent = new Intent(this, ActivityRouter.MediaRoute.activityClass);
                    started = false;

                    try {
                        // The media of the item's whole page goes along as JSON, with the selected
                        // index and the media folder so the target can resolve files.
                        intent.putExtra("pdfMediaJson", repository.toJson(item.getPageIdx()).toString());
                        intent.putExtra("pdfSelectedMediaIdx", item.getIndex());
                        intent.putExtra("pdfMediaDirPath", repository.getMediaDir().getAbsolutePath());
                        intent.putExtra("pdfRawPageIdx", item.getPageIdx());
                        this.startActivity(intent);
                        this.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
                        started = true;
                    } catch (Throwable error) {
                        // retry without the inline media data, the activity then reads it from the media directory
                        if (error instanceof RuntimeException) try {
                            intent.putExtra("readPageDataFromMedia", true);
                            intent.removeExtra("pdfMediaJson");
                            this.startActivity(intent);
                            this.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
                            started = true;
                        } catch (Throwable retryError) {
                        }
                    }

                    // started is true only if one of the two launch attempts got through
                    // startActivity; otherwise control falls through to return false.
                    if (started) {
                        this.mediaActions.onItemOpened(item, true);
                        return true;
                    }
                } else if (item instanceof ArticleRepository.MediaItem) {
                    // HTML5 media items are handled only when PdfHTML5Activity.openArticle reports
                    // success.
                    if (PdfHTML5Activity.openArticle(this, (ArticleRepository.MediaItem) item)) {
                        this.mediaActions.onItemOpened(item, true);
                        return true;
                    }
                } else {
                    if (item instanceof ArticleRepository.InteractiveItem) {
                        // Interactive items count as handled whatever play returns; only a
                        // successful play is tracked.
                        if (((ArticleRepository.InteractiveItem) item).play(this)) {
                            this.mediaActions.onItemOpened(item, false);
                        }

                        return true;
                    }

                    if (item instanceof ArticleRepository.PageItem) {
                        // A page link jumps inside this reader by its logical page number, without
                        // smooth scrolling.
                        this.selectLogicalPage(new int[]{((ArticleRepository.PageItem) item).getPage()}, false);
                        this.mediaActions.onItemOpened(item, true);
                        return true;
                    }

                    if (item instanceof ArticleRepository.UrlItem) {
                        // An unparsable URL or a missing viewer is swallowed, and the item still
                        // counts as handled but is not tracked.
                        try {
                            String url = ((ArticleRepository.UrlItem) item).getUrl();
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setData(Uri.parse(url));
                            this.startActivity(viewIntent);
                            this.mediaActions.onItemOpened(item, false);
                        } catch (Throwable error) {
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Writes one reading-history entry for the first PdfArticle in the list that has an article
     * id, then stops. It returns true if such an entry was written and false when the list runs
     * out first. mediaActions must be a DefaultMediaActionTracker, as it is cast to one.
     */
    public boolean trackArticles(List<ArticleRepository.MediaEntry> items, String prefix) {
        if (this.mediaActions == null) {
            this.mediaActions = new DefaultMediaActionTracker(this);
        }

        Iterator<ArticleRepository.MediaEntry> iterator = items.iterator();

        boolean tracked;
        // The loop ends either by returning false when no items are left or once one article has
        // been recorded.
        do {
            tracked = false;
            if (!iterator.hasNext()) {
                return false;
            }

            ArticleRepository.MediaEntry item = iterator.next();
            DefaultMediaActionTracker tracker = (DefaultMediaActionTracker) this.mediaActions;
            Integer zero = 0;
            if (item instanceof ArticleRepository.PdfArticle) {
                ArticleRepository.PdfArticle article = (ArticleRepository.PdfArticle) item;
                String articleId = article.getArticleId();
                // An empty id from getArticleId falls back to the articleId property; a null id
                // skips the item.
                if (articleId == null || articleId.length() <= 0) {
                    articleId = article.getProperty("articleId");
                }
                if (articleId != null) {
                    int pageNumber = tracker.getPageNumber(article);
                    String category = tracker.getCategory(article);
                    // A missing category becomes an empty string so that toUpperCase below cannot
                    // fail.
                    if (category == null) {
                        category = "";
                    }
                    // The title is taken from the title property, then getTitle, then getHeadline,
                    // each tried only when the one before is null or empty.
                    String title = article.getProperty("title");
                    if (title == null || title.length() <= 0) {
                        title = article.getTitle();
                        if (title == null || title.length() <= 0) {
                            title = article.getHeadline();
                        }
                    }
                    String upperCategory = category.toUpperCase();
                    if (title != null) {
                        title = StringUtil.normalize(title);
                    }
                    // The timestamp is in whole seconds. For example, prefix "pdf" gives the entry
                    // kind "pdf_article".
                    ReadingHistory.getInstance()
                            .addEntry(prefix + "_article", articleId, pageNumber, upperCategory, title,
                                    System.currentTimeMillis() / 1000L, zero, zero, zero);
                    tracked = true;
                }
            }
        } while (!tracked);

        return true;
    }

    /**
     * Called on every page change. It opens the first HTML5 media item found on the shown raw
     * pages, in page order and then rect order.
     */
    protected boolean startHtml5ForPage(PdfViewPageFragment fragment, int[] pages) {
        for (int pageIdx = 0; pageIdx < pages.length; ++pageIdx) {
            List<ArticleRepository.MediaEntry> rects = fragment.getPageRects(pages[pageIdx]);
            if (rects != null) {
                for (int rectIdx = 0; rectIdx < rects.size(); ++rectIdx) {
                    ArticleRepository.MediaEntry rect = rects.get(rectIdx);
                    if (rect instanceof ArticleRepository.MediaItem) {
                        // The search stops at the first media item, even if openArticle fails for
                        // it.
                        return PdfHTML5Activity.openArticle(this, (ArticleRepository.MediaItem) rect);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Chooses the engine by the kind of input. A folder is opened as a page archive when a PPD
     * token exists; anything else is parsed as a single file. It returns null when open fails,
     * which OpenDocumentTask reports as a failed load.
     */
    protected PdfDocument openCore(File file) throws Throwable {
        Object result;
        // The archive case also starts the PPD service with the current server, user, token and
        // flags.
        if (file.isDirectory() && this.getPpdToken() != null) {
            ArchiveDocument archive = new ArchiveDocument(file);
            if (archive.open()) {
                PdfPPDService.startService(this, this.getPpdServerUrl(), this.getPpdUserId(), this.getPpdToken(), this.getPpdFlags(), true);
                result = archive;
            } else {
                result = null;
            }
        } else {
            String path = file.getAbsolutePath();
            // The file path is passed to PDFCore with the fixed argument 64.
            PDFCore core = new PDFCore(path, 64);
            if (core.open()) {
                // Caps the usable pages at the count returned by getOfflinePageCount.
                core.limitPages(this.getOfflinePageCount());
                result = core;
            } else {
                result = null;
            }
        }

        return (PdfDocument) result;
    }

    /**
     * Builds pager entries for landscape or spread mode, chaining each entry's offset from the
     * previous entry's next offset. The first page, the last page and double-width pages stand
     * alone, and each other page is paired with the following portrait page. With six portrait
     * pages the result is [0], [1,2], [3,4], [5]. With five, the pages that reach the pairing step
     * come out as [0], [1,2], [3,4], because page 4 is taken as page 3's partner.
     */
    protected List<PageInfo> buildPageFragments(PdfDocument doc) {
        ArrayList<PageInfo> pages = new ArrayList<>();
        int offset = 0;
        int pageIdx = 0;

        PageInfo info;
        for (; pageIdx < doc.getPageCount(); ++pageIdx) {
            PdfPage page = doc.getPage(pageIdx);
            // In logical layout every page gets its own entry, with no pairing.
            if (this.isLogicalLayout()) {
                info = new PageInfo(page, offset);
                pages.add(info);
                offset = info.getNextOffset();
            } else {
                PageInfo spread;
                // inner portrait pages are paired into double page spreads
                if (!page.isDoubleWidth() && pageIdx != 0 && pageIdx != doc.getPageCount() - 1) {
                    if (pageIdx < doc.getPageCount() - 1) {
                        PdfPage nextPage = doc.getPage(pageIdx + 1);
                        // A landscape partner breaks the pair, so the current page stays single
                        // and the next page is handled on the next pass.
                        if (nextPage.isPortrait()) {
                            spread = new PageInfo(page, nextPage, offset);
                            pages.add(spread);
                            offset = spread.getNextOffset();
                            // Skips the partner page, which is already part of the spread.
                            ++pageIdx;
                        } else {
                            info = new PageInfo(page, offset);
                            pages.add(info);
                            offset = info.getNextOffset();
                        }
                    }
                } else {
                    // First, last and double-width pages always get a single-page entry.
                    spread = new PageInfo(page, offset);
                    pages.add(spread);
                    offset = spread.getNextOffset();
                }
            }
        }

        return pages;
    }

    /**
     * Single-page mode: one entry per document page, in order, with chained offsets.
     */
    protected List<PageInfo> buildPages(PdfDocument doc) {
        ArrayList<PageInfo> pages = new ArrayList<>();
        int pageIdx = 0;

        for (int offset = 0; pageIdx < doc.getPageCount(); ++pageIdx) {
            PdfPage page = doc.getPage(pageIdx);
            PageInfo info = new PageInfo(page, offset);
            pages.add(info);
            offset = info.getNextOffset();
        }

        return pages;
    }

    /**
     * After the delay, tells the current fragment to render, passing the same delay value.
     */
    public void scrollToPageDelayed(int delay) {
        if (this.pager != null) {
            this.pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any error is swallowed, including one raised when no adapter or current
                    // fragment exists yet.
                    try {
                        PdfReaderActivity.this.pagerAdapter.currentFragment.onRenderDelayed(delay);
                    } catch (Throwable error) {
                    }
                }
            }, (long) delay);
        }
    }

    protected boolean hasEndPage() {
        return false;
    }

    /**
     * Removing an entry shifts later positions, so the current logical pages are kept for
     * refreshPager to select again.
     */
    public void removePage(PageInfo page) {
        this.pendingPageIdx = this.logicalPageIdx;
        this.pageList.remove(page);
    }

    /**
     * Moves the pager to the first non-overlay entry that contains the requested logical page and
     * copies that entry's raw, logical and offset arrays into the activity. It returns false when
     * pages are not built yet or no entry matches.
     */
    public boolean selectLogicalPage(int[] pages, boolean smoothScroll) {
        if (this.pageList == null) return false;

        // One requested page matches a single entry with that page or a spread that contains it.
        if (pages.length == 1) {
            int position;
            PageInfo info;
            for (position = 0; position < this.pageList.size(); ++position) {
                info = this.pageList.get(position);
                if (!info.isOverlay()) {
                    int[] logical = info.getLogicalPages();
                    if (logical.length == 1 && logical[0] == pages[0]) {
                        this.rawPageIdx = info.getRawPages();
                        this.logicalPageIdx = info.getLogicalPages();
                        this.pageRanges = info.getPageOffsets();
                        this.pager.setCurrentItem(position, smoothScroll);
                        return true;
                    }

                    if (logical.length == 2 && (logical[0] == pages[0] || logical[1] == pages[0])) {
                        this.rawPageIdx = info.getRawPages();
                        this.logicalPageIdx = info.getLogicalPages();
                        this.pageRanges = info.getPageOffsets();
                        this.pager.setCurrentItem(position, smoothScroll);
                        return true;
                    }
                }
            }
            return false;
        } else if (pages.length == 2) {
            for (int position = 0; position < this.pageList.size(); ++position) {
                PageInfo info = this.pageList.get(position);
                if (!info.isOverlay()) {
                    int[] logical = info.getLogicalPages();
                    if (logical.length == 1 && logical[0] == pages[1]) {
                        this.rawPageIdx = info.getRawPages();
                        this.logicalPageIdx = info.getLogicalPages();
                        this.pageRanges = info.getPageOffsets();
                        this.pager.setCurrentItem(position, smoothScroll);
                        return true;
                    }

                    if (logical.length == 2 && (logical[0] == pages[1] || logical[1] == pages[1])) {
                        this.rawPageIdx = info.getRawPages();
                        this.logicalPageIdx = info.getLogicalPages();
                        this.pageRanges = info.getPageOffsets();
                        this.pager.setCurrentItem(position, smoothScroll);
                        return true;
                    }
                }
            }
            return false;
        } else if (pages[0] == -1000) {
            for (int position = 0; position < this.pageList.size(); ++position) {
                PageInfo info = this.pageList.get(position);
                if (info.isOverlay() && Arrays.equals(pages, info.getLogicalPages())) {
                    this.rawPageIdx = info.getRawPages();
                    this.logicalPageIdx = info.getLogicalPages();
                    this.pageRanges = info.getPageOffsets();
                    this.pager.setCurrentItem(position, smoothScroll);
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same search as selectLogicalPage, but it compares raw page indices from getRawPages instead
     * of logical numbers.
     */
    public boolean selectRawPage(int[] pages, boolean smoothScroll) {
        if (this.pageList == null) return false;
        if (pages.length == 1) {
            int position;
            PageInfo info;
            for (position = 0; position < this.pageList.size(); ++position) {
                info = this.pageList.get(position);
                if (!info.isOverlay()) {
                    int[] raw = info.getRawPages();
                    if (raw.length == 1 && raw[0] == pages[0]) {
                        this.rawPageIdx = info.getRawPages();
                        this.logicalPageIdx = info.getLogicalPages();
                        this.pageRanges = info.getPageOffsets();
                        this.pager.setCurrentItem(position, smoothScroll);
                        return true;
                    }

                    if (raw.length == 2 && (raw[0] == pages[0] || raw[1] == pages[0])) {
                        this.rawPageIdx = info.getRawPages();
                        this.logicalPageIdx = info.getLogicalPages();
                        this.pageRanges = info.getPageOffsets();
                        this.pager.setCurrentItem(position, smoothScroll);
                        return true;
                    }
                }
            }
            return false;
        } else if (pages.length == 2) {
            for (int position = 0; position < this.pageList.size(); ++position) {
                PageInfo info = this.pageList.get(position);
                if (!info.isOverlay()) {
                    int[] raw = info.getRawPages();
                    if (raw.length == 1 && raw[0] == pages[1]) {
                        this.rawPageIdx = info.getRawPages();
                        this.logicalPageIdx = info.getLogicalPages();
                        this.pageRanges = info.getPageOffsets();
                        this.pager.setCurrentItem(position, smoothScroll);
                        return true;
                    }

                    if (raw.length == 2 && (raw[0] == pages[1] || raw[1] == pages[1])) {
                        this.rawPageIdx = info.getRawPages();
                        this.logicalPageIdx = info.getLogicalPages();
                        this.pageRanges = info.getPageOffsets();
                        this.pager.setCurrentItem(position, smoothScroll);
                        return true;
                    }
                }
            }
            return false;
        } else if (pages[0] == -1000) {
            for (int position = 0; position < this.pageList.size(); ++position) {
                PageInfo info = this.pageList.get(position);
                if (info.isOverlay() && Arrays.equals(pages, info.getRawPages())) {
                    this.rawPageIdx = info.getRawPages();
                    this.logicalPageIdx = info.getLogicalPages();
                    this.pageRanges = info.getPageOffsets();
                    this.pager.setCurrentItem(position, smoothScroll);
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Shows the overlay for the current raw pages. It does nothing without an overlay adapter,
     * before any page is current, or when the overlay is turned off in resources.
     */
    public void showOverlay() {
        ThumbnailOverlayBase adapter = this.bookmarkAdapter;
        if (adapter != null && this.rawPageIdx != null && this.overlayEnabled) {
            int[] pages = this.rawPageIdx;
            // Until the overlay views are ready, only the PPD bars below are updated.
            if (adapter.overlayReady) {
                adapter.currentPages = pages;
                adapter.overlayView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                HorizontalListView thumbnails = adapter.thumbnailList;
                if (thumbnails != null) {
                    // The thumbnail strip scrolls to the first raw page of the shown entry.
                    thumbnails.scrollToItem(adapter.currentPages[0]);
                }
                if (adapter.bookmarkButton != null) {
                    // The bookmark button shows whether the current raw pages are bookmarked.
                    if (adapter.isBookmarked(adapter.currentPages)) {
                        adapter.bookmarkButton.setImageResource(R.drawable.btn_pdf_bookmark_checked);
                    } else {
                        adapter.bookmarkButton.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
                    }
                }
            }
            // setBarsVisible(true) hides the top bar and shows the bottom bar, but only while the
            // download bars are enabled.
            if (this.ppdBars != null) {
                this.ppdBars.setBarsVisible(true);
            }

        }
    }

    public PdfPage[] getPageInfos() {
        return document.getPages();
    }

    /**
     * Returns null before the adapter exists and while currentPageIdx is still -1 or out of range.
     */
    public PageInfo getCurrentPage() {
        return this.pagerAdapter != null && this.pagerAdapter.currentPageIdx >= 0 && this.pagerAdapter.currentPageIdx < this.pageList.size() ? this.pageList.get(this.pagerAdapter.currentPageIdx) : null;
    }

    /**
     * Picks the page cache size in bytes as the largest of three values: 24000000, the screen area
     * times 32 bytes, and half of the heap limit. For example, a 256 MiB heap gives 134217728, and
     * a 1080x1920 screen gives 2073600 * 32 = 66355200, so the result is 134217728.
     */
    protected int computeCacheSize() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The heap limit is clamped to Integer.MAX_VALUE because it is cast to int below.
        if (maxMemory > 2147483647L) {
            maxMemory = 2147483647L;
        }

        maxMemory >>= 1;

        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = metrics.density;

        int densityClass = density > 1.6F ? 1 : density == 1.6F ? 0 : -1;

        int screenPixels = metrics.widthPixels * metrics.heightPixels;
        // 4 bytes per pixel times 8 screens' worth of pixels.
        int screenBytes = screenPixels * 4 * 8;
        int memoryLimit = (int) maxMemory;
        return Math.max(24000000, Math.max(screenBytes, memoryLimit));
    }

    public Bitmap getBookmarkIcon() {
        if (this.bookmarkIcon == null) {
            // The drawable named like the id resource pdf_bookmark_icon is the icon.
            int icon = this.getResources().getIdentifier(this.getResources().getResourceEntryName(R.id.pdf_bookmark_icon), "drawable", this.getPackageName());
            this.bookmarkIcon = BitmapFactory.decodeResource(this.getResources(), icon);
        }

        return this.bookmarkIcon;
    }

    protected boolean checkPortrait() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The same soft input mode (pan, keyboard always hidden) is also applied in onCreate. The keyboard is hidden unless keepKeyboard
     * is set, and errors while hiding are ignored.
     */
    public void updateKeyboard(boolean keepKeyboard) {
        if (this.getWindow() != null) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (!keepKeyboard) try {
                this.hideKeyboard(this.getWindow().getDecorView());
            } catch (Exception error) {
            }
        }
    }

    /**
     * Runs at the end of a successful onDocumentLoaded, when pages, adapters and the start page
     * are all set.
     */
    protected void onDocumentReady(boolean success) {
    }

    /**
     * Shared end of both open paths. A failed load finishes the activity. A successful one builds
     * the page list, adapters and render store, picks the start page, replays deferred state and
     * refreshes the overlay. savedState is null when called from OpenDocumentTask.
     */
    protected void onDocumentLoaded(boolean success, Bundle savedState) {
        if (!success) {
            this.finish();
        } else {
            // Only portrait single-page mode shows pages one by one; otherwise spreads are built.
            if (this.portrait && this.isSinglePageMode()) {
                this.pageList = this.buildPages(document);
            } else {
                this.pageList = this.buildPageFragments(document);
            }

            // The page store is static and is built once per open document. A recreated activity
            // reuses it together with the static document.
            if (renderer == null) {
                File documentFile = this.getDocumentFile();
                int cacheSize = this.computeCacheSize();
                int thirdOfCache = this.computeCacheSize() / 3;
                // The render cache gets a third of the computed cache size, at most 67108864
                // bytes.
                int renderCacheSize = Math.min(thirdOfCache, Math.min(67108864, 67108864));
                renderer = new PdfPageStore(documentFile, cacheSize, renderCacheSize);
            }

            PdfView.clearCache();
            // The adapter may restore its current position from the viewPageIdx key in savedState.
            this.pagerAdapter = new PageFragmentAdapter(savedState);
            this.pager.setAdapter(this.pagerAdapter);
            this.bookmarkAdapter = this.createPageAdapter();
            PdfPageStore store = renderer;

            // Holding the store's lock, every page is requested from the last index down to 0, so
            // page 0 is the last request queued.
            synchronized (store) {
                for (int i = getInstance().getPageInfos().length; --i >= 0; ) {
                    store.requestPage(i, null);
                }
            }

            // A logical start page from the intent wins over a raw one; with neither, raw page 0
            // is shown.
            if (this.getIntent() != null) {
                if (this.getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")) {
                    this.selectLogicalPage(new int[]{this.getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
                } else if (this.getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")) {
                    this.selectRawPage(new int[]{this.getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
                } else {
                    this.selectRawPage(new int[]{0}, false);
                }

                if (!this.openLogged) {
                    try {
                        // The statistic reports a 1-based page number taken from the page selected
                        // just above.
                        int pageNumber = this.rawPageIdx[0] + 1;
                        App.get().getStatsTracker().trackIssueOpened(this.getIssueId(), this.getEditionId(), pageNumber, "pdf");
                        this.openLogged = true;
                    } catch (Throwable error) {
                    }
                }
            }

            // From here on, restored state is applied at once instead of being deferred.
            this.pagesReady = true;
            if (this.pendingState != null) {
                this.onRestoreInstanceState(this.pendingState);
                this.pendingState = null;
            }

            // Refreshed now and again after one second; errors in the delayed refresh are ignored.
            if (this.bookmarkAdapter != null) {
                this.bookmarkAdapter.refresh();
            }

            this.pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        PdfReaderActivity.this.bookmarkAdapter.refresh();
                    } catch (Throwable error) {
                    }

                }
            }, 1000L);
            this.onDocumentReady(success);
        }
    }

    /**
     * Called on every page change with the new position and the page arrays.
     */
    protected void onPageRendered(PdfViewPageFragment fragment, int pageIdx, int[] rawPageIdx, int[] logicalPageIdx, int[] pageRanges) {
    }

    /**
     * Runs the side effects of a page change in a fixed order: delayed render, subclass hook,
     * overlay pages, HTML5 article, cloud position, PPD preload and keyboard. Any exception is
     * swallowed, so a failing step skips all later steps.
     */
    static void notifyPageChanged(PdfReaderActivity readerActivity, PdfViewPageFragment pageFragment, int pageIdx, int[] rawPageIdx, int[] logicalPageIdx, int[] pageRanges) {
        try {
            pageFragment.onRenderDelayed(500);
            readerActivity.onPageRendered(pageFragment, pageIdx, rawPageIdx, logicalPageIdx, pageRanges);
            if (readerActivity.bookmarkAdapter != null) {
                readerActivity.bookmarkAdapter.updatePages(rawPageIdx);
            }

            readerActivity.startHtml5ForPage(pageFragment, rawPageIdx);

            // The cloud position is saved only for issues with an id of zero or more, and it uses
            // the first raw page.
            if (readerActivity.getIssueId() >= 0) {
                if (AppConfig.cloudEnabled) {
                    CloudManager.getInstance().savePage(readerActivity.getIssueId(), rawPageIdx[0]);
                }
            }

            // For archive documents, the shown pages and an equal number of following pages are
            // sent to the PPD service. Pages that are hidden become -1.
            if (document != null && document instanceof ArchiveDocument && readerActivity.rawPageIdx != null) {
                ArchiveDocument doc = (ArchiveDocument) document;
                // current pages plus the same number of following pages for preloading
                int[] ppdPages = new int[readerActivity.rawPageIdx.length * 2];
                boolean hasPages = false;
                int lastPage = -1;

                int i;
                // The first half holds the current pages, mapped with toPageIndex, while the
                // highest raw index is tracked.
                for (i = 0; i < readerActivity.rawPageIdx.length; ++i) {
                    ppdPages[i] = doc.toPageIndex(readerActivity.rawPageIdx[i]);
                    if (doc.isHidden(ppdPages[i])) {
                        ppdPages[i] = -1;
                    }

                    if (ppdPages[i] > -1) {
                        hasPages = true;
                    }

                    if (readerActivity.rawPageIdx[i] > lastPage) {
                        lastPage = readerActivity.rawPageIdx[i];
                    }
                }

                if (lastPage > -1) {
                    // The second half continues after the highest current page. For example, raw
                    // {3,4} requests the pages mapped from 3, 4, 5 and 6.
                    for (i = readerActivity.rawPageIdx.length; i < readerActivity.rawPageIdx.length * 2; ++i) {
                        ++lastPage;
                        ppdPages[i] = doc.toPageIndex(lastPage);
                        if (doc.isHidden(ppdPages[i])) {
                            ppdPages[i] = -1;
                        }

                        if (ppdPages[i] > -1) {
                            hasPages = true;
                        }
                    }
                }

                // Nothing is sent when every entry is -1.
                if (hasPages) {
                    PdfPPDService.sendPages(readerActivity, readerActivity.getPpdServerUrl(), readerActivity.getPpdUserId(), readerActivity.getPpdToken(), readerActivity.getPpdFlags(), ppdPages);
                }
            }

            // A crossword page keeps the keyboard open; any other page hides it.
            if (readerActivity.hasCrossword(pageFragment.getPage())) {
                readerActivity.updateKeyboard(true);
            } else {
                readerActivity.updateKeyboard(false);
            }
        } catch (Exception error) {
        }
    }

    /**
     * Runs in onCreate before resources are read and the layout is set.
     */
    protected void onBeforeCreate(Bundle savedState) {
    }

    /**
     * Final, so the order below is fixed for subclasses: static cleanup, the onBeforeCreate hook,
     * sizes, layout, the PPD bars, the feedback and extras hooks, and then opening or reusing the
     * document.
     */
    @Override
    protected final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        instance = this;
        // The static document outlives the activity. It is reused only when it belongs to the same
        // file path; any other open document is closed first, and this reader stays open.
        if (document != null && (document.getPath() == null || !document.getPath().equals(this.getFilePath()))) {
            document.close(true);
            document = null;
            mediaManager = null;
            bookmarkStore = null;
            renderer = null;
        }

        // A reused activity object must not replay old deferred state.
        this.pagesReady = false;
        this.pendingState = null;
        this.onBeforeCreate(savedState);
        this.doubleThumbWidth = this.getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
        this.thumbWidth = this.getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
        this.thumbHeight = this.getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
        this.bookmarkPageWidth = this.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
        this.bookmarkPageDoubleWidth = this.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
        this.bookmarkPageHeight = this.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
        this.minPageWidth = this.getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
        // Example: width 100, height 140 and a minimum of 120 give height 168, width 120 and
        // double width 240.
        if (this.minPageWidth > this.thumbWidth) {
            this.thumbHeight = this.thumbHeight * this.minPageWidth / this.thumbWidth;
            this.thumbWidth = this.minPageWidth;
            this.doubleThumbWidth = this.minPageWidth << 1;
        }

        // Bookmark sizes get the same widening to minPageWidth as the thumbnails.
        if (this.minPageWidth > this.bookmarkPageWidth) {
            this.bookmarkPageHeight = this.bookmarkPageHeight * this.minPageWidth / this.bookmarkPageWidth;
            this.bookmarkPageWidth = this.minPageWidth;
            this.bookmarkPageDoubleWidth = this.minPageWidth << 1;
        }

        this.overlayEnabled = this.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
        this.setContentView(R.layout.pdf_reader_activity);
        this.pager = (ViewPager) this.findViewById(R.id.pdfViewPager);
        this.pager.setSaveEnabled(false);
        // Without the pager view there is nothing to show, so the reader finishes.
        if (this.pager == null) {
            this.finish();
        } else {
            // Orientation is read once per creation and decides the page layout in
            // onDocumentLoaded.
            this.portrait = this.checkPortrait();
            this.ppdBars = new PdfReaderActivity.PpdBarHolder(R.id.pdfReaderInclPPDBar, R.id.pdfReaderOverlayInclPPDBar);
            // Without PPD the bars stay hidden for good, because setBarsVisible hides both while
            // overlayVisible is false.
            if (!this.isPpdEnabled()) {
                this.ppdBars.overlayVisible = false;
                if (this.ppdBars.topBar != null) {
                    this.ppdBars.topBar.setVisibility(View.GONE);
                }

                if (this.ppdBars.bottomBar != null) {
                    this.ppdBars.bottomBar.setVisibility(View.GONE);
                }
            }

            if (this.getWindow() != null) {
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            // Both hooks run before the document is opened, so their results are in place when
            // pages are built.
            this.onInitFeedback();
            this.onInitExtras(savedState);
            // A missing file or an error while starting the task finishes the activity at once.
            if (document == null) {
                boolean opening = false;
                try {
                    File file = new File(this.getFilePath());
                    if (file.exists()) {
                        this.openTask = new PdfReaderActivity.OpenDocumentTask();
                        this.openTask.execute(new File[]{file});
                        opening = true;
                    }
                } catch (Throwable error) {
                }

                if (!opening) {
                    this.finish();
                    return;
                }
            }

            // A reused static document is shown at once with the saved state; a started task calls
            // onDocumentLoaded later.
            if (document != null) {
                this.onDocumentLoaded(true, savedState);
            }
        }

    }

    /**
     * Global cleanup is skipped while an open task is still running, because the task will still
     * publish its result.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.openTask == null) {
            instance = null;

            try {
                if (document == null) {
                    // With no document and no loaded interactive data, the process is ended;
                    // otherwise the interactive store is reset.
                    if (!InteractiveStore.getInstance().isLoaded()) System.exit(0);
                } else {
                    InteractiveStore.getInstance().reset(null, 0);
                }
            } catch (Throwable error) {
            }
        }

        try {
            // Gallery bitmaps are recycled on every destroy; errors are ignored.
            GalleryRect galleryRect = GalleryRect.getInstance();
            if (galleryRect != null) {
                galleryRect.recycleBitmaps();
            }
        } catch (Throwable error) {
        }

    }

    /**
     * Before the pages exist the bundle is kept for onDocumentLoaded. Afterwards the saved logical
     * pages are selected, and the overlay is shown again if it was open.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        if (!this.pagesReady) {
            this.pendingState = savedState;
        } else {
            int[] logicalPages = savedState.getIntArray("logicalPageIdx");
            if (logicalPages != null) {
                this.selectLogicalPage(logicalPages, false);
            }

            if (savedState.getBoolean("isOverlayShown", false)) {
                this.showOverlay();
            }

        }
    }

    /**
     * While subscribed, bookmark changes reach onEvent and refresh the overlay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.subscribe("evBookmarksUpdated", this);
    }

    /**
     * Returns false once the reader is no longer alive, and true for any event otherwise, handled
     * or not.
     */
    @Override
    public boolean onEvent(String event, Object data) {
        if (!this.isReaderAlive()) return false;
        if (event.equals("evBookmarksUpdated") && this.bookmarkAdapter != null) {
            this.bookmarkAdapter.refresh();
        }

        return true;
    }

    /**
     * The keys match those read in onRestoreInstanceState and in the PageFragmentAdapter
     * constructor.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("logicalPageIdx", this.logicalPageIdx);
        outState.putBoolean("isOverlayShown", this.isOverlayShown());
        if (this.pagerAdapter != null) {
            outState.putInt("viewPageIdx", this.pagerAdapter.currentPageIdx);
        }

    }

    /**
     * The PPD receiver is registered here and unregistered in onStop, so progress arrives only
     * while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.isPpdEnabled()) {
            this.ppdReceiver = PdfPPDService.register(this, this.getDocumentFile(), this);
            PdfPPDService.startService(this, this.getPpdServerUrl(), this.getPpdUserId(), this.getPpdToken(), this.getPpdFlags(), true);
        }

        if (this.ppdBars != null) {
            this.ppdBars.setBarsVisible(this.isOverlayShown());
        }

    }

    /**
     * Errors from super.onStop or from unregistering are ignored.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
            if (this.ppdReceiver != null) {
                this.unregisterReceiver(this.ppdReceiver);
                this.ppdReceiver = null;
            }

        } catch (Throwable error) {
        }
    }

    /**
     * Does nothing while the overlay is turned off in resources or has not been created.
     */
    public void hideOverlay() {
        if (this.bookmarkAdapter != null && this.overlayEnabled) {
            this.bookmarkAdapter.hide();
            if (this.ppdBars != null) {
                this.ppdBars.setBarsVisible(false);
            }

        }
    }

    /**
     * Chooses the search layer in order: a ready layer file when layers are enabled, then the
     * document's own text when search is enabled, otherwise none. The result is also stored in the
     * static field.
     */
    protected TextLayer createTextLayer(PdfDocument doc) {
        if (this.isLayerEnabled()) {
            TextLayerFile layerFile = new TextLayerFile(this.getDocumentFile(), doc);
            if (layerFile.isReady()) textLayer = new TextLayer(layerFile);
            else if (this.isTextSearchEnabled() && doc.hasTextLayer())
                textLayer = new TextLayer(doc);
            else textLayer = null;
        } else if (this.isTextSearchEnabled() && doc.hasTextLayer()) {
            textLayer = new TextLayer(doc);
        } else {
            textLayer = null;
        }

        return textLayer;
    }

    /**
     * Subclasses can return their own overlay adapter; it is created after the pager adapter in
     * onDocumentLoaded.
     */
    protected ThumbnailOverlayBase createPageAdapter() {
        return new ThumbnailOverlayBase();
    }

    public boolean isOverlayShown() {
        return this.bookmarkAdapter == null ? false : this.bookmarkAdapter.isShown();
    }

    public boolean isPortrait() {
        return this.portrait;
    }

    /**
     * Builds the fragment for overlay entries. Returning null, as here, leaves getItem with no
     * fragment for those positions.
     */
    protected PageFragment createCustomFragment(int position, PageInfo page) {
        return null;
    }

    protected void onBookmarkRendered() {
    }

    /**
     * Redraws the pager after pageList changed. getItemPosition lets each fragment find its new
     * position, and the pages kept by removePage are selected again.
     */
    public void refreshPager() {
        if (this.pagerAdapter != null) {
            this.pagerAdapter.startUpdate(this.pager);
            this.pagerAdapter.notifyDataSetChanged();
            if (this.pendingPageIdx != null) {
                this.selectLogicalPage(this.pendingPageIdx, false);
            }

        }
    }

    protected void onPageChanged() {
    }

    protected void onCustomPageSelected(PageFragment fragment, int position) {
    }

    protected void onInitExtras(Bundle savedState) {
    }

    /** Reads the app's own extras (feedback data, options) before the pages are built. */
    protected void onInitFeedback() {
    }

    /** False when the app shows spreads also in portrait. */
    protected boolean isSinglePageMode() {
        return true;
    }

    /**
     * Built once on first use and reused afterwards.
     */
    public ViewBuilder getPhotoDescription() {
        if (this.photoDescription == null) {
            this.photoDescription = ViewBuilder.from(R.layout.pdf_photo_description).build();
        }

        return this.photoDescription;
    }

    public TextLayer getTextLayer() {
        return textLayer;
    }

    /**
     * Closes the static document and publishes the last page to the cloud before clearing all
     * shared state and finishing. Errors while closing or saving are printed, and the statics are
     * cleared anyway.
     */
    @Override
    public void closeReader() {
        try {
            if (document != null) document.close(true);
            bookmarkStore = null;
            if (AppConfig.cloudEnabled) {
                CloudManager.getInstance().savePage(this.getIssueId(), this.rawPageIdx[0]);
                CloudManager.getInstance().flush();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }

        document = null;
        mediaManager = null;
        renderer = null;
        this.finish();
    }

    /**
     * These capability checks return false here.
     */
    public boolean supportsBookmarks() {
        return false;
    }

    public boolean supportsSharing() {
        return false;
    }

    public boolean supportsMedia() {
        return false;
    }

    public void onPrepare() {
    }

    /**
     * Loaded once: index 0 from pdf_media_dot_e and index 1 from pdf_media_dot_p.
     */
    public Bitmap[] getDotIcons() {
        if (this.dotIcons == null) {
            this.dotIcons = new Bitmap[2];
            this.dotIcons[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.pdf_media_dot_e);
            this.dotIcons[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.pdf_media_dot_p);
        }

        return this.dotIcons;
    }

    public PdfPageStore getRenderer() {
        return renderer;
    }

    /**
     * These handlers take a View so they fit the signature of layout click handlers.
     */
    public void layoutOverlayBack(View view) {
        if (this.bookmarkAdapter != null) {
            this.bookmarkAdapter.close();
        }
    }

    public void layoutShowOverlay(View view) {
        this.showOverlay();
    }

    public void layoutHideOverlay(View view) {
        this.hideOverlay();
    }

    public void layoutCloseReader(View view) {
        this.closeReader();
    }

    /**
     * Returns null before pages are built and for positions at or past the end.
     */
    public PageInfo getPageAt(int position) {
        return this.pageList != null && position < this.pageList.size() ? this.pageList.get(position) : null;
    }

    public ThumbnailOverlayBase getPageAdapter() {
        return this.bookmarkAdapter;
    }

    /**
     * PPD progress callback. The archive learns which pages are ready, and the bars are updated on
     * the UI thread.
     */
    @Override
    public void onProgress(int loadedCount, int totalCount, boolean[] loaded) {
        if (document != null && document instanceof ArchiveDocument) {
            ((ArchiveDocument) document).setPagesReady(loaded);
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // progress is the highest loaded index plus one, at least 1. For example, loaded
                // {T,T,F,T,F} gives 4, shown as "4 / 5".
                int progress = 1;

                for (int i = 0; i < loaded.length; ++i) {
                    if (loaded[i]) {
                        progress = i + 1;
                    }
                }

                if (PdfReaderActivity.this.ppdBars != null) {
                    // The bars stay enabled only while the last page is missing; once it loads
                    // they are hidden.
                    PdfReaderActivity.this.ppdBars.overlayVisible = progress < loaded.length;
                    if (PdfReaderActivity.this.ppdBars.topProgress != null) {
                        PdfReaderActivity.this.ppdBars.topProgress.setMax(loaded.length);
                        PdfReaderActivity.this.ppdBars.topProgress.setProgress(progress);
                    }

                    if (PdfReaderActivity.this.ppdBars.bottomProgress != null) {
                        PdfReaderActivity.this.ppdBars.bottomProgress.setMax(loaded.length);
                        PdfReaderActivity.this.ppdBars.bottomProgress.setProgress(progress);
                    }

                    String progressText = progress + " / " + loaded.length;
                    if (PdfReaderActivity.this.ppdBars.topText != null) {
                        PdfReaderActivity.this.ppdBars.topText.setText(progressText);
                    }

                    if (PdfReaderActivity.this.ppdBars.bottomText != null) {
                        PdfReaderActivity.this.ppdBars.bottomText.setText(progressText);
                    }

                    PdfReaderActivity.this.ppdBars.setBarsVisible(PdfReaderActivity.this.isOverlayShown());
                }

                // The open overlay is redrawn so it shows the newly loaded pages.
                if (PdfReaderActivity.this.isOverlayShown() && PdfReaderActivity.this.bookmarkAdapter != null) {
                    PdfReaderActivity.this.bookmarkAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    public int getDoubleThumbWidth() {
        return this.doubleThumbWidth;
    }

    public PdfDocument getOpenDocument() {
        return document;
    }

    public ArticleRepository getMediaManager() {
        return mediaManager;
    }

    /**
     * Returns null when media is disabled or not yet loaded.
     */
    public List<ArticleRepository.MediaEntry> getMediaItems(int page) {
        return mediaManager == null ? null : mediaManager.getItemsForPage(page);
    }

    public int getThumbHeight() {
        return this.thumbHeight;
    }

    public int getThumbWidth() {
        return this.thumbWidth;
    }

    /**
     * Cloud mode asks CloudManager by page id. Local mode checks the store by the page's first
     * index and treats a missing store as not bookmarked.
     */
    protected boolean isPageBookmarked(PdfPage page) {
        if (AppConfig.cloudEnabled) {
            return CloudManager.getInstance().isBookmarked(this.getIssueId(), page.getId());
        } else {
            return bookmarkStore == null ? false : bookmarkStore.contains(page.getIndices()[0]);
        }
    }

    /**
     * A non-zero result for REQUEST_INDEX selects an overlay item. Other results go to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ThumbnailOverlayBase adapter = this.bookmarkAdapter;
        if (adapter != null) {
            boolean handled = false;
            // a result code above zero carries the index of the item picked in the overlay
            if (requestCode == ThumbnailOverlayBase.REQUEST_INDEX && resultCode != 0) {
                // For example, resultCode 3 selects item 2. RESULT_OK (-1) gives a negative index
                // and is passed on unhandled.
                int itemIdx = resultCode - 1;
                if (itemIdx >= 0) {
                    adapter.selectItem(itemIdx, false);
                    handled = true;
                }
            }
            if (handled) {
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first closes an open overlay. Otherwise it is ignored while the current page is zoomed,
     * and it closes the reader when the page is not zoomed.
     */
    @Override
    public void onBackPressed() {
        if (this.overlayEnabled && this.isOverlayShown() && this.bookmarkAdapter != null) {
            if (this.bookmarkAdapter != null) {
                this.bookmarkAdapter.close();
            }

        } else {
            if (this.pagerAdapter != null && this.pagerAdapter.currentFragment != null && this.pagerAdapter.currentFragment.isZoomed()) {
                return;
            }

            this.closeReader();
        }
    }

    /**
     * Serves one fragment per pageList entry and reports page changes to the activity. ViewPager
     * calls setPrimaryItem often, so it acts only when the position differs from the last one
     * seen.
     */
    public class PageFragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * -1 until the first page is shown, unless restored from the viewPageIdx key.
         */
        int currentPageIdx = -1;
        PageFragment currentFragment;

        public PageFragmentAdapter(Bundle savedState) {
            super(PdfReaderActivity.this.getSupportFragmentManager());
            if (savedState != null && savedState.containsKey("viewPageIdx")) {
                this.currentPageIdx = savedState.getInt("viewPageIdx");
            }

        }

        @Override
        public int getCount() {
            return PdfReaderActivity.this.pageList.size();
        }

        @Override
        public int getItemPosition(Object item) {
            // A page fragment reports its own position within the current pageList; anything else
            // yields POSITION_NONE.
            return item instanceof PageFragment ? ((PageFragment) item).findPageIndex(PdfReaderActivity.this.pageList) : PagerAdapter.POSITION_NONE;
        }

        /**
         * Copies the shown entry's page arrays into the activity every time. Change handling runs
         * only on a new position: notifyPageChanged for PDF pages or onCustomPageSelected for
         * others, then the two fragment callbacks and the end-page check. A restored index equal
         * to the first shown position triggers no change.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object item) {
            super.setPrimaryItem(container, position, item);
            boolean changed = false;
            if (this.currentPageIdx != position) {
                changed = true;
            }

            this.currentPageIdx = position;
            PageFragment previousFragment = this.currentFragment;
            this.currentFragment = (PageFragment) item;
            PdfViewPageFragment pdfFragment;
            if (item instanceof PdfViewPageFragment) {
                pdfFragment = (PdfViewPageFragment) item;
                if (pdfFragment.getPage() != null) {
                    rawPageIdx = pdfFragment.getPage().getRawPages();
                    logicalPageIdx = pdfFragment.getPage().getLogicalPages();
                    pageRanges = pdfFragment.getPage().getPageOffsets();
                }

                if (changed) {
                    int[] raw = PdfReaderActivity.this.rawPageIdx;
                    int[] logical = PdfReaderActivity.this.logicalPageIdx;
                    int[] ranges = PdfReaderActivity.this.pageRanges;

                    notifyPageChanged(PdfReaderActivity.this, pdfFragment, position, raw, logical, ranges);
                }
            } else {
                if (this.currentFragment.getPage() != null) {
                    rawPageIdx = this.currentFragment.getPage().getRawPages();
                    logicalPageIdx = this.currentFragment.getPage().getLogicalPages();
                    pageRanges = this.currentFragment.getPage().getPageOffsets();
                }

                if (changed) {
                    PdfReaderActivity.this.onCustomPageSelected(this.currentFragment, position);
                }
            }

            if (changed) {
                if (previousFragment != null) {
                    previousFragment.onPageSwitched(this.currentFragment);
                }

                if (this.currentFragment != null) {
                    this.currentFragment.onPageLeft(previousFragment);
                }

                // Reaching the last position shows the end page when none exists yet and the base
                // class allows it.
                if (position >= this.getCount() - 1 && !PdfReaderActivity.this.hasEndPage() && PdfReaderActivity.this.isEndPageAllowed()) {
                    PdfReaderActivity.this.runOnUiThread(new ShowEndPageRunnable(PdfReaderActivity.this));
                }
            }

        }

        /**
         * Overlay entries come from createCustomFragment. PDF pages get a PdfViewPageFragment that
         * holds only its position in the pageFragmentIdx argument.
         */
        @Override
        public Fragment getItem(int position) {
            PageInfo page = PdfReaderActivity.this.pageList.get(position);
            if (page.isOverlay()) {
                return PdfReaderActivity.this.createCustomFragment(position, page);
            }

            Fragment fragment;
            try {
                fragment = new PdfViewPageFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("pageFragmentIdx", position);
                fragment.setArguments(arguments);
            } catch (Exception error) {
                fragment = null;
            }

            return fragment;
        }
    }

    /**
     * Opens the document and its side data off the UI thread, then publishes the result to the
     * static fields on the UI thread. The result is a Boolean, which onPostExecute unboxes.
     */
    public class OpenDocumentTask extends AsyncTask {
        /**
         * Holds the opened document until onPostExecute; it has the same name as the static field.
         */
        PdfDocument document = null;

        @Override
        protected Object doInBackground(Object[] params) {
            File[] files = (File[]) params;
            try {
                File file = files[0];
                this.document = PdfReaderActivity.this.openCore(file);
                if (this.document == null) return false;
                // Media data is read from the document's folder after preparing its parent folder.
                if (PdfReaderActivity.this.isMediaEnabled()) {
                    MediaLoader.prepare(this.document.getDirectory().getParentFile());
                    PdfReaderActivity.mediaManager = MediaLoader.load(this.document.getDirectory());
                }

                // Only local mode gets a store. An existing store or a missing cache key gives an
                // EmptyBookmarkStore; otherwise the factory creates one for the cache key.
                if (!AppConfig.cloudEnabled) {
                    if (PdfReaderActivity.bookmarkStore != null || PdfReaderActivity.this.getDocumentCacheKey() == null) {
                        PdfReaderActivity.bookmarkStore = new EmptyBookmarkStore();
                    } else {
                        BookmarkStoreFactory.init(PdfReaderActivity.this.getBaseContext());
                        PdfReaderActivity.bookmarkStore = BookmarkStoreFactory.getInstance().create(PdfReaderActivity.this.getDocumentCacheKey());
                    }
                }

                PdfReaderActivity.textLayer = PdfReaderActivity.this.createTextLayer(this.document);
                return Boolean.TRUE;
            } catch (Throwable error) {
                // The document opened before the failure is not kept, so it is closed here.
                if (this.document != null) this.document.close(true);
            }

            return false;
        }

        /**
         * Success publishes the document to the static field, and failure clears the shared
         * fields. onDocumentLoaded then finishes the activity on failure.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean success = (Boolean) result;
            if (success) {
                PdfReaderActivity.document = this.document;
            } else {
                PdfReaderActivity.bookmarkStore = null;
                PdfReaderActivity.document = null;
                PdfReaderActivity.mediaManager = null;
            }

            PdfReaderActivity.this.onDocumentLoaded(success, null);
            // Cleared last, after onDocumentLoaded, so onDestroy knows the open has ended.
            PdfReaderActivity.this.openTask = null;
        }
    }

    /**
     * Starts one render per bookmarked page that has a file, and keeps the pending files in a
     * list. Each export callback removes its file, and the empty list signals completion. A null
     * file means failure: both lists are dropped, and later callbacks are ignored.
     */
    public class PageExportTask implements PdfExportCallback {
        int[] pageIndices;
        List<File> exportedFiles = new ArrayList<>();

        public PageExportTask(int[] pages) {
            this.pageIndices = pages;

            for (int i = 0; i < pages.length; ++i) {
                PdfPage page = PdfReaderActivity.this.getPageInfos()[pages[i]];
                int pageIdx = page.getIndices()[0];
                // Bookmarks are looked up by the page's first index, the same key used by
                // isPageBookmarked and AddBookmarkTask. In cloud mode there is no local store and
                // so no file to export.
                BookmarkEntry entry = PdfReaderActivity.bookmarkStore == null ? null : PdfReaderActivity.bookmarkStore.find(null, pageIdx);
                if (entry != null && entry.getFile() != null) {
                    File file = entry.getFile();
                    this.exportedFiles.add(file);
                    // Each page is rendered as a full-quality PNG into its bookmark file, using
                    // the double width for double-width pages.
                    PdfReaderActivity.renderer.renderToFile(this.pageIndices[i], page.isDoubleWidth() ? PdfReaderActivity.this.bookmarkPageDoubleWidth : PdfReaderActivity.this.bookmarkPageWidth, PdfReaderActivity.this.bookmarkPageHeight, file, Bitmap.CompressFormat.PNG, 100, this);
                    PdfReaderActivity.this.onBookmarkRendered();
                }
            }

        }

        @Override
        public synchronized void onPageExported(File file, int width, int height) {
            if (file == null) {
                PdfReaderActivity.this.hideProgress();
                PdfReaderActivity.this.runOnUiThread(new ExportFailedRunnable(this));
                this.exportedFiles = null;
                this.pageIndices = null;
            } else if (this.exportedFiles != null) {
                Iterator<File> iterator = this.exportedFiles.iterator();

                while (iterator.hasNext()) {
                    File exported = iterator.next();
                    // Every list entry equal to the reported file is removed, so duplicate files
                    // are cleared by one callback.
                    if (file.equals(exported)) {
                        iterator.remove();
                    }
                }

                if (this.exportedFiles.isEmpty()) {
                    PdfReaderActivity.this.hideProgress();
                    PdfReaderActivity.this.runOnUiThread(new ExportDoneRunnable(this));
                }

            }
        }
    }

    /**
     * Saves a bookmark for one page, showing progress while it runs and a result dialog
     * afterwards. Cloud mode uploads the full bitmap; local mode scales it down and saves it under
     * the page's first index.
     */
    public class AddBookmarkTask extends AsyncTask {
        Bitmap pageBitmap;
        int pageIdx;
        PdfPage page;

        public AddBookmarkTask(Bitmap bitmap, PdfPage page) {
            this.pageBitmap = bitmap;
            this.pageIdx = page.getIndices()[0];
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            if (AppConfig.cloudEnabled) {
                CloudRequest request = CloudManager.getRequestBuilder().createUpload(this.pageBitmap, PdfReaderActivity.this.getIssueId(), PdfReaderActivity.this.getEditionId(), PdfReaderActivity.this.getAuthToken(), this.page.getId());
                return CloudManager.getInstance().upload(request);
            } else if (PdfReaderActivity.bookmarkStore == null) {
                return false;
            } else {
                try {
                    int maxWidth = PdfReaderActivity.this.bookmarkPageWidth;
                    int maxHeight = PdfReaderActivity.this.bookmarkPageHeight;
                    int width = this.pageBitmap.getWidth();
                    int height = this.pageBitmap.getHeight();
                    // A landscape bitmap may use the double bookmark width.
                    if (width > height) {
                        maxWidth = PdfReaderActivity.this.bookmarkPageDoubleWidth;
                    }

                    // scale down to fit the bookmark size, keeping the aspect ratio
                    Bitmap scaled;
                    if (width > maxWidth || height > maxHeight) {
                        // The side that overflows most is fitted. For example, 1000x1500 into
                        // 200x280 gives a ratio of 0.667, below 0.714, so the result is 186x280.
                        if ((float) width / (float) height >= (float) maxWidth / (float) maxHeight) {
                            int scaledHeight = height * maxWidth / width;
                            scaled = Bitmap.createScaledBitmap(this.pageBitmap, maxWidth, scaledHeight, true);
                        } else {
                            int scaledWidth = width * maxHeight / height;
                            scaled = Bitmap.createScaledBitmap(this.pageBitmap, scaledWidth, maxHeight, true);
                        }
                    } else {
                        scaled = this.pageBitmap;
                    }

                    // A null entry from the store counts as failure; onBookmarkRendered runs only
                    // on success.
                    BookmarkEntry entry = PdfReaderActivity.bookmarkStore.save(scaled, this.pageIdx);
                    if (entry != null) {
                        PdfReaderActivity.this.onBookmarkRendered();
                    }

                    return entry == null ? false : true;
                } catch (Throwable error) {
                }

                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            PdfReaderActivity.this.showProgress(R.string.pdf_bookmark_adding);
        }

        /**
         * Only Boolean.TRUE counts as success, so a failed upload or a null result shows the
         * failure message.
         */
        @Override
        protected void onPostExecute(Object result) {
            PdfReaderActivity.this.hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(PdfReaderActivity.this);
            builder.setMessage(Boolean.TRUE.equals(result) ? R.string.pdf_bookmark_added : R.string.pdf_bookmark_failed);
            builder.setPositiveButton(R.string.OK, null);
            builder.create().show();
        }
    }

    /**
     * Holds the two PPD progress bars, top and bottom, with their progress and text views.
     */
    public class PpdBarHolder {
        protected View topBar;
        protected View bottomBar;
        protected ProgressBar topProgress;
        protected ProgressBar bottomProgress;
        protected TextView topText;
        protected TextView bottomText;
        /**
         * Stays false when PPD is disabled and, in onProgress, becomes false once the last page
         * has loaded.
         */
        protected boolean overlayVisible = false;

        /**
         * Either bar may be missing from the layout. Each has a progress bar and text view under
         * the same shared ids.
         */
        public PpdBarHolder(int topBarId, int bottomBarId) {
            this.topBar = PdfReaderActivity.this.findViewById(topBarId);
            if (this.topBar != null) {
                this.topProgress = (ProgressBar) this.topBar.findViewById(R.id.ppdProgressBar);
                this.topText = (TextView) this.topBar.findViewById(R.id.ppdProgressTextView);
            }

            this.bottomBar = PdfReaderActivity.this.findViewById(bottomBarId);
            if (this.bottomBar != null) {
                this.bottomProgress = (ProgressBar) this.bottomBar.findViewById(R.id.ppdProgressBar);
                this.bottomText = (TextView) this.bottomBar.findViewById(R.id.ppdProgressTextView);
            }

        }

        /**
         * With overlayVisible off, both bars are hidden. Otherwise only the bottom bar shows while
         * the overlay is up, and only the top bar shows while it is down.
         */
        public void setBarsVisible(boolean overlayShown) {
            if (!this.overlayVisible) {
                if (this.topBar != null) {
                    this.topBar.setVisibility(View.GONE);
                }

                if (this.bottomBar != null) {
                    this.bottomBar.setVisibility(View.GONE);
                }

            } else if (overlayShown) {
                if (this.topBar != null) {
                    this.topBar.setVisibility(View.GONE);
                }

                if (this.bottomBar != null) {
                    this.bottomBar.setVisibility(View.VISIBLE);
                }

            } else {
                if (this.topBar != null) {
                    this.topBar.setVisibility(View.VISIBLE);
                }

                if (this.bottomBar != null) {
                    this.bottomBar.setVisibility(View.GONE);
                }

            }
        }
    }
}
