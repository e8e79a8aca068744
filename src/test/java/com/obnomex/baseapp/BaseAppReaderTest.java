/*
 * Drives the PDF reader under Robolectric against a local backend started once for the class.
 * open() copies a six-page issue into the app's storage, starts PdfActivity with the extras the
 * main screen adds, and waits until a page and the side menu exist. Each test then acts through
 * views such as buttons, the pager, the thumbnail strip, the drawer and search. It checks page
 * entries, started intents, bookmarks and the events the backend recorded. After each test
 * closeReader signs out and closes any open reader, so that state does not carry over.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.baseapp.ads.AdConfig;
import com.obnomex.baseapp.connector.AdViewCache;
import com.obnomex.baseapp.managers.PageSectionIndex;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.pdf.ActivityRouter;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.Readers;
import com.obnomex.pdf.engine.PageInfo;
import com.obnomex.uilib.HorizontalListView;

import de.tortano.epaper.android.uni.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's reader (issue 10) on issue 1004 of the backend data: six pages, sections News (0-2) and Sport (3-5). */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloneApp.class)
public class BaseAppReaderTest {
    /**
     * Kept so that tracked() can read the statistics the server has received.
     */
    private static p4pbackend.BackendServer backend;

    @BeforeClass
    public static void standIns() throws Exception {
        backend = BaseApps.standIns();
    }

    @After
    public void closeReader() {
        // Signing out keeps a signIn in one test from changing the bookmark checks of the next.
        AdViewCache.getInstance().getConnector().getModelContext().getUserModel().setSessionId(null);
        // The reader is closed only if a document is open; job7 never opens one.
        if (PdfReaderActivity.getDocument() != null) PdfReaderActivity.getInstance().closeReader();
    }

    /** Issue 1004 where the app keeps downloaded issues. */
    private static File issue() throws Exception {
        // The folder is rebuilt on each call, and REPLACE_EXISTING lets repeated calls overwrite
        // media.json.
        File dir = new File(App.get().getStorageDir(), ".zips/issue_1004");
        Readers.pdf(new File(dir, "1004.pdf"), 6);
        Files.copy(new File("stubs/p4pbackend/data/issues/1004/media.json").toPath(), new File(dir, "media.json").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return dir;
    }

    private ActivityController<PdfActivity> controller;

    /** The reader on the issue, with the extras MainActivity.buildPdfReader adds; its side menu built. */
    private PdfActivity open(boolean ads) throws Exception {
        File pdf = new File(issue(), "1004.pdf");
        // createReader supplies the base intent, and the extras go on top, with ads toggled per
        // test and the share URL built from the p4p.server property.
        Intent intent = ActivityRouter.createReader(RuntimeEnvironment.getApplication(), pdf).getIntent()
                .putExtra("PDF_ISSUE_ID", 1004).putExtra("PDF_RELEASE_DATE", new java.util.GregorianCalendar(2024, 5, 3).getTimeInMillis())
                .putExtra("PDF_BURGER_TITLE", "Tageblatt").putExtra("PDF_BURGER_DATE", "03.06.2024")
                .putExtra("extra_ads_enabled", ads).putExtra("extra_article_share_url", System.getProperty("p4p.server") + "share");
        // setup() runs create, start and resume, so the reader is resumed before the wait.
        controller = Robolectric.buildActivity(PdfActivity.class, intent).setup();
        PdfActivity reader = controller.get();
        // The first page and the menu fragment's view appear asynchronously, so the wait covers
        // all three.
        Readers.await(() -> reader.getCurrentPage() != null && menu(reader) != null && menu(reader).getView() != null);
        return reader;
    }

    private static PdfActivity.SideMenuFragment menu(PdfActivity reader) {
        return (PdfActivity.SideMenuFragment) reader.getSupportFragmentManager().findFragmentById(R.id.pdfReaderMenuFragmentContainer);
    }

    private static List<String> entries(PdfActivity reader) {
        List<String> raw = new ArrayList<>();
        // Walks getPageAt from 0 until it returns null, so the list holds every pager entry in
        // order, each written as its raw pages, for example a spread as [1, 2].
        for (PageInfo page; (page = reader.getPageAt(raw.size())) != null; ) raw.add(java.util.Arrays.toString(page.getRawPages()));
        return raw;
    }

    /** A tap on the first page's hotspot given in PDF points. */
    private static void tap(PdfActivity reader, float x, float y, float width, float height) {
        View page = pager(reader).findViewById(R.id.pdfView);
        // Fits the page into the view while keeping its aspect by taking the smaller ratio.
        // Example: a 1000 x 2000 view and an 800 x 1000 point page give min(1.25, 2.0) = 1.25, so
        // the page is drawn 1000 x 1250 and centred 375 pixels down.
        float scale = Math.min(page.getWidth() / host.TestPdfs.PAGE[0], page.getHeight() / host.TestPdfs.PAGE[1]);
        float left = (page.getWidth() - host.TestPdfs.PAGE[0] * scale) / 2;
        float top = (page.getHeight() - host.TestPdfs.PAGE[1] * scale) / 2;
        // Taps the hotspot's centre in points, scaled and shifted by the centring offsets; y
        // counts from the page's top edge here, with no flip.
        Readers.tap(page, left + (x + width / 2) * scale, top + (y + height / 2) * scale);
    }

    private static boolean tracked(String event) {
        // Matches against the text of all statistics, so an event whose name is contained in
        // another's also counts.
        return backend.getStats().toString().contains(event);
    }

    /** The global layout listeners of the view's window. */
    private static int layoutListeners(View view) throws Exception {
        // Reads the private listener list by reflection because there is no public count; this
        // relies on the framework's field name.
        java.lang.reflect.Field field = android.view.ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(view.getViewTreeObserver());
        // size is looked up on the list's runtime class, since the field's declared type is not
        // named here.
        java.lang.reflect.Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    private static ViewPager pager(PdfActivity reader) {
        return reader.findViewById(R.id.pdfViewPager);
    }

    /** Runs the drawer's animation: frames of 16 ms, each drawn. */
    private static boolean frames(View view) {
        // The bitmap is at least 1 x 1 because createBitmap rejects a zero size before layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms advance the main looper by 640 ms in total. The method always returns
        // true, so a call can sit inside assertTrue beside the drawer check.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.draw(canvas);
        }
        return true;
    }

    private static void signIn() {
        // Any non-null session id lets the save buttons below store bookmarks, and closeReader
        // resets it to null.
        AdViewCache.getInstance().getConnector().getModelContext().getUserModel().setSessionId("session-1");
    }

    private static PdfArticleActivity articleView(Intent intent) {
        // Checks that the intent targets the article screen before building that activity from it.
        assertEquals(PdfArticleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PdfArticleActivity.class, intent).setup().get();
    }

    @Test
    public void job1_pagesWithAdPagesThenSpreads() throws Exception {
        // Ads before raw pages 2 and 4; the first has an ad unit and the second an empty one.
        AdConfig.apply("2,4", "2=/6499/example/epaper_page,4=");
        PdfActivity reader = open(true);
        // an ad page before page 2 and one before page 4 (its place counted with the first ad)
        assertEquals("[[0], [1], [-1000, 0], [2], [3], [-1000, 1], [4], [5]]", entries(reader).toString());
        // At item 1 the ad page at item 2 is a neighbour, so it loads before it is shown.
        pager(reader).setCurrentItem(1, false);
        // the ad page next to the shown one loads (and is kept by its unit)
        Readers.await(() -> com.obnomex.baseapp.ads.AdViewCache.INSTANCE.get("/6499/example/epaper_page") != null);
        com.google.android.gms.ads.admanager.AdManagerAdView ad = com.obnomex.baseapp.ads.AdViewCache.INSTANCE.get("/6499/example/epaper_page");
        // An impression is counted only once the ad page itself becomes the current item.
        assertEquals(0, ad.getImpressionCount());
        pager(reader).setCurrentItem(2, false);
        Readers.await(() -> ad.getImpressionCount() == 1);
        assertTrue(reader.getCurrentPage().isOverlay());
        // each resume refits the ad through the same layout listener, not one more
        int listeners = layoutListeners(ad);
        // Two pause-resume cycles, so a listener added on each resume would show up as a larger
        // count.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(listeners, layoutListeners(ad));
        // the second ad has no unit: it fails and its page goes
        pager(reader).setCurrentItem(4, false);
        // Item 4 neighbours the second ad at item 5, whose failure removes that entry and leaves
        // seven.
        Readers.await(() -> entries(reader).size() == 7);
        assertEquals("[[0], [1], [-1000, 0], [2], [3], [4], [5]]", entries(reader).toString());
        pager(reader).setCurrentItem(3, false);
        controller.pause().resume(); // back in the app: the same page, not the pager's item number
        // After the removal, item 3 is raw page 2, and the resume must keep it.
        assertArrayEquals(new int[]{2}, reader.getCurrentPage().getRawPages());

        // Switching to spreads rebuilds the entries without any ad pages.
        reader.findViewById(R.id.pdf_double_page_btn).performClick();
        // spreads inside a section; a section's first page stands alone; no ads
        assertEquals("[[0], [1, 2], [3], [4, 5]]", entries(reader).toString());
        reader.findViewById(R.id.pdf_single_page_btn).performClick();
    }

    @Test
    @Config(qualifiers = "land")
    public void spreadsInLandscapeKeepASectionsFirstPageAloneFromTheFirstOpen() throws Exception {
        // Clears the section index, so the spreads below must come from the issue this test opens.
        PageSectionIndex.build(null, 0); // a new process: no issue indexed yet
        // Landscape alone opens in spreads, with 0 and 3 standing alone as the first pages of News
        // and Sport.
        assertEquals("[[0], [1, 2], [3], [4, 5]]", entries(open(false)).toString());
    }

    @Test
    public void job2_pageModeKeepsThePageAndThumbnailsGoToTheirPage() throws Exception {
        PdfActivity reader = open(false);
        // Goes to raw page 4, Sport's second page, before bookmarking it.
        assertTrue(reader.selectRawPage(new int[]{4}, false));
        reader.layoutShowOverlay(null);
        reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        // The bookmark is stored for issue 1004, page 4, asynchronously, hence the wait.
        Readers.await(() -> CloudManager.getInstance().isBookmarked(1004, 4));
        // A tap on the bottom bar opens the thumbnail strip.
        reader.findViewById(R.id.pdfOverlayBottomBarLayout).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.pdfOverlayThumbLayout).getVisibility());
        // In spreads page 4 stays in view as part of [4, 5], and the double-page button is
        // disabled while spreads are shown.
        reader.findViewById(R.id.pdf_double_page_btn).performClick();
        Readers.await(() -> reader.getCurrentPage().getRawPages()[0] == 4);
        assertArrayEquals(new int[]{4, 5}, reader.getCurrentPage().getRawPages());
        assertFalse(reader.findViewById(R.id.pdf_double_page_btn).isEnabled());

        HorizontalListView strip = reader.findViewById(R.id.pdfOverlayThumbList);
        // The strip lists single raw pages by position even in spread mode, so positions 3 and 4
        // are pages 3 and 4.
        Readers.await(() -> strip.findViewHolderForAdapterPosition(3) != null && strip.findViewHolderForAdapterPosition(4) != null);
        View page3 = strip.findViewHolderForAdapterPosition(3).itemView;
        View page4 = strip.findViewHolderForAdapterPosition(4).itemView;
        // Page 3 starts Sport, so its section label shows; page 4 carries the bookmark made above.
        assertEquals("Sport", ((TextView) page3.findViewById(R.id.pdfOThumbPageRightSectionTextView)).getText().toString());
        assertEquals(View.VISIBLE, page3.findViewById(R.id.pdfOThumbPageRightSectionTextView).getVisibility());
        assertEquals(View.VISIBLE, page4.findViewById(R.id.pdfThumbBookmarkMark).getVisibility());
        assertEquals(View.INVISIBLE, page3.findViewById(R.id.pdfThumbBookmarkMark).getVisibility());
        // the shown pages' thumbnails have the selection background, the others none (a clear colour)
        assertFalse(page4.findViewById(R.id.pdfThumbSelection).getBackground() instanceof ColorDrawable);
        assertTrue(page3.findViewById(R.id.pdfThumbSelection).getBackground() instanceof ColorDrawable);

        // Position 1 is raw page 1, shown in spreads as [1, 2].
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertArrayEquals(new int[]{1, 2}, reader.getCurrentPage().getRawPages());
        // back to single pages: the spread's second page
        reader.findViewById(R.id.pdf_single_page_btn).performClick();
        Readers.await(() -> reader.getCurrentPage().getRawPages()[0] == 2);
    }

    @Test
    public void job3_tableOfContentsGoesToResortsAndArticles() throws Exception {
        PdfActivity reader = open(false);
        reader.layoutShowOverlay(null);
        // The table of contents opens the drawer at the end edge, and frames() runs its animation
        // before the check.
        reader.findViewById(R.id.pdfTableOfContentButton).performClick();
        androidx.drawerlayout.widget.DrawerLayout drawer = reader.findViewById(R.id.pdf_reader_drawer_layout);
        assertTrue(frames(reader.getWindow().getDecorView()) && drawer.isDrawerOpen(GravityCompat.END));
        ExpandableListView list = menu(reader).getView().findViewById(R.id.pdf_reader_side_menu_resort_expandable_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            names.add(((PdfActivity.Resort) list.getExpandableListAdapter().getGroup(i)).name);
        }
        // section headers, then the resorts of the section; "Local" of Sport is not the one of News
        assertEquals("[News, Local, Politics, Business, Sport, Football, Running, Local]", names.toString());

        // The chosen entry leads to raw page 3, Sport's first page, and the drawer closes.
        list.performItemClick(null, 5, 0);
        assertArrayEquals(new int[]{3}, reader.getCurrentPage().getRawPages());
        assertTrue(frames(reader.getWindow().getDecorView()) && !drawer.isDrawerOpen(GravityCompat.END));

        // Expanding a resort group lists its articles, and clicking one starts the article view at
        // media index 2 instead of changing the page.
        list.expandGroup(1);
        list.performItemClick(null, 3, 0);
        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(2, article.getIntExtra("pdfSelectedMediaIdx", -1));
    }

    @Test
    public void job4_searchInTheDrawerFindsOpensAndSavesArticles() throws Exception {
        PdfActivity reader = open(false);
        View menu = menu(reader).getView();
        EditText search = menu.findViewById(R.id.pdf_reader_side_menu_search_edit);
        RecyclerView results = menu.findViewById(R.id.pdf_reader_side_menu_search_recycler_view);
        // Two letters open the search panel but list nothing.
        search.setText("ha");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.pdf_reader_side_menu_search_layout_layout).getVisibility());
        assertEquals(0, results.getAdapter().getItemCount());
        // A full word finds one article, and results appear asynchronously.
        search.setText("harbour");
        Readers.await(() -> results.getChildCount() == 1);
        assertEquals("1 hits", ((TextView) menu.findViewById(R.id.pdf_reader_side_menu_search_result_label)).getText().toString());
        View hit = results.getChildAt(0);
        assertEquals("Harbour festival this weekend", ((TextView) hit.findViewById(R.id.pdf_search_item_title)).getText().toString());

        View save = hit.findViewById(R.id.pdf_search_item_bookmark_btn);
        // Without a session the save does nothing and the button stays inactive.
        save.performClick();
        Readers.await(() -> !save.isActivated());
        signIn();
        // Signed in, the save is stored as article a3 of issue 1004 and the button becomes active.
        save.performClick();
        Readers.await(() -> CloudManager.getInstance().isBookmarked(1004, null, "a3") && save.isActivated());

        // A tap on the hit opens the article view at media index 2.
        hit.performClick();
        assertEquals(2, shadowOf(reader).getNextStartedActivity().getIntExtra("pdfSelectedMediaIdx", -1));
    }

    @Test
    public void job5_tapsOnThePageOpenTheArticleOrTheTrackedLink() throws Exception {
        PdfActivity reader = open(false);
        // The lower hotspot is a link: it opens as a view intent, and a click event is sent to the
        // backend.
        tap(reader, 40, 900, 720, 180);
        assertEquals("https://example.org/offer", shadowOf(reader).getNextStartedActivity().getDataString());
        Readers.await(() -> tracked("epaper_click_ad_20240603_17"));
        // The upper hotspot is an article: it opens the article view at media index 0 and sends an
        // article view event.
        tap(reader, 40, 80, 720, 380);
        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(0, article.getIntExtra("pdfSelectedMediaIdx", -1));
        Readers.await(() -> tracked("epaper_view_article_town_hall_opens"));
    }

    @Test
    public void job6_articleViewPagesSavesSharesAndGoesBackToItsPage() throws Exception {
        PdfActivity reader = open(false);
        // Starts the article view at media index 0, and pause() puts the reader in the background
        // as starting another activity would.
        assertTrue(PdfArticleActivity.launchArticle(reader, 0, reader.getMediaManager()));
        controller.pause();
        PdfArticleActivity article = articleView(shadowOf(reader).getNextStartedActivity());
        ViewPager pages = article.findViewById(R.id.pdfArticleViewPager);
        // Seven pages, the same number of PdfArticle entries job7 collects from all six pages.
        assertEquals(7, pages.getAdapter().getCount());
        // Item 3 is article a4, the one saved and shared below.
        pages.setCurrentItem(3);
        // The largest font size and then one step smaller, each sent as an event.
        article.findViewById(R.id.pdfArticleFontMax).performClick();
        article.layoutOnDecFontSize(null);
        Readers.await(() -> tracked("larger") && tracked("smaller"));

        TextView save = article.findViewById(R.id.pdfArticleBookmark);
        save.performClick();
        // Without a session the bookmark button stays inactive.
        Readers.await(() -> !save.isActivated());
        signIn();
        save.performClick();
        Readers.await(() -> CloudManager.getInstance().isBookmarked(1004, null, "a4"));
        Readers.await(() -> "Saved".equals(save.getText().toString()) && save.isActivated());

        article.findViewById(R.id.pdfArticleShare).performClick();
        Readers.await(() -> shadowOf(article).peekNextStartedActivity() != null);
        // The share starts a chooser, and the send intent is carried as its EXTRA_INTENT.
        Intent send = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the article title, a newline and its share link.
        assertEquals("Markets rally\nhttps://epaper.example/a/1004/a4", send.getStringExtra(Intent.EXTRA_TEXT));

        article.findViewById(R.id.pdfArticleTableOfContentButton).performClick();
        androidx.drawerlayout.widget.DrawerLayout drawer = article.findViewById(R.id.pdf_reader_drawer_layout);
        assertTrue(frames(article.getWindow().getDecorView()) && drawer.isDrawerOpen(GravityCompat.END));
        // The first back press closes the drawer only, and the second finishes the article view.
        article.onBackPressed();
        assertTrue(frames(article.getWindow().getDecorView()) && !drawer.isDrawerOpen(GravityCompat.END) && !article.isFinishing());
        article.onBackPressed();
        assertTrue(article.isFinishing());
        controller.resume();
        // The reader returns to raw page 2, where article a4 lies, not to the page it left.
        Readers.await(() -> reader.getCurrentPage().getRawPages()[0] == 2);
    }

    @Test
    public void job7_savedArticlesOpenInBookmarkMode() throws Exception {
        File issue = issue();
        // Starts from the main screen, since saved articles open without a reader.
        MainActivity main = BaseApps.start(null);
        List<Article> saved = new ArrayList<>();
        ArticleRepository media = com.obnomex.p4p.media.MediaLoader.load(issue);
        // Collects every PdfArticle of the six pages as a saved article of issue 1004 and skips
        // other media entries.
        for (int page = 0; page < 6; page++) {
            for (ArticleRepository.MediaEntry item : media.getItemsForPage(page)) {
                if (item instanceof ArticleRepository.PdfArticle) saved.add(new Article((ArticleRepository.PdfArticle) item, 1004));
            }
        }
        // Index 1 becomes the current page, and the list travels as an intent extra.
        assertTrue(PdfArticleActivity.launchBookmarkArticles(main, saved, 1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.hasExtra("extraMerkArticlesList"));
        PdfArticleActivity article = articleView(intent);
        ViewPager pages = article.findViewById(R.id.pdfArticleViewPager);
        assertEquals(7, pages.getAdapter().getCount());
        Readers.await(() -> pages.getCurrentItem() == 1);
        // Bookmark mode hides the table of contents button.
        assertEquals(View.GONE, article.findViewById(R.id.pdfArticleTableOfContentButton).getVisibility());

        // 50 and more go through a file
        while (saved.size() < 50) saved.add(saved.get(saved.size() % 7));
        // The padding above appends saved[size % 7], so at size 7 it adds the first article, at 8
        // the second, and so on up to 50. At that size the list is passed as a file path extra,
        // and the pager still shows all 50.
        assertTrue(PdfArticleActivity.launchBookmarkArticles(main, saved, 0));
        intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.hasExtra("CustomSetOfArticlesFilePath"));
        assertEquals(50, ((ViewPager) articleView(intent).findViewById(R.id.pdfArticleViewPager)).getAdapter().getCount());
    }
}
