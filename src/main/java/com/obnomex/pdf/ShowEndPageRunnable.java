/*
 * Runnable that shows a short end-of-issue toast, with the reader as the toast's context, whenever
 * it runs.
 */
package com.obnomex.pdf;

import android.widget.Toast;

import de.tortano.epaper.android.uni.R;

/**
 * Tells the reader that the issue's last page is reached.
 */
public class ShowEndPageRunnable implements Runnable {
    private final PdfReaderActivity reader;

    public ShowEndPageRunnable(PdfReaderActivity reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        Toast.makeText(reader, R.string.pdf_end_of_issue, Toast.LENGTH_SHORT).show();
    }
}
