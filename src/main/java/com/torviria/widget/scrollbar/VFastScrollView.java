/*
 * A ScrollView that hides its platform vertical scrollbar and can drive an optional FastScroller.
 * The scroller is created lazily by setFastScrollBarEnabled or setScrollBarEnabled, and the other
 * setters do nothing until one of those has run. Each layout records the vertical scroll range and
 * refreshes the scroller. Scroll changes turn overscroll past the top or growth of the range into
 * an offset for the scroller, and touches reach the scroller before ScrollView.
 */
package com.torviria.widget.scrollbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import fastscroll.FastScroller;
import fastscroll.FastScrollerBuilder;

/**
 * ScrollView with scrollbars
 */
public class VFastScrollView extends ScrollView {

    private FastScroller fastScroller = null;
    /**
     * Vertical range recorded after each layout and whenever computeScroll finds the view at the
     * top; later ranges are compared against it to detect content growth.
     */
    private int cachedScrollRange = 0;

    public VFastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollBars();
    }
    
    /**
     * Zero padding plus builder defaults; only the two enable setters call this, and they keep a
     * single instance.
     */
    private FastScroller createFastScroller() {
        FastScroller fastScroller = new FastScrollerBuilder(this)
            .setPadding(0, 0, 0, 0)
            .applyDefaults()
            .build();
        return fastScroller;
    }

    private void initScrollBars() {
        setVerticalScrollBarEnabled(false);
        setScrollContainer(true);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The range is re-read only while scrolled to the very top.
        if (getScrollY() == 0) {
            cachedScrollRange = getVerticalScrollRange();
        }
    }

    /**
     * These getters make View's protected compute methods public.
     */
    public int getHorizontalScrollOExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        // Uses the live range when the cached one exceeds the visible extent, otherwise the cached
        // value: cached 1800 with extent 1000 gives the live range, while cached 900 with extent
        // 1000 returns 900.
        if (cachedScrollRange > computeVerticalScrollExtent()) {
            return computeVerticalScrollRange();
        }
        return cachedScrollRange;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Remember the scroll range once layout is done.
        cachedScrollRange = computeVerticalScrollRange();
        // The scroller redraws against the new range; this is skipped until a scroller exists.
        if (fastScroller != null) {
            fastScroller.refresh();
        }
    }

    @Override
    protected void onScrollChanged(int newX, int newY, int old_x, int old_y) {
        super.onScrollChanged(newX, newY, old_x, old_y);

        if (fastScroller == null) {
            return;
        }

        // A negative scrollY means the view is pulled past the top, and its magnitude becomes the
        // offset: a scrollY of -30 passes 30.
        if (getScrollY() < 0) {
            fastScroller.setOverScrollOffset(-getScrollY());
        } else {
            // A current range above the cached one passes the negative difference, so cached 1800
            // and current 1850 gives -50; this can happen only when the cached range exceeds the
            // extent.
            if (getVerticalScrollRange() > cachedScrollRange) {
                fastScroller.setOverScrollOffset(cachedScrollRange - getVerticalScrollRange());
            } else {
                fastScroller.refresh();
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the scroller reports the event as handled, ScrollView never receives it.
        if (fastScroller != null && fastScroller.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setFastScrollBarEnabled(boolean enabled) {
        // A call with false still creates the scroller.
        if (fastScroller == null) {
            fastScroller = createFastScroller();
        }
        fastScroller.setFastScrollBarEnabled(enabled);
    }

    public void setFastScrollBarShow(boolean show) {
        // This does nothing until an enable setter has created the scroller.
        if (fastScroller == null) {
            return;
        }
        fastScroller.setFastScrollBarShow(show);
    }

    public void setPopupViewAnimationDelta(int paramInt) {
        if (fastScroller == null) {
            return;
        }
        fastScroller.setPopupViewAnimationDelta(paramInt);
    }

    public void setScrollBarEnabled(boolean enabled) {
        if (fastScroller == null) {
            fastScroller = createFastScroller();
        }
        fastScroller.setScrollBarEnabled(enabled);
    }

    public void setScrollBarShow(boolean show) {
        if (fastScroller == null) {
            return;
        }
        fastScroller.setScrollBarShow(show);
    }

    public void setTextPopupViewEnabled(boolean enabled) {
        if (fastScroller == null) {
            return;
        }
        fastScroller.setTextPopupViewEnabled(enabled);
    }
}
