/*
 * An AppCompat edit text that replaces its typeface with the font AppUtils.loadTypeface returns,
 * whenever its XML sets the customFont attribute. Both constructors run the same lookup after the
 * superclass has been built.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.obnomex.util.AppUtils;

import de.tortano.epaper.android.uni.R;

public class CustomFontEditText extends AppCompatEditText {
    public CustomFontEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final Typeface typeface = this.loadCustomFont(context, attrs);
        // A null typeface leaves the typeface the superclass set from XML or the theme.
        if (typeface != null) {
            this.setTypeface(typeface);
        }
    }

    /**
     * Takes the font name from the customFont attribute of R.styleable.CustomFontView. No attribute set
     * or no value gives null, and the default typeface stays.
     */
    private Typeface loadCustomFont(final Context context, final AttributeSet attrs) {
        String fontName = null;
        if (attrs != null) {
            // Passing 0 for both the default style attribute and the default style resource means
            // only the XML attributes and the theme supply customFont. The defStyle given to the
            // three-argument constructor is not consulted here.
            final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontView, 0, 0);
            fontName = attributes.getString(R.styleable.CustomFontView_customFont);
            // Recycled only after the string is read, because a recycled TypedArray must not be
            // accessed.
            attributes.recycle();
        }
        if (fontName == null) {
            return null;
        }
        return AppUtils.loadTypeface(context, fontName);
    }

    public CustomFontEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final Typeface typeface = this.loadCustomFont(context, attrs);
        if (typeface != null) {
            this.setTypeface(typeface);
        }
    }
}
