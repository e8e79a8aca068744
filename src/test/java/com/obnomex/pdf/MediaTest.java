/*
 * Opens an issue whose media.json puts five hotspots on the first page of a three-page PDF, then
 * taps each one in the reader and checks where it leads. The hotspots are a web link, a page jump,
 * an article, an HTML5 page and an image gallery. openIssue writes the issue directory with its
 * media files, PNGs and PDF, and opens the reader on it. closeReader shuts the reader after every
 * test. tapHotspot turns PDF-point rectangles into view coordinates, so each test depends on the
 * page view that openIssue stores.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdftest.PdfTestApp;

import data.reading.history.ReadingHistory;
import de.tortano.epaper.android.uni.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Hotspots of an issue's media.json on page 1 of its PDF, tapped in the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdfTestApp.class)
public class MediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Opened fresh for each test by openIssue; the tests read its page indices and started
     * intents.
     */
    private PdfReaderActivity reader;
    /**
     * The page's drawing view, taken from the reader's current fragment; it is both the tap target
     * and the pixel source.
     */
    private View page;

    @Before
    public void openIssue() throws Exception {
        // Every file of the issue goes into this directory, named after the issue number, next to
        // the PDF opened below.
        File dir = folder.newFolder("1001");
        // Each rect is x, y, width, height in PDF points: the url hotspot [20,20,200,100] is
        // tapped below as RectF(20, 20, 220, 120). All five hotspots sit under page key "0", the
        // first page.
        Readers.write(new File(dir, "media.json"), "{\"pages\":{\"0\":["
                + "{\"type\":\"url\",\"rect\":[20,20,200,100],\"url\":\"https://example.org/a\"},"
                + "{\"type\":\"page\",\"rect\":[300,20,200,100],\"page\":2},"
                + "{\"type\":\"article\",\"rect\":[20,200,200,100],\"articleId\":\"a1\",\"title\":\"Title one\",\"text\":\"<p>Body</p>\"},"
                + "{\"type\":\"html5\",\"rect\":[300,200,200,100],\"file\":\"h5/index.html\"},"
                + "{\"type\":\"gallery\",\"rect\":[20,500,300,200],\"images\":[{\"file\":\"g1.png\",\"caption\":\"g1.txt\"},{\"file\":\"g2.png\"}]}]}}");
        // The html5 hotspot's file, which html5PageOpensFromTheMediaDirectory expects to be loaded
        // from the media directory.
        Readers.write(new File(dir, "h5/index.html"), "<html><body>HTML5</body></html>");
        // The caption file that the gallery's first image names.
        Readers.write(new File(dir, "g1.txt"), "First picture");
        // Each gallery image is one solid colour, so the test can tell from a single pixel which
        // image the overlay shows: yellow is g1, the first.
        for (String name : new String[]{"g1", "g2"}) {
            Bitmap image = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            image.eraseColor(name.equals("g1") ? Color.YELLOW : Color.CYAN);
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The PDF lies in the same directory as media.json, so the reader opens the issue together
        // with its hotspots.
        reader = Readers.open(Readers.reader(Readers.pdf(new File(dir, "1001.pdf"), 3)));
        page = ReaderTest.pageView(reader);
    }

    @After
    public void closeReader() {
        // Closing rather than destroying the reader, for the reason given in
        // ReaderTest.closeReader.
        reader.closeReader();
    }

    /** Taps the middle of a hotspot given in PDF points. */
    private void tapHotspot(RectF rect) {
        // The page is fitted into the view at the smaller of the two width and height ratios, then
        // centred. For a hypothetical 400 by 600 point page in an 800 by 1600 view, scale is
        // min(2, 2.67) = 2, left is 0 and top is (1600 - 1200) / 2 = 200. The url hotspot's centre
        // (120, 70) then lands at (240, 340).
        float scale = Math.min(page.getWidth() / host.TestPdfs.PAGE[0], page.getHeight() / host.TestPdfs.PAGE[1]);
        float left = (page.getWidth() - host.TestPdfs.PAGE[0] * scale) / 2;
        float top = (page.getHeight() - host.TestPdfs.PAGE[1] * scale) / 2;
        Readers.tap(page, left + rect.centerX() * scale, top + rect.centerY() * scale);
    }

    @Test
    public void linksOpenTheUrlOrGoToThePage() {
        // The url hotspot must start an ACTION_VIEW intent carrying its URL rather than change the
        // page.
        tapHotspot(new RectF(20, 20, 220, 120));
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        // The page hotspot holds "page": 2, and the test waits for raw page index 2.
        tapHotspot(new RectF(300, 20, 500, 120));
        Readers.await(() -> reader.rawPageIdx[0] == 2);
    }

    @Test
    public void articleOpensInTheArticleView() {
        // Besides starting the article view, the tap records the article id last in the reading
        // history.
        tapHotspot(new RectF(20, 200, 220, 300));
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfArticleViewActivity.class.getName(), intent.getComponent().getClassName());
        List<ReadingHistory.Entry> read = ReadingHistory.getInstance().getEntries();
        assertEquals("a1", read.get(read.size() - 1).id);

        // The article activity is built from the captured intent, so it gets exactly the extras
        // the reader put in.
        PdfArticleViewActivity article = Robolectric.buildActivity(PdfArticleViewActivity.class, intent).setup().get();
        ViewGroup pager = article.findViewById(R.id.pdfArticleViewPager);
        Readers.await(() -> pager.getChildCount() == 1);
        WebView web = (WebView) pager.getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // 130% is the starting font size in the loaded HTML; one font increase below moves it to
        // 160%.
        assertTrue(html.contains("Title one") && html.contains("<p>Body</p>") && html.contains("130%"));
        article.layoutOnIncFontSize(null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("160%"));

        // a later article view of another issue links into that issue's media directory
        File other = folder.getRoot().toPath().resolve("1002").toFile();
        PdfArticleViewActivity next = Robolectric.buildActivity(PdfArticleViewActivity.class,
                new Intent(intent).putExtra("pdfMediaDirPath", other.getPath())).setup().get();
        ViewGroup nextPager = next.findViewById(R.id.pdfArticleViewPager);
        Readers.await(() -> nextPager.getChildCount() == 1);
        // The base URL is the directory's file URI with a trailing slash, so relative links in the
        // article resolve inside that directory.
        assertEquals(Uri.fromFile(other) + "/", shadowOf((WebView) nextPager.getChildAt(0)).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void html5PageOpensFromTheMediaDirectory() {
        tapHotspot(new RectF(300, 200, 500, 300));
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfHTML5Activity.class.getName(), intent.getComponent().getClassName());
        PdfHTML5Activity html5 = Robolectric.buildActivity(PdfHTML5Activity.class, intent).setup().get();
        String url = shadowOf((WebView) html5.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file://" + new File(reader.getMediaManager().getMediaDir(), "h5/index.html").getPath(), url);

        // a link out of the folder that no app takes leaves the page as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView web = html5.findViewById(R.id.webView);
        // Returning true means the WebView does not load the link itself; the activity must also
        // stay open after the failed start.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchscheme://x"));
        assertFalse(html5.isFinishing());
    }

    @Test
    public void galleryOverlayPagesThroughItsImagesAndCloses() {
        // The gallery hotspot's tap opens a GalleryRect overlay, reached through its static
        // instance.
        tapHotspot(new RectF(20, 500, 320, 700));
        GalleryRect gallery = GalleryRect.getInstance();
        assertTrue(gallery != null && gallery.isOverlay());
        int x = page.getWidth() / 2;
        int y = page.getHeight() / 2;
        // A yellow pixel at the page centre shows the overlay is drawing its first image.
        Readers.await(() -> ReaderTest.pixel(page, x, y) == Color.YELLOW);

        long now = SystemClock.uptimeMillis();
        // A horizontal drag from right to left over 20 ms, sent as one down, move and up gesture.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 100, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x - 100, y, 0));
        // The main looper is idled so that the page change the swipe triggers has run before the
        // index is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gallery.getCurrentIndex());

        // A tap while the overlay is open closes it and clears the instance without moving off the
        // first page.
        Readers.tap(page, x, y);
        assertNull(GalleryRect.getInstance());
        assertArrayEquals(new int[]{0}, reader.rawPageIdx);
    }
}
