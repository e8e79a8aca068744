/*
 * Points at the prepared text layer of a document, whose path is the document's path plus ".txt"
 * (issue.pdf gives issue.pdf.txt); isReady is true only once that path exists as a regular file.
 */
package com.obnomex.pdf.engine.text;

import com.obnomex.pdf.engine.PdfDocument;

import java.io.File;

/**
 * A prepared text layer stored next to the document, as "<document file>.txt".
 */
public class TextLayerFile {
    private final File file;
    private final PdfDocument document;

    public TextLayerFile(File documentFile, PdfDocument document) {
        this.file = new File(documentFile.getPath() + ".txt");
        this.document = document;
    }

    public boolean isReady() {
        return file.isFile();
    }

    public File getFile() {
        return file;
    }

    public PdfDocument getDocument() {
        return document;
    }
}
