/*
 * Pairs an ad unit identifier with the reader page index it belongs to.
 */
package de.tortano.epaper.android.uni

data class AdPlacement(val adUnitId: String, val readerPageIndex: Int)
