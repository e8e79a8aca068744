package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.resources.styles.StyleableAttrs;

import com.obnomex.util.AppUtils;

public class CustomFontEditText extends AppCompatEditText {
    /**
     * Both constructors apply the same font lookup after super has set up the view.
     */
    public CustomFontEditText(final Context context, final AttributeSet set) {
        super(context, set);
        final Typeface loadCustomFont = this.loadCustomFont(context, set);
        if (loadCustomFont != null) {
            this.setTypeface(loadCustomFont);
        }
    }

    /**
     * Takes the font name from the attribute at index 2 of StyleableAttrs.attrs. No attribute set
     * or no value gives null, and the default typeface stays.
     */
    private Typeface loadCustomFont(final Context context, final AttributeSet set) {
        String string = null;
        if (set != null) {
            final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(set, StyleableAttrs.attrs, 0, 0);
            string = obtainStyledAttributes.getString(2);
            // The TypedArray must be recycled once the value is read, and not used afterwards.
            obtainStyledAttributes.recycle();
        }
        if (string == null) {
            return null;
        }
        return AppUtils.loadTypeface(context, string);
    }

    public CustomFontEditText(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
        final Typeface loadCustomFont = this.loadCustomFont(context, set);
        if (loadCustomFont != null) {
            this.setTypeface(loadCustomFont);
        }
    }
}
