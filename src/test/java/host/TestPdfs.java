/*
 * Builds multi-page PDFs with pdfbox-android. Each page is a solid fill keyed to its index and
 * carries one URI link, so tests can tell pages apart by colour and hit a known link rectangle.
 */
package host;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import java.io.File;
import java.io.IOException;

/** PDFs for tests and examples, made with pdfbox-android. */
public final class TestPdfs {
    /** The page size in points that the React Native reader assumes for taps, and a spread of two. */
    public static final float[] PAGE = {807, 1133};
    /**
     * Two PAGE widths side by side at the same height: 2 × 807 = 1614.
     */
    public static final float[] SPREAD = {1614, 1133};
    /** The link on every page: lower-left x, y, width, height in points. */
    public static final float[] LINK = {100, 100, 200, 100};

    /** Fill colour of page i: red i*40, green 80, blue 160 (so each page tells itself apart). */
    public static int red(int pageIndex) {
        // The red values stay distinct for 32 pages, since 40 × 32 = 1280 = 5 × 256 is the first
        // multiple of 40 that wraps to 0.
        return (pageIndex * 40) % 256;
    }

    /**
     * Writes one page per size; page i is filled with its colour, and holds a link to
     * https://example.com/page(i+1) over LINK.
     */
    public static File write(File file, float[]... sizes) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < sizes.length; i++) {
                PDPage page = new PDPage(new PDRectangle(sizes[i][0], sizes[i][1]));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(red(i), 80, 160);
                    content.addRect(0, 0, sizes[i][0], sizes[i][1]);
                    content.fill();
                }
                PDAnnotationLink link = new PDAnnotationLink();
                // Points are measured from the lower-left, as PDF measures them; on a
                // 1133-point-high page the link runs from 933 to 1033 measured from the top.
                link.setRectangle(new PDRectangle(LINK[0], LINK[1], LINK[2], LINK[3]));
                PDActionURI action = new PDActionURI();
                // The URI numbers pages from 1 while red() takes the 0-based index, so index 2
                // links to page3.
                action.setURI("https://example.com/page" + (i + 1));
                link.setAction(action);
                page.getAnnotations().add(link);
            }
            file.getParentFile().mkdirs();
            document.save(file);
        }
        return file;
    }
}
