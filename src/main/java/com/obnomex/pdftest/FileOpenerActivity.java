/*
 * Shows the path of a file passed in the launching intent's data URI. When the open button is
 * pressed, it starts the PDF reader for that file with the two 50% zoom options taken from the
 * checkboxes. onCreate fills the file and view fields that the click listener later reads.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnomex.pdf.ActivityRouter;

import de.tortano.epaper.android.uni.R;

import java.io.File;

public class FileOpenerActivity extends Activity {

    private TextView pathTextView;
    private CheckBox portraitZoomCheckBox;
    private CheckBox landscapeZoomCheckBox;
    private Button openButton;

    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // When there is no intent or no data URI, onCreate returns before setContentView, so no
        // layout is shown and the view fields and file stay null.
        if (intent == null){
            // No intent?
            return;
        }

        Uri uri = intent.getData();
        if (uri == null){
            // No URI?
            return;
        }

        file = new File(uri.getPath());

        this.setContentView(R.layout.file_opener_main);

        pathTextView = (TextView) findViewById(R.id.filePathTextView);
        pathTextView.setText(file.getAbsolutePath());

        openButton = (Button) findViewById(R.id.openButton);
        openButton.setOnClickListener(openClickListener);

        landscapeZoomCheckBox = (CheckBox) findViewById(R.id.pdfLandscape50ZoomCheckBox);
        portraitZoomCheckBox = (CheckBox) findViewById(R.id.pdfPortrait50ZoomCheckBox);
    }

    private View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The zoom flags are read from the checkboxes at click time; the reader is marked
            // standalone and gets the file's absolute path as its document path.
            ActivityRouter.PdfReaderBuilder pdfReader = ActivityRouter.forFile(FileOpenerActivity.this, file);
            pdfReader.setPortraitZoom50(portraitZoomCheckBox.isChecked());
            pdfReader.setLandscapeZoom50(landscapeZoomCheckBox.isChecked());
            pdfReader.setStandalone(true);
            pdfReader.setDocumentPath(file.getAbsolutePath());
            pdfReader.start();
        }
    };
}
