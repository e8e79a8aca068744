/*
 * Pairs the open document with an optional prepared layer file. Built from a file, it takes the
 * document from that file; built from a document, its getFile answers null.
 */
package com.obnomex.pdf.engine.text;

import com.obnomex.pdf.engine.PdfDocument;

/**
 * The text of the open document, from a prepared layer file or from the document itself.
 */
public class TextLayer {
    private final TextLayerFile file;
    private final PdfDocument document;

    public TextLayer(TextLayerFile file) {
        this.file = file;
        this.document = file.getDocument();
    }

    public TextLayer(PdfDocument document) {
        this.file = null;
        this.document = document;
    }

    public TextLayerFile getFile() {
        return file;
    }

    public PdfDocument getDocument() {
        return document;
    }
}
