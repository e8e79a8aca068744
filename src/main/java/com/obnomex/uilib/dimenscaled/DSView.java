/*
 * A plain View whose sizes pass through a DimenScaler read from its XML attributes. The view is
 * scaled once when constructed, the scaler receives new display metrics and configuration after a
 * configuration change, and each measure pass gives View scaled specs instead of the incoming
 * ones.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import com.obnomex.util.DimenScaler;

@SuppressWarnings("unused")
public class DSView extends View {
    /**
     * Created in both constructors; later callbacks use it without a null check.
     */
    protected DimenScaler dimenScaler;

    public DSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimenScaler = DimenScaler.fromAttributes(context, attrs);
        dimenScaler.scaleView(this);
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called after super, so the scaler sees the resources as they are after the change.
        dimenScaler.updateDisplayMetrics(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int genWidthMeasureSpec = widthMeasureSpec;
        int genHeightMeasureSpec = heightMeasureSpec;
        genWidthMeasureSpec = dimenScaler.scaleWidthMeasureSpec(this, widthMeasureSpec);
        genHeightMeasureSpec = dimenScaler.scaleHeightMeasureSpec(this, heightMeasureSpec);
        // Runs just before super.onMeasure so any change it makes applies to this measurement.
        dimenScaler.beforeMeasure(this);
        super.onMeasure(genWidthMeasureSpec, genHeightMeasureSpec);
    }

    public DSView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dimenScaler = DimenScaler.fromAttributes(context, attrs);
        dimenScaler.scaleView(this);
    }

}
