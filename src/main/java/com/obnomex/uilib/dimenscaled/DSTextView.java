/*
 * A TextView whose sizes and text size pass through a DimenScaler built from its XML attributes.
 * Each constructor scales the view and then its text size, a configuration change gives the scaler
 * the current display metrics and configuration, and each measure pass substitutes scaled width
 * and height specs before TextView measures.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnomex.util.DimenScaler;

@SuppressWarnings("unused")
public class DSTextView extends TextView {
    /**
     * Set in both constructors before any measure or configuration callback uses it.
     */
    protected DimenScaler dimenScaler;

    public DSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimenScaler = DimenScaler.fromAttributes(context, attrs);
        dimenScaler.scaleView(this);
        // Scales the text size in addition to the view sizes, as DSCustomFontTextView does.
        dimenScaler.scaleTextSize(this);
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dimenScaler.updateDisplayMetrics(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int genWidthMeasureSpec = widthMeasureSpec;
        int genHeightMeasureSpec = heightMeasureSpec;
        genWidthMeasureSpec = dimenScaler.scaleWidthMeasureSpec(this, widthMeasureSpec);
        genHeightMeasureSpec = dimenScaler.scaleHeightMeasureSpec(this, heightMeasureSpec);
        // Called after the specs are scaled and right before super.onMeasure, so its effect counts
        // in this pass.
        dimenScaler.beforeMeasure(this);
        super.onMeasure(genWidthMeasureSpec, genHeightMeasureSpec);
    }

    public DSTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dimenScaler = DimenScaler.fromAttributes(context, attrs);
        dimenScaler.scaleView(this);
        dimenScaler.scaleTextSize(this);
    }
}
