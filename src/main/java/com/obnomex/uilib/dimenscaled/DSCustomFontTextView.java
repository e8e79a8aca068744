/*
 * A CustomFontTextView whose sizes pass through a DimenScaler built from its own XML attributes.
 * At construction the view and its text size are scaled; on a configuration change the scaler gets
 * the current display metrics and configuration; in each measure pass both incoming measure specs
 * are replaced by scaled ones before the parent class measures.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.CustomFontTextView;

public class DSCustomFontTextView extends CustomFontTextView {
    /**
     * Set in both constructors, so it is non-null by the time measure and configuration callbacks
     * run.
     */
    protected DimenScaler dimenScaler;

    public DSCustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimenScaler = DimenScaler.fromAttributes(context, attrs);
        dimenScaler.scaleView(this);
        dimenScaler.scaleTextSize(this);
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads metrics from the context's resources after super has handled the change, so the
        // next measure pass scales with the new values.
        dimenScaler.updateDisplayMetrics(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int genWidthMeasureSpec = widthMeasureSpec;
        int genHeightMeasureSpec = heightMeasureSpec;
        genWidthMeasureSpec = dimenScaler.scaleWidthMeasureSpec(this, widthMeasureSpec);
        genHeightMeasureSpec = dimenScaler.scaleHeightMeasureSpec(this, heightMeasureSpec);
        // Runs after both specs are computed and just before super.onMeasure, so whatever it sets
        // takes effect in this same pass.
        dimenScaler.beforeMeasure(this);
        super.onMeasure(genWidthMeasureSpec, genHeightMeasureSpec);
    }

    public DSCustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dimenScaler = DimenScaler.fromAttributes(context, attrs);
        dimenScaler.scaleView(this);
        dimenScaler.scaleTextSize(this);
    }
}
