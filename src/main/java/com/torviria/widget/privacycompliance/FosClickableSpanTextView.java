/*
 * Makes the span text view give its body text a separate state color alongside the span color.
 * initColors picks the state color resource by ROM version and sets it as the text color.
 * updateSystemColor takes both colors from the dynamic palette, or falls back to defaultColor and
 * re-runs initColors.
 */
package com.torviria.widget.privacycompliance;

import android.content.Context;
import android.util.AttributeSet;

import com.torviria.core.utils.VResUtils;
import com.torviria.core.utils.VRomVersionUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.vivo.privacycompliance.R;

public class FosClickableSpanTextView extends ClickableSpanTextView {
    public FosClickableSpanTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FosClickableSpanTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initColors() {
        // ROM version 6.0 and above uses the vos6_0 color, and anything lower uses vos5_0. For
        // example, version 5.5 gets vos5_0. This runs from the base constructor through initView.
        if (VRomVersionUtils.getMergedRomVersion(context) >= 6.0f) {
            stateColor = VResUtils.getColor(context, R.color.origin_privacy_view_state_color_vos6_0);
        } else {
            stateColor = VResUtils.getColor(context, R.color.origin_privacy_view_state_color_vos5_0);
        }
        setTextColor(stateColor);
    }

    @Override
    public void updateSystemColor() {
        VThemeIconUtils.setSystemColorOS4(getContext(), followSystemColor, new VThemeIconUtils.ISystemColorRom14() {

            @Override
            public void setMyDynamicColor() {
                // In day mode, spans use primary index 40 and text uses neutral index 10. The
                // night callback below uses 80 and 90.
                currentColor = VThemeIconUtils.getMyDynamicColorByType(context,
                        VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_40);
                stateColor = VThemeIconUtils.getMyDynamicColorByType(context,
                        VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_10);
                setTextColor(stateColor);
            }

            @Override
            public void setMyDynamicColorNightMode() {
                currentColor = VThemeIconUtils.getMyDynamicColorByType(context,
                        VThemeIconUtils.MY_PRIMARY, VThemeIconUtils.MY_INDEX_80);
                stateColor = VThemeIconUtils.getMyDynamicColorByType(context,
                        VThemeIconUtils.MY_NEUTRAL, VThemeIconUtils.MY_INDEX_90);
                setTextColor(stateColor);
            }

            @Override
            public void setViewDefaultColor() {
                // Restores the default span color and re-runs initColors, so the text returns to
                // the resource state color.
                currentColor = defaultColor;
                initColors();
            }
        });
    }
}
