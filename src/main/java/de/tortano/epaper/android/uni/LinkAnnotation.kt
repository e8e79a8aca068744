/*
 * Describes a link rectangle on a page and its target URL.
 */
package de.tortano.epaper.android.uni

data class LinkAnnotation(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val url: String,
    val page: Int
)
