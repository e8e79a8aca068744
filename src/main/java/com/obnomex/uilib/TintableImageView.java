/*
 * Reads an optional tint color list from the view's XML attributes and, each time the drawable
 * state changes, applies the color for the current state as a color filter on the image. Both
 * constructors read the same attribute, and the three-argument one also passes defStyle as the
 * default style attribute.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import de.tortano.epaper.android.uni.R;

public class TintableImageView  extends AppCompatImageView {
	/**
	 * Set only at construction; a null or non-stateful list leaves the color filter as it is.
	 */
	private ColorStateList tintColorList;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, 0, 0);

		// Null when the attribute is absent, which disables tinting.
		tintColorList = a.getColorStateList(R.styleable.TintableImageView_tintColor);

		a.recycle();
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Passing defStyle as defStyleAttr lets a theme attribute supply the tint when the layout
		// gives none.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
		tintColorList = a.getColorStateList(R.styleable.TintableImageView_tintColor);

		a.recycle();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Example: for a list with a pressed and a default color, pressing the view triggers this
		// and getColorForState returns the pressed color; 0 is returned only when no entry
		// matches. A single plain color is not stateful, so it is never applied here.
		if (tintColorList!=null && tintColorList.isStateful()) {
			setColorFilter(tintColorList.getColorForState(getDrawableState(), 0));
		}
	}
}
