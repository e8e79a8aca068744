/*
 * Sizes an image view so that its height follows the drawable's aspect ratio at the width it is
 * given, and stretches the image to fill exactly those bounds.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for a cover ("folder"): its height follows the image's aspect ratio at the width it
 * is given.
 */
public class FitFolderImageView extends ImageView {

    public FitFolderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    public FitFolderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Falls back to ImageView's own measuring when there is no drawable, no intrinsic width
        // (which avoids dividing by zero) or no width limit.
        if (d == null || d.getIntrinsicWidth() <= 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: 300 px wide with a 600x800 drawable gives 300 x 800 / 600 = 400 px; the height
        // spec is not consulted.
        int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
