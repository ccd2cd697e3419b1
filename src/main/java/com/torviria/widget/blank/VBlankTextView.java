/*
 * Text view for blank-state pages that keeps the resource id behind its android:textColor. When
 * dynamic color support is enabled, it reapplies that color after a uiMode change so the resource
 * resolves against the new configuration.
 */
package com.torviria.widget.blank;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torviria.core.utils.VNightModeUtils;

import support.DynamicColorSupport;

/* VBlankTextView 空白提示页面控件*/
public class VBlankTextView extends TextView {
    private int textColorResId = 0;
    /**
     * Kept so onConfigurationChanged reacts only to uiMode changes, not to other configuration
     * changes.
     */
    private int lastUiMode = 0;
    private boolean dynamicColorEnabled = false;

    public VBlankTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VBlankTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //动态色/深浅色状态切换支持
        dynamicColorEnabled = DynamicColorSupport.isEnabled();
        lastUiMode = context.getResources().getConfiguration().uiMode;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VBlankTextView);
        // Stays 0 when textColor is absent or is not a resource reference, and then no reload
        // happens.
        textColorResId = typedArray.getResourceId(R.styleable.VBlankTextView_android_textColor, 0);
        //设置夜间模式
        VNightModeUtils.setNightMode(this, 0);
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //uiMode 变化时重新加载文字颜色
        if (dynamicColorEnabled && lastUiMode != newConfig.uiMode) {
            lastUiMode = newConfig.uiMode;
            if (textColorResId != 0) {
                // Resolving the resource again picks the variant for the new uiMode, such as a
                // night-mode color.
                setTextColor(getContext().getResources().getColor(textColorResId));
            }
        }

    }
}
