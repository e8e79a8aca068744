/*
 * A rectangle on a PDF page that carries the text found there, the index of that page and the page
 * size its coordinates were measured against.
 */
package com.obnomex.pdf.engine;

import android.graphics.RectF;

public class PdfTextRect extends RectF {
	public String text;
	public float pageHeight;
	public float pageWidth;

	public PdfTextRect(String text, int pageIndex, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
		super();
		set(left, top, right, bottom);
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.text = text;
		this.pageIndex = pageIndex;
	}

	public int pageIndex;

	@Override
	public String toString() {
		return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth + ", pageHeight=" + pageHeight + ", left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom
				+ "]";
	}

}
