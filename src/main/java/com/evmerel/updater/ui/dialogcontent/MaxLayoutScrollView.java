/*
 * ScrollView that caps its own measured height and width at limits read from styled attributes or
 * set through setMaxHeight. onMeasure swaps each incoming measure spec for an AT_MOST spec bounded
 * by the cap; a cap of zero or less leaves that dimension to the parent's spec unchanged.
 */
package com.evmerel.updater.ui.dialogcontent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.evmerel.updater.AppResources;

public class MaxLayoutScrollView extends ScrollView {

    /**
     * Pixel caps; 0 means no cap.
     */
    private int maxHeight;
    private int maxWidth;

    public MaxLayoutScrollView(Context context) {
        this(context, null);
    }

    public MaxLayoutScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxLayoutScrollView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public MaxLayoutScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Index 0 of the styleable array supplies the maximum height and index 1 the maximum
        // width; the current field value (0) is the default when an attribute is absent.
        final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.LogoStyleable.MaxLayoutScrollView);
        // getLayoutDimension can also return the negative MATCH_PARENT or WRAP_CONTENT constants,
        // which fail the > 0 checks in onMeasure and so disable the cap.
        maxHeight = a.getLayoutDimension(0, maxHeight);
        maxWidth = a.getLayoutDimension(1, maxWidth);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets content smaller than the cap keep its own size. The parent's original spec
        // size is kept when it is tighter than the cap.
        if (maxHeight > 0) {
            // With a 300px cap: a parent spec of EXACTLY 500 becomes AT_MOST 300, AT_MOST 200
            // stays AT_MOST 200, and UNSPECIFIED becomes AT_MOST 300.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? maxHeight : Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.AT_MOST);
        }
        if (maxWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? maxWidth : Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Passing 0 removes the height cap; the new value applies at the next measure pass, since no
     * relayout is requested here.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
