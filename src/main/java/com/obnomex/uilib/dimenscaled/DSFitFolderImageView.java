/*
 * A FitFolderImageView whose layout sizes pass through a DimenScaler created from the view's XML
 * attributes. Construction scales the view once (no text size here), a configuration change feeds
 * the scaler fresh display metrics and configuration, and every measure pass hands scaled width
 * and height specs to the parent class.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.uilib.FitFolderImageView;
import com.obnomex.util.DimenScaler;

@SuppressWarnings("unused")
public class DSFitFolderImageView extends FitFolderImageView {
    /**
     * Assigned in both constructors; every later callback depends on it being set.
     */
    protected DimenScaler dimenScaler;

    public DSFitFolderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimenScaler = DimenScaler.fromAttributes(context, attrs);
        dimenScaler.scaleView(this);
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dimenScaler.updateDisplayMetrics(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int genWidthMeasureSpec = widthMeasureSpec;
        int genHeightMeasureSpec = heightMeasureSpec;
        // The starting values above are overwritten here; only the scaled specs reach
        // super.onMeasure.
        genWidthMeasureSpec = dimenScaler.scaleWidthMeasureSpec(this, widthMeasureSpec);
        genHeightMeasureSpec = dimenScaler.scaleHeightMeasureSpec(this, heightMeasureSpec);
        // Called last, right before super.onMeasure, so any view change it makes applies to the
        // current measurement.
        dimenScaler.beforeMeasure(this);
        super.onMeasure(genWidthMeasureSpec, genHeightMeasureSpec);
    }

    public DSFitFolderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dimenScaler = DimenScaler.fromAttributes(context, attrs);
        dimenScaler.scaleView(this);
    }

}
