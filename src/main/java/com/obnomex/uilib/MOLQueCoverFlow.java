/*
 * Turns touch gestures into a single scroll offset, read along the vertical axis in portrait and
 * the horizontal axis in landscape, and animates flings and releases with a Scroller. onTouchEvent
 * hands each event to a GestureDetector whose callbacks are this view's own onScroll and onFling,
 * then calls settle when a single-pointer gesture ends. onMeasure records the size and picks
 * layoutMode and visibleCount from the orientation, which the gesture callbacks then read. Drawing
 * happens only in the layout editor, where three outline rectangles are stroked.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class MOLQueCoverFlow extends View implements GestureDetector.OnGestureListener {

    // ------------------------------------------------------------------------
    protected RectF frameRect=new RectF();

    protected Rect clipRect=new Rect();
    protected Paint fillPaint=new Paint();

    protected float centerScale=1.0f;
    protected float scaleStep=0.94f;
    protected float sideScale=0.65f;
    protected float maxScale=1f;
    protected float minScale=0.56f;
    protected float sideFactor=0.4f;
    protected float edgeScale=0.8f;

    /**
     * True once a fling or settle animation has been started and false again as soon as a drag
     * moves the offset; settle returns early while it is true.
     */
    protected boolean isScrolling;
    protected float scrollOffset=0;

    /**
     * Scales finger distance into offset change: a 40 px drag moves the offset by 20.
     */
    protected float scrollFactor = 0.5f;

    /**
     * Holds the last delta accepted by queueDelta; only its sign is compared.
     */
    protected float pendingDelta = 0;

    protected int viewWidth;
    protected int viewHeight;

    /**
     * 4 in portrait and 6 in landscape, set in onMeasure.
     */
    protected int visibleCount=4;
    protected int itemSpacing=20;

    protected Scroller scroller;

    protected GestureDetector gestureDetector;

    // ------------------------------------------------------------------------
    public MOLQueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // ------------------------------------------------------------------------
    public MOLQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor (isInEditMode) no GestureDetector is built; the Scroller is created
        // in both cases.
        gestureDetector=(isInEditMode()) ? null : new GestureDetector(getContext(),this);
        scroller=new Scroller(getContext());
    }

    // ------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so a fling detected on ACTION_UP has already set
        // isScrolling when settle runs, and settle then leaves the fling alone; a release while
        // more than one pointer is down does not settle.
        boolean ret=gestureDetector.onTouchEvent(event);
        if(event.getPointerCount()==1) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    settle();
            }
        }
        return ret;
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth=getMeasuredWidth();
        viewHeight=getMeasuredHeight();
        // Orientation comes from the resource configuration, not from the measured size, so a wide
        // view in portrait still uses the vertical axis.
        int orientation=getResources().getConfiguration().orientation;
        if (orientation==Configuration.ORIENTATION_LANDSCAPE){
            layoutMode=2;
            visibleCount=6;
        }
        else{
            layoutMode=1;
            visibleCount=4;
        }

    }

    // ------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isInEditMode()) {
            // Edit-mode preview: outerRect green at 3 px, then secondaryRect blue and selectedRect
            // red at 2 px; outside edit mode nothing is drawn beyond the base View.
            debugPaint.setStyle(Paint.Style.STROKE);
            debugPaint.setStrokeWidth(3);
            debugPaint.setColor(Color.GREEN);
            canvas.drawRect(outerRect, debugPaint);

            debugPaint.setStrokeWidth(2);
            debugPaint.setColor(Color.BLUE);
            canvas.drawRect(secondaryRect, debugPaint);

            debugPaint.setColor(Color.RED);
            canvas.drawRect(selectedRect,debugPaint);

        }
    }

    // ------------------------------------------------------------------------
    protected int layoutMode=0;

    /**
     * Accepts a delta only when it starts or reverses the direction of the pending one: with
     * pendingDelta -5, -3 is dropped while +3 is stored and posted, and a pending 0 accepts
     * anything. synchronized guards pendingDelta against concurrent callers, and post runs the
     * runnable on the UI thread.
     */
    protected synchronized void queueDelta(float delta) {
        if(pendingDelta<0 && delta<0) return;
        if(pendingDelta>0 && delta>0) return;

        pendingDelta=delta;
        ScrollRunnable scrollRun=new ScrollRunnable(delta);
        post(scrollRun);
    }

    // ------------------------------------------------------------------------
    class ScrollRunnable implements Runnable {
        private float delta=0;

        public ScrollRunnable(float delta) {
            this.delta=delta;
        }

        @Override()
        public void run() {
        }
    }

    // ------------------------------------------------------------------------
    protected float clampOffset(float offs) {
        int maxInt=0;
        if(offs>maxInt) return(maxInt);
        int minInt=0;
        if(offs<minInt) return(minInt);
        return(offs);
    }

    // ------------------------------------------------------------------------
    @Override()
    public boolean onDown(MotionEvent e) {
        // Returning true makes onTouchEvent consume ACTION_DOWN, so the view keeps receiving the
        // rest of the gesture.
        return true;
    }

    // ------------------------------------------------------------------------
    @Override()
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(layoutMode==1) {
            // Portrait uses the vertical velocity (velocityY), landscape the horizontal (velocityX), both
            // scaled by scrollFactor. Example: 2000 px/s becomes 1000.
            int fl = Math.round(scrollFactor * velocityY);

            int minY = Math.round(clampOffset(Integer.MIN_VALUE));
            int maxY = Math.round(clampOffset(Integer.MAX_VALUE));

            int cy = Math.round(scrollOffset);

            // The offset travels along the Scroller's x axis in both modes, with zero for every y
            // argument; the bounds come from clamping the integer extremes.
            scroller.fling(cy, 0, fl, 0, minY, maxY, 0, 0);
        }
        else{
            int fl = Math.round(scrollFactor * velocityX);

            int minY = Math.round(clampOffset(Integer.MIN_VALUE));
            int maxY = Math.round(clampOffset(Integer.MAX_VALUE));

            int cy = Math.round(scrollOffset);

            scroller.fling(cy, 0, fl, 0, minY, maxY, 0, 0);
        }

        // Marks the animation so the settle call from the same ACTION_UP returns without replacing
        // the fling.
        isScrolling=true;
        postInvalidate();

        return true;
    }

    // ------------------------------------------------------------------------
    @Override()
    public void onLongPress(MotionEvent e) {
    }

    // ------------------------------------------------------------------------
    @Override()
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A drag clears the animation flag so the following release can settle.
        isScrolling=false;

        if(layoutMode==1) {
            float lastOffset = scrollOffset;
            // distanceY is previous minus current position, so subtracting makes the offset follow
            // the finger: a downward move of 40 px gives distanceY -40 and, with scrollFactor 0.5,
            // an offset change of +20.
            scrollOffset -= scrollFactor * distanceY;
            scrollOffset = clampOffset(scrollOffset);
            // Only a real change after clamping queues a delta and redraws.
            if (lastOffset != scrollOffset) {
                float pixDelta = scrollOffset - lastOffset;
                queueDelta(pixDelta);
                postInvalidate();
            }
        }
        else{
            float lastOffset = scrollOffset;
            scrollOffset -= scrollFactor * distanceX;
            scrollOffset = clampOffset(scrollOffset);
            if (lastOffset != scrollOffset) {
                float pixDelta = scrollOffset - lastOffset;
                queueDelta(pixDelta);
                postInvalidate();
            }
        }

        return true;
    }

    // ------------------------------------------------------------------------
    @Override()
    public void onShowPress(MotionEvent e) {
    }

    // ------------------------------------------------------------------------
    @Override()
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap counts as handled only inside selectedRect; anywhere else false is returned.
        if(selectedRect.contains(e.getX(),e.getY())) {
            return(true);
        }
        return false;
    }

    // ------------------------------------------------------------------------
    protected void settle() {
        if (isScrolling) {
            return;
        }
        float newScroll=(0 * 100f);

        // If the rounded offset already equals the target, the offset is snapped to it and redrawn
        // with no animation.
        int cx = Math.round(scrollOffset);
        int maxX = (int)newScroll;
        int dx = maxX - cx;
        if (dx == 0) {
            scrollOffset = newScroll;
            isScrolling = false;
            postInvalidate();
            return;
        }

        // Distances up to 100 either way animate in 500 ms; larger ones take 1500 ms. Example:
        // offset 30 gives dx -30 and 500 ms, offset 300 gives dx -300 and 1500 ms.
        int dur = Math.abs(dx) <= 100 ? 500 : 1500;

        scroller.startScroll(cx, 0, dx, 0, dur);

        isScrolling = true;
        postInvalidate();
    }

    // ------------------------------------------------------------------------
    protected RectF secondaryRect=new RectF();
    protected RectF outerRect=new RectF();

    protected RectF selectedRect=new RectF();

    Paint debugPaint=new Paint();

}
