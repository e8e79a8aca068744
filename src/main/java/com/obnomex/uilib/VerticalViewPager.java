/*
 * Makes a ViewPager page vertically by swapping the x and y of touch events before the horizontal
 * pager logic sees them. A page transformer undoes the horizontal slide and moves pages along y
 * instead, and overscroll effects are turned off.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new SlidePageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/**
	 * position is a page's offset from the current page in page widths: 0 is current, -1 and 1 are
	 * its neighbours.
	 */
	private class SlidePageTransformer implements ViewPager.PageTransformer {

		@Override
		public void transformPage(View view, float position) {
			if (position < -1) {
				view.setAlpha(0f);

			} else if (position <= 1) {
				view.setAlpha(1f);
				// Cancels the pager's horizontal placement so each page stays over the visible
				// area; at position 0.5 on a 1000px-wide page this shifts -500px.
				view.setTranslationX(view.getWidth() * -position);
				// Example: at position 0.5 with height 800 the page moves down 400px, so the next
				// page slides in from below.
				float yPosition = position * view.getHeight();
				view.setTranslationY(yPosition);

			} else {
				view.setAlpha(0f);
			}
		}
	}

	// Swaps x and y so the horizontal pager logic handles vertical swipes
	private MotionEvent rotateEvent(MotionEvent ev) {
		final float width = getWidth();
		final float height = getHeight();

		// Scaling by the aspect ratio keeps swapped points inside the view: width 1000, height
		// 2000, y 1000 gives x 500. A zero width or height makes these divisions give NaN or
		// infinity.
		final float swappedX = (ev.getY() / height) * width;
		final float swappedY = (ev.getX() / width) * height;

		// Changes the caller's event in place rather than a copy.
		ev.setLocation(swappedX, swappedY);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean intercepted = super.onInterceptTouchEvent(rotateEvent(ev));

		// Swapping twice restores the original coordinates (x becomes y/h*w, then back to x), so
		// children receive the event unchanged when it is not intercepted.
		rotateEvent(ev);

		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Unlike onInterceptTouchEvent, the event is left in swapped form after this call.
		return super.onTouchEvent(rotateEvent(ev));
	}

}
