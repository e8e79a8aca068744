/*
 * Shows a fixed failure message over the current PdfReaderActivity, with a single OK button that
 * only closes the dialog.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;

import de.tortano.epaper.android.uni.R;

/**
 * Tells that an export of bookmarked pages failed (or found none to export).
 */
public class ExportFailedRunnable implements Runnable {
    private final PdfReaderActivity.PageExportTask task;

    public ExportFailedRunnable(PdfReaderActivity.PageExportTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        // Without a live reader nothing is shown, and the failure is reported nowhere else.
        if (reader == null) return;
        new AlertDialog.Builder(reader)
                .setMessage(R.string.pdf_export_failed)
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
