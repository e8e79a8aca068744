/*
 * A plain TextView that applies the font named by its customFont XML attribute, loaded through
 * AppUtils.loadTypeface, and otherwise keeps its default typeface. Both constructors share the
 * same lookup.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnomex.util.AppUtils;

import de.tortano.epaper.android.uni.R;

public class CustomFontTextView extends TextView
{
    public CustomFontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final Typeface typeface = this.loadCustomFont(context, attrs);
        // Skipping setTypeface on null keeps the typeface the TextView took from its attributes.
        if (typeface != null) {
            this.setTypeface(typeface);
        }
    }

    /**
     * Null AttributeSet or an absent customFont attribute returns null, leaving the typeface
     * unchanged.
     */
    private Typeface loadCustomFont(final Context context, final AttributeSet attrs) {
        String fontName = null;
        if (attrs != null) {
            // The lookup passes 0 for both the default style attribute and the default style
            // resource, so the font name comes only from the XML attributes or the theme.
            final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontView, 0, 0);
            fontName = attributes.getString(R.styleable.CustomFontView_customFont);
            // Recycling returns the TypedArray for reuse; the font name has already been copied out.
            attributes.recycle();
        }
        if (fontName == null) {
            return null;
        }
        return AppUtils.loadTypeface(context, fontName);
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // defStyle reaches the superclass but not the font lookup, which reads the same attributes
        // either way.
        final Typeface typeface = this.loadCustomFont(context, attrs);
        if (typeface != null) {
            this.setTypeface(typeface);
        }
    }
}
