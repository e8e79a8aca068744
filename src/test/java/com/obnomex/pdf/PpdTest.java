/*
 * Checks that an issue listed page by page in PagesMap.json is fetched from a local HTTP server
 * while it is read. The server answers every request under /ppd/ with the same one-page PDF, and
 * it records the X-PPD-Token header of each request. ppdReader builds the reader intent with the
 * URL template and the secure-download flag. The tests then either add a token and watch all three
 * pages arrive, or leave it out and expect the reader to refuse the issue before anything is
 * requested. stop closes any open document and shuts the server down after every test.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obnomex.pdf.engine.ArchiveDocument;
import com.obnomex.pdftest.PdfTestApp;
import com.sun.net.httpserver.HttpServer;

import de.tortano.epaper.android.uni.R;

import host.TestPdfs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A page-per-download issue: PagesMap.json in the issue directory, pages fetched from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdfTestApp.class)
public class PpdTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    /**
     * Filled on the server's handler threads and read on the test thread, which is why a
     * copy-on-write list is used.
     */
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private File dir;

    @Before
    public void serveThreePages() throws Exception {
        // One page file is the body of every response.
        File page = TestPdfs.write(new File(folder.getRoot(), "page.pdf"), TestPdfs.PAGE);
        // Port 0 lets the system pick a free port, which ppdReader reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ppd/", exchange -> {
            // String.valueOf records "null" for a request without the header, so a missing token
            // shows up in the list instead of failing.
            tokens.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-PPD-Token")));
            byte[] body = Files.readAllBytes(page.toPath());
            // Only 1.pdf to 3.pdf get status 200; any other page number gets 404, although the
            // body is still sent.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().matches("/ppd/[1-3]\\.pdf") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // PagesMap.json names files 1.pdf to 3.pdf, all of the same size. The reader is expected
        // to save the downloads under these names in this directory.
        dir = folder.newFolder("1003");
        Readers.write(new File(dir, "PagesMap.json"), "{\"pages\":[{\"file\":\"1.pdf\",\"width\":807,\"height\":1133},"
                + "{\"file\":\"2.pdf\",\"width\":807,\"height\":1133},{\"file\":\"3.pdf\",\"width\":807,\"height\":1133}]}");
    }

    @After
    public void stop() {
        // The reader is closed only if a document is still open, so a test whose reader refused
        // the issue leaves nothing to close.
        if (PdfReaderActivity.getDocument() != null) PdfReaderActivity.getInstance().closeReader();
        server.stop(0);
    }

    private Intent ppdReader() {
        // The reader fills %d with a page number to form each page's download URL on this server.
        return Readers.reader(dir).putExtra("ppdUrlTemplate", "http://127.0.0.1:" + server.getAddress().getPort() + "/ppd/%d.pdf")
                .putExtra("ppdSecureDownload", true);
    }

    @Test
    public void pagesAreFetchedWhileTheIssueIsRead() {
        PdfReaderActivity reader = Readers.open(ppdReader().putExtra(PdfReaderBaseActivity.EXTRA_PPD_TOKEN, "t1"));
        assertTrue(PdfReaderActivity.getDocument() instanceof ArchiveDocument);
        // All three pages are listed from PagesMap.json before any download has finished.
        assertEquals(3, reader.pageList.size());
        TextView progress = reader.findViewById(R.id.pdfReaderInclPPDBar).findViewById(R.id.ppdProgressTextView);
        Readers.await(() -> "3 / 3".equals(progress.getText().toString()));
        assertTrue(new File(dir, "3.pdf").isFile());
        // Exactly three requests were made, each carrying the token t1 passed in the intent.
        assertEquals(List.of("t1", "t1", "t1"), tokens);
        Readers.await(() -> ReaderTest.pixel(ReaderTest.pageView(reader), 10, 40) == Readers.color(0));
    }

    @Test
    public void anIssueDirectoryWithoutTokenIsRefused() {
        // The intent has the template and the secure flag but no EXTRA_PPD_TOKEN.
        PdfReaderActivity reader = Readers.open(ppdReader());
        assertTrue(reader.isFinishing());
        // The reader is refused before it sends any request.
        assertTrue(tokens.isEmpty());
    }
}
