package com.obnomex.pdf;

/* Pins of the app resources that the reader's code names by number (PdfReaderActivity.getBookmarkIcon). */
public final class R {
    public static final class id {
        public static int pdf_bookmark_icon = 2131230867;
    }
}
