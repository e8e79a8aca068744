/*
 * Shows a dialog over the current PdfReaderActivity with the number of page indices the task
 * exported; nothing is shown when no reader instance exists.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;

import de.tortano.epaper.android.uni.R;

/**
 * Tells how many bookmarked pages an export wrote.
 */
public class ExportDoneRunnable implements Runnable {
    private final PdfReaderActivity.PageExportTask task;

    public ExportDoneRunnable(PdfReaderActivity.PageExportTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        // With no reader instance there is no dialog, and the result is dropped silently.
        if (reader == null) return;
        new AlertDialog.Builder(reader)
                .setMessage(reader.getString(R.string.pdf_export_done, task.pageIndices.length))
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
