/*
 * Opens generated PDFs in the reader under Robolectric and checks what happens. The tests cover
 * page order in portrait and landscape, navigation from the overlay strip and the index grid,
 * bookmarks and export, reopening documents, text layers, offline limits and files that are not
 * PDFs. pageView, pixel, dialogSays and entries are shared with MediaTest and PpdTest. Together
 * they let tests look at the current page's drawing, the latest dialog and the list of raw page
 * groups. The @After hook closes any document left open, so each test starts without one.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PageInfo;
import com.obnomex.pdftest.FileOpenerActivity;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.uilib.HorizontalListView;

import de.tortano.epaper.android.uni.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdfTestApp.class)
public class ReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closeReader() {
        // closing, not destroying: a destroyed reader without a document ends the process
        if (PdfReaderActivity.getDocument() != null) PdfReaderActivity.getInstance().closeReader();
    }

    static View pageView(PdfReaderActivity reader) {
        // Only valid once the reader shows a page, as Readers.open waits for, because the current
        // fragment and its view exist only then.
        return reader.pagerAdapter.currentFragment.getView().findViewById(R.id.pdfView);
    }

    static int pixel(View view, int x, int y) {
        // The view must already be laid out, since Bitmap.createBitmap throws for a width or
        // height of zero. Drawing into a fresh bitmap captures what the view shows at this moment.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    static boolean dialogSays(String message) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // True only for a dialog that is still showing; String.valueOf makes a dialog without a
        // message compare as "null" instead of throwing.
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    static List<int[]> entries(PdfReaderActivity reader) {
        List<int[]> raw = new ArrayList<>();
        // One array per entry of pageList, holding the raw PDF page indices shown together in that
        // entry.
        for (PageInfo page : reader.pageList) raw.add(page.getRawPages());
        return raw;
    }

    @Test
    public void fileOpenerStartsTheReaderOnPageOne() throws Exception {
        File pdf = Readers.pdf(new File(folder.getRoot(), "x.pdf"), 4);
        Activity opener = Robolectric.buildActivity(FileOpenerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))).setup().get();
        // The opener shows the absolute path of the file it was handed.
        assertEquals(pdf.getAbsolutePath(), ((TextView) opener.findViewById(R.id.filePathTextView)).getText().toString());
        // Ticks the 50% zoom option before opening, which the horizontal scroll check below
        // depends on.
        opener.findViewById(R.id.pdfPortrait50ZoomCheckBox).performClick();
        opener.findViewById(R.id.openButton).performClick();

        // The reader is started from the intent the opener fired, so every extra the opener set
        // reaches it.
        PdfReaderActivity reader = Readers.open(shadowOf(opener).getNextStartedActivity());
        assertArrayEquals(new int[]{0}, reader.rawPageIdx);
        View page = pageView(reader);
        // (10, 40) is taken as a point inside the page's fill colour; Readers.color(0) is the
        // first page's colour.
        Readers.await(() -> pixel(page, 10, 40) == Readers.color(0));
        // opened zoomed in by half: the page is wider than the screen
        assertTrue(page.canScrollHorizontally(1));
    }

    @Test
    public void portraitShowsPagesOneByOne() throws Exception {
        // In portrait each of the four pages is its own entry.
        PdfReaderActivity reader = Readers.open(Readers.reader(Readers.pdf(new File(folder.getRoot(), "x.pdf"), 4)));
        assertEquals(4, reader.pageList.size());
        // Moving the pager to the second item must update both the raw index and the drawn page.
        reader.pager.setCurrentItem(1);
        Readers.await(() -> reader.rawPageIdx[0] == 1);
        Readers.await(() -> pixel(pageView(reader), 10, 40) == Readers.color(1));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePairsInnerPagesAndKeepsDoublePagesSingle() throws Exception {
        // Six pages with raw page 2 a spread give the groups {0}, {1}, {2}, {3, 4}, {5}. The first
        // page stands alone, page 1 stays single because the spread follows it, the spread stays
        // single, and 3 and 4 are paired.
        PdfReaderActivity reader = Readers.open(Readers.reader(Readers.pdf(new File(folder.getRoot(), "x.pdf"), 6, 2)));
        assertArrayEquals(new int[][]{{0}, {1}, {2}, {3, 4}, {5}}, entries(reader).toArray(new int[0][]));
        // the double-width page holds logical pages 2 and 3, so page 4 is the first of the next spread
        assertTrue(reader.selectLogicalPage(new int[]{4}, false));
        assertArrayEquals(new int[]{3, 4}, reader.rawPageIdx);
        // Logical page 3 is the right half of the spread, so the selection lands on raw page 2.
        assertTrue(reader.selectLogicalPage(new int[]{0, 3}, false));
        assertArrayEquals(new int[]{2}, reader.rawPageIdx);
        // Raw page 4 is shown in the {3, 4} spread, whose logical pages are 4 and 5.
        assertTrue(reader.selectRawPage(new int[]{4}, false));
        assertArrayEquals(new int[]{4, 5}, reader.logicalPageIdx);
        // No entry holds raw pages 1, 2 and 3 together, so the selection is refused.
        assertFalse(reader.selectRawPage(new int[]{1, 2, 3}, false));
        // The six raw pages make seven logical pages, 0 to 6, so logical page 9 does not exist.
        assertFalse(reader.selectLogicalPage(new int[]{9}, false));
    }

    @Test
    public void overlayStripAndIndexGridGoToThePickedPage() throws Exception {
        PdfReaderActivity reader = Readers.open(Readers.reader(Readers.pdf(new File(folder.getRoot(), "x.pdf"), 4)));
        // A click on the page shows the overlay with its thumbnail strip.
        pageView(reader).performClick();
        assertTrue(reader.isOverlayShown());
        HorizontalListView strip = reader.findViewById(R.id.pdfOverlayThumbList);
        Readers.await(() -> strip.getChildCount() > 2);
        // The third thumbnail goes to raw page 2 and closes the overlay.
        strip.getChildAt(2).performClick();
        Readers.await(() -> reader.rawPageIdx[0] == 2);
        assertFalse(reader.isOverlayShown());

        pageView(reader).performClick();
        reader.findViewById(R.id.pdfOverlayIndexBtn).performClick();
        // The index button starts PdfIndexActivity for a result instead of navigating itself.
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(ThumbnailOverlayBase.REQUEST_INDEX, request.requestCode);
        PdfIndexActivity index = Robolectric.buildActivity(PdfIndexActivity.class, request.intent).setup().get();
        GridView grid = index.findViewById(R.id.pdfIndexGrid);
        Readers.await(() -> grid.getChildCount() == 4);
        int mark = index.getColor(R.color.pdf_page_thumb_curr_mark);
        // The grid marks the current page (raw 2, the third cell) with the current-page colour.
        assertEquals(mark, ((ColorDrawable) grid.getChildAt(2).findViewById(R.id.pdfIndexCoverContainer).getBackground()).getColor());
        // Cell titles count from 1: position 1 reads "Page 2".
        assertEquals("Page 2", ((TextView) grid.getChildAt(1).findViewById(R.id.pdfIndexItemTitleText)).getText().toString());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // Picking position 1 finishes the index with result code 2, one more than the position.
        assertEquals(2, shadowOf(index).getResultCode());
        assertTrue(index.isFinishing());
        // Passing that result code back moves the reader to raw page 1, undoing the shift of one.
        shadowOf(reader).receiveResult(request.intent, 2, null);
        assertArrayEquals(new int[]{1}, reader.rawPageIdx);
    }

    @Test
    public void bookmarkedPageIsMarkedAndExported() throws Exception {
        PdfReaderActivity reader = Readers.open(Readers.reader(Readers.pdf(new File(folder.getRoot(), "b.pdf"), 3)));
        pageView(reader).performClick();
        // Bookmarks the page shown, the first one.
        reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        Readers.await(() -> dialogSays(reader.getString(R.string.pdf_bookmark_added)));
        ImageView button = reader.findViewById(R.id.pdfOverlayBookmarkBtn);
        Readers.await(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.btn_pdf_bookmark_checked);
        HorizontalListView strip = reader.findViewById(R.id.pdfOverlayThumbList);
        // Only the first thumbnail shows the bookmark mark.
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.pdfThumbBookmarkMark).getVisibility());
        assertEquals(View.INVISIBLE, strip.getChildAt(1).findViewById(R.id.pdfThumbBookmarkMark).getVisibility());

        // The image stored for the bookmark, looked up in the static bookmark store.
        File image = PdfReaderActivity.bookmarkStore.find(null, 0).getFile();
        // A timestamp of zero lets the await below notice when the export rewrites the file.
        assertTrue(image.setLastModified(0));
        reader.findViewById(R.id.pdfOverlayExportBtn).performClick();
        // The export must both rewrite the image and report one exported page.
        Readers.await(() -> image.lastModified() > 0 && dialogSays(reader.getString(R.string.pdf_export_done, 1)));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, enough to check the width without loading pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), size);
        // The exported image is scaled to the reader's bookmark page width.
        assertEquals(reader.bookmarkPageWidth, size.outWidth);
    }

    @Test
    public void exportCallbackAfterAFailedPageIsIgnored() throws Exception {
        PdfReaderActivity reader = Readers.open(Readers.reader(Readers.pdf(new File(folder.getRoot(), "x.pdf"), 2)));
        // A task over no pages; the two callbacks below are fed to it directly.
        PdfReaderActivity.PageExportTask task = reader.new PageExportTask(new int[0]);
        // A null file stands for a page that failed to export.
        task.onPageExported(null, 1, 1);
        task.onPageExported(new File(folder.getRoot(), "page.png"), 1, 1);
        // The later successful callback does not replace the failure message.
        assertTrue(dialogSays(reader.getString(R.string.pdf_export_failed)));
    }

    @Test
    public void documentsOpenedOneAfterAnotherEachGetTheirOwnStoreAndReader() throws Exception {
        File file = Readers.pdf(new File(folder.getRoot(), "x.pdf"), 3);
        PdfReaderActivity first = Readers.open(Readers.reader(file));
        // Waits until the second page has a render, then keeps its width for comparison.
        Readers.await(() -> first.getRenderer().getRender(1, null) != null);
        int singleWidth = first.getRenderer().getRender(1, null).getBitmap().getWidth();
        com.obnomex.pdf.engine.PdfDocument firstDocument = PdfReaderActivity.getDocument();
        first.closeReader();
        // Closing the reader unloads the document's pages, so getPage(0) returns null.
        assertEquals("unloaded", null, firstDocument.getPage(0));

        // Rewriting the same path with a spread as page 1 shows whether anything from the first
        // document is reused.
        Readers.pdf(file, 3, 1); // the same file again, now with a spread as its second page
        PdfReaderActivity second = Readers.open(Readers.reader(file));
        Readers.await(() -> second.getRenderer().getRender(1, null) != null);
        // A wider render of page 1 proves the second reader rendered the new file.
        assertTrue(second.getRenderer().getRender(1, null).getBitmap().getWidth() > singleWidth);

        // another file while that document is still open
        File other = Readers.pdf(new File(folder.getRoot(), "y.pdf"), 2);
        PdfReaderActivity third = Readers.open(Readers.reader(other));
        assertFalse(third.isFinishing());
        // Opening y.pdf while x.pdf is open gives the new reader the new document instead of
        // refusing it.
        assertEquals(other.getAbsolutePath(), PdfReaderActivity.getDocument().getPath());
    }

    /** A reader whose app uses prepared text layer files. */
    public static class LayerReader extends PdfReaderActivity {
        @Override
        public boolean isLayerEnabled() {
            return true;
        }
    }

    @Test
    public void documentWithoutALayerFileHasNoTextLayerOfTheDocumentBefore() throws Exception {
        File withLayer = Readers.pdf(new File(folder.getRoot(), "a.pdf"), 2);
        // The layer file is the PDF's path with ".txt" appended.
        Readers.write(new File(withLayer.getPath() + ".txt"), "text of a");
        PdfReaderActivity first = Robolectric.buildActivity(LayerReader.class, Readers.reader(withLayer)).setup().get();
        Readers.await(() -> first.getCurrentPage() != null);
        assertTrue(first.getTextLayer() != null);
        first.closeReader();

        PdfReaderActivity second = Robolectric.buildActivity(LayerReader.class,
                Readers.reader(Readers.pdf(new File(folder.getRoot(), "b.pdf"), 2))).setup().get();
        Readers.await(() -> second.getCurrentPage() != null);
        // b.pdf has no layer file, and the layer of a.pdf must not carry over to it.
        assertEquals(null, second.getTextLayer());
    }

    @Test
    public void offlineReadingShowsOnlyTheAllowedPages() throws Exception {
        File pdf = Readers.pdf(new File(folder.getRoot(), "x.pdf"), 4);
        // Built through ActivityRouter with an offline page count of 2 on a four-page file.
        PdfReaderActivity reader = Readers.open(ActivityRouter.forFile(RuntimeEnvironment.getApplication(), pdf)
                .setOfflinePageCount(2).getIntent());
        assertEquals(2, reader.pageList.size());
        assertEquals(2, reader.getPageInfos().length);
        // Raw page 3 lies beyond the two allowed pages, so it cannot be selected.
        assertFalse(reader.selectRawPage(new int[]{3}, false));
    }

    @Test
    public void aFileThatIsNoPdfClosesTheReader() throws Exception {
        File text = new File(folder.getRoot(), "x.pdf");
        // A file with a .pdf name but text content.
        Readers.write(text, "no PDF");
        PdfReaderActivity reader = Readers.open(Readers.reader(text));
        assertTrue(reader.isFinishing());
        // The refused file leaves no document open.
        assertEquals(null, PdfReaderActivity.getDocument());
    }
}
