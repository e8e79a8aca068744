/*
 * A DrawerLayout that remembers whether a child has asked it not to intercept touches. For
 * multi-pointer events it lifts that request for the duration of the dispatch, so the drawer
 * layout can intercept them, and then restores it.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class FixedDrawerLayout extends DrawerLayout
{
    private boolean disallowIntercept;
    
    public FixedDrawerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.disallowIntercept = false;
    }
    
    public FixedDrawerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.disallowIntercept = false;
    }
    
    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        // Single-pointer events, and events with no disallow request in force, pass through
        // unchanged.
        if (motionEvent.getPointerCount() > 1 && this.disallowIntercept) {
            this.requestDisallowInterceptTouchEvent(false);
            final boolean handled = super.dispatchTouchEvent(motionEvent);
            // Restoring goes through the override, so the field reads true again for the next
            // event.
            this.requestDisallowInterceptTouchEvent(true);
            return handled;
        }
        return super.dispatchTouchEvent(motionEvent);
    }
    
    @Override
    public void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        // Recorded before the superclass call, so dispatchTouchEvent can tell whether a child's
        // request is in force.
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
