/*
 * Holds the width and height of one numbered page.
 */
package de.tortano.epaper.android.uni

data class PageDimension(val pageNumber: Int, val width: Float, val height: Float)
