/*
 * Lays out a row of buttons side by side and switches to a vertical stack when they do not fit.
 * onMeasure first measures the row with an AT_MOST width. If the platform marks that result as too
 * small, setStacked changes the orientation, gravity, spacer visibility and child order, and the
 * bar is measured again at the real width. lastWidth remembers the previous width, so a later,
 * wider pass can undo the stacking. Each pass also recomputes the minimum height from the first
 * visible child, and when stacked, also from the second.
 */
package com.minelin.funtouchui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.evmerel.updater.R;

public class VButtonBarLayout extends LinearLayout {
    /**
     * Read from the allowStacking attribute and true when the attribute is absent. When false, the
     * bar never stacks and onMeasure leaves lastWidth untouched.
     */
    private boolean allowStacking;
    /**
     * Width seen on the previous measure pass while stacking is allowed; the starting value of -1
     * makes any first width count as growth.
     */
    private int lastWidth = -1;
    private int minHeight = 0;

    public VButtonBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonBarLayout);
        saveAttributeDataForStyleable(context, R.styleable.ButtonBarLayout, attrs, a, 0, 0);
        this.allowStacking = a.getBoolean(R.styleable.ButtonBarLayout_allowStacking, true);
        a.recycle();
    }

    /**
     * Returns the index of the first child at or after fromIndex whose visibility is 0 (VISIBLE).
     * Returns -1 if there is none or fromIndex is past the end.
     */
    private int findFirstVisibleChild(int fromIndex) {
        int count = getChildCount();
        for (int i = fromIndex; i < count; i++) {
            if (getChildAt(i).getVisibility() == 0) {
                return i;
            }
        }
        return -1;
    }

    private boolean isStacked() {
        return getOrientation() == 1;
    }

    /**
     * Orientation 1 is vertical. Stacked bars use centre gravity (17) and unstacked ones use
     * bottom gravity (80). The spacer is GONE (8) when stacked and otherwise INVISIBLE (4), so it
     * still takes space. Bringing children to the front from the second-to-last down to the first
     * reverses their order, so each switch flips it: A, B, C becomes A, C, B and then C, B, A.
     */
    private void setStacked(boolean stacked) {
        setOrientation(stacked ? 1 : 0);
        setGravity(stacked ? 17 : 80);
        View spacer = findViewById(R.id.spacer);
        if (spacer != null) {
            spacer.setVisibility(stacked ? 8 : 4);
        }
        for (int i = getChildCount() - 2; i >= 0; i--) {
            bringChildToFront(getChildAt(i));
        }
    }

    @Override
    public int getMinimumHeight() {
        return Math.max(this.minHeight, super.getMinimumHeight());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int childHeightSpec = heightSpec;
        int widthSize = MeasureSpec.getSize(widthSpec);
        if (this.allowStacking) {
            // Only growth undoes stacking, so the following measure can test the horizontal row
            // again at the new width.
            if (widthSize > this.lastWidth && isStacked()) {
                setStacked(false);
            }
            this.lastWidth = widthSize;
        }
        int initialWidthSpec;
        boolean needsRemeasure;
        if (!isStacked() && MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
            // measure with AT_MOST first to find out whether the buttons fit side by side
            initialWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, Integer.MIN_VALUE);
            needsRemeasure = true;
        } else {
            initialWidthSpec = widthSpec;
            needsRemeasure = false;
        }
        super.onMeasure(initialWidthSpec, childHeightSpec);
        // The top byte of the measured width and state holds state flags; 0x01000000 is the
        // too-small flag, set when the AT_MOST pass could not fit the row.
        if (this.allowStacking && !isStacked() && (getMeasuredWidthAndState() & -16777216) == 16777216) {
            // too small to lay out horizontally
            setStacked(true);
            super.onMeasure(widthSpec, childHeightSpec);
        } else if (needsRemeasure) {
            // The first pass used AT_MOST, so the bar is measured again with the exact spec to
            // fill the given width.
            super.onMeasure(widthSpec, childHeightSpec);
        }
        int childCount = 0;
        int firstVisibleChildIndex = findFirstVisibleChild(0);
        if (firstVisibleChildIndex >= 0) {
            View firstVisibleChild = getChildAt(firstVisibleChildIndex);
            LinearLayout.LayoutParams firstVisibleParams = (LinearLayout.LayoutParams) firstVisibleChild.getLayoutParams();
            // Despite its name, childCount holds a height in pixels here: top padding plus the
            // first visible child's height and its vertical margins.
            childCount = 0 + getPaddingTop() + firstVisibleChild.getMeasuredHeight() + firstVisibleParams.topMargin + firstVisibleParams.bottomMargin;
            if (!isStacked()) {
                childCount += getPaddingBottom();
            } else {
                int visibleChildIndex = findFirstVisibleChild(firstVisibleChildIndex + 1);
                if (visibleChildIndex >= 0) {
                    // When stacked, adds the second visible child's top padding plus 16 dp, so the
                    // minimum height shows part of the next button; at density 2.0 the 16 dp is 32
                    // px.
                    childCount += getChildAt(visibleChildIndex).getPaddingTop() + ((int) (getResources().getDisplayMetrics().density * 16.0f));
                }
            }
        }
        // The minimum height is set only when it changes, because setMinimumHeight requests a new
        // layout.
        if (ViewCompat.getMinimumHeight(this) != childCount) {
            setMinimumHeight(childCount);
        }
    }

    /**
     * Turning stacking off while vertical restores the horizontal order at once; any change
     * requests a layout so onMeasure applies it.
     */
    public void setAllowStacking(boolean allowStacking) {
        if (this.allowStacking != allowStacking) {
            this.allowStacking = allowStacking;
            if (!this.allowStacking && getOrientation() == 1) {
                setStacked(false);
            }
            requestLayout();
        }
    }
}
