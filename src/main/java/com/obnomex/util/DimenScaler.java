/*
 * Keeps the unscaled size, padding, margins and text size of one view and rewrites them as base
 * value times a factor. updateDisplayMetrics computes the factor and clears the applied flag when
 * it changes. beforeMeasure then reapplies everything from the stored base values, so repeated
 * passes never compound. Padding and text size must be recorded through scaleView and
 * scaleTextSize before beforeMeasure can rescale them.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.tortano.epaper.android.uni.R;

/**
 * Scales a view's size, padding, margins and text size by the screen's smallest width against
 * the design width given in the layout (app:ds_designWidth, in dp; 0 = no scaling). Sizes to scale
 * are app:ds_width / app:ds_height; the view's own padding, margins and text size are scaled too.
 * The values read at construction are kept, so a configuration change rescales from them.
 */
public class DimenScaler {

    protected final float designWidthDp;
    protected final float width, height;
    /**
     * Screen smallest width over design width, or 1 when no design width is set.
     */
    protected float factor = 1f;
    protected int[] basePadding;
    protected float baseTextSize = -1f;
    protected int[] baseMargins;
    /**
     * False while padding, text size or margins still need the current factor.
     */
    protected boolean applied;

    protected DimenScaler(float designWidthDp, float width, float height) {
        this.designWidthDp = designWidthDp;
        this.width = width;
        this.height = height;
    }

    public static DimenScaler fromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DimenScaler);
        DimenScaler scaler = new DimenScaler(a.getFloat(R.styleable.DimenScaler_ds_designWidth, 0f),
                a.getDimension(R.styleable.DimenScaler_ds_width, 0f),
                a.getDimension(R.styleable.DimenScaler_ds_height, 0f));
        a.recycle();
        // The factor is computed right away, so scaleView and the measure specs already use the
        // current screen.
        scaler.updateDisplayMetrics(context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
        return scaler;
    }

    public void updateDisplayMetrics(DisplayMetrics metrics, Configuration configuration) {
        // Falls back to the shorter pixel side in dp when the configuration gives no smallest
        // width: 1080 px at density 3 gives 360.
        float smallest = configuration.smallestScreenWidthDp > 0 ? configuration.smallestScreenWidthDp
                : Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        // Example: a design width of 360 on a 600 dp screen gives 600 / 360 ≈ 1.67, so 24 px of
        // padding becomes 40.
        float newFactor = designWidthDp > 0 ? smallest / designWidthDp : 1f;
        if (newFactor != factor) {
            factor = newFactor;
            applied = false;
        }
    }

    public void scaleView(View view) {
        // Recorded before scaling, so later rescaling always starts from the layout's own padding.
        basePadding = new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
        applyPadding(view);
    }

    public void scaleTextSize(TextView view) {
        // getTextSize is in pixels, hence the pixel unit when setting the size back.
        baseTextSize = view.getTextSize();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * factor);
    }

    public int scaleWidthMeasureSpec(View view, int widthMeasureSpec) {
        // A set ds_width forces an exact size: 100 px at factor 1.5 gives exactly 150. Otherwise
        // the incoming spec passes through unchanged.
        return width > 0 ? View.MeasureSpec.makeMeasureSpec(Math.round(width * factor), View.MeasureSpec.EXACTLY) : widthMeasureSpec;
    }

    public int scaleHeightMeasureSpec(View view, int heightMeasureSpec) {
        return height > 0 ? View.MeasureSpec.makeMeasureSpec(Math.round(height * factor), View.MeasureSpec.EXACTLY) : heightMeasureSpec;
    }

    /** Margins are known only once the view has layout params; a new factor is applied here. */
    public void beforeMeasure(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Margins are read only once, so already scaled margins are never taken as a new base.
        if (lp instanceof ViewGroup.MarginLayoutParams && baseMargins == null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            baseMargins = new int[]{mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin};
            applied = false;
        }
        // Skips the work on later measure passes until the factor or the recorded margins change.
        if (applied) {
            return;
        }
        applied = true;
        applyPadding(view);
        // baseTextSize stays -1 until scaleTextSize has recorded it.
        if (baseTextSize >= 0 && view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * factor);
        }
        if (baseMargins != null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMargins(scale(baseMargins[0]), scale(baseMargins[1]), scale(baseMargins[2]), scale(baseMargins[3]));
        }
    }

    private void applyPadding(View view) {
        if (basePadding != null) {
            view.setPadding(scale(basePadding[0]), scale(basePadding[1]), scale(basePadding[2]), scale(basePadding[3]));
        }
    }

    private int scale(int px) {
        // Rounded to the nearest pixel, so 5 px at 1.5 gives 8.
        return Math.round(px * factor);
    }
}
