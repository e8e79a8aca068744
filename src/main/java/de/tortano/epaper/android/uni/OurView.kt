/*
 * An image view that carries a page number, starting at 1.
 */
package de.tortano.epaper.android.uni

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

class OurView(context: Context) : AppCompatImageView(context) {
    var page: Int = 1
}
