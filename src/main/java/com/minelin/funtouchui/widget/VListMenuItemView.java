/*
 * Caps the width of a popup menu row at 280 dp. After the normal measure, a row wider than the cap
 * is measured again with an exact width equal to the cap, keeping the original height spec.
 */
package com.minelin.funtouchui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.view.menu.ListMenuItemView;

@SuppressLint("RestrictedApi")
public class VListMenuItemView extends ListMenuItemView {

    private int maxWidth = 280;

    public VListMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxWidth = dpToPx(280);
    }

    /**
     * Rounds to the nearest pixel using the system display density; at density 3.0, 280 dp gives
     * 840 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        if (measuredWidth > maxWidth) {
            int maxWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            measure(maxWidthMeasureSpec, heightMeasureSpec);
        }
    }
}
