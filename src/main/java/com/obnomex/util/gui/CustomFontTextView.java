package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.resources.styles.StyleableAttrs;

import com.obnomex.util.AppUtils;

public class CustomFontTextView extends TextView
{
    /**
     * Mirrors CustomFontEditText: the typeface from the XML attribute is applied only when one is
     * found.
     */
    public CustomFontTextView(final Context context, final AttributeSet set) {
        super(context, set);
        final Typeface loadCustomFont = this.loadCustomFont(context, set);
        if (loadCustomFont != null) {
            this.setTypeface(loadCustomFont);
        }
    }

    /**
     * Null AttributeSet or an absent attribute at index 2 returns null, leaving the typeface
     * unchanged.
     */
    private Typeface loadCustomFont(final Context context, final AttributeSet set) {
        String string = null;
        if (set != null) {
            final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(set, StyleableAttrs.attrs, 0, 0);
            string = obtainStyledAttributes.getString(2);
            // Recycling returns the TypedArray for reuse; the string has already been copied out.
            obtainStyledAttributes.recycle();
        }
        if (string == null) {
            return null;
        }
        return AppUtils.loadTypeface(context, string);
    }

    public CustomFontTextView(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
        final Typeface loadCustomFont = this.loadCustomFont(context, set);
        if (loadCustomFont != null) {
            this.setTypeface(loadCustomFont);
        }
    }
}
