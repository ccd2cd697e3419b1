/*
 * Error panel shown when content cannot load. After inflation it finds its icon, tip text and two
 * buttons, styles them for one of two ROM looks, and wires the buttons. setExceptionType then
 * picks the text, icon and visibility for an error case, and on the newer ROM look restarts the
 * icon's vector animation. The refresh button reaches the listener from setRefreshClickListener
 * only when a network is available, while the settings button opens the system settings screen.
 * Every view field is filled in onFinishInflate, so setExceptionType must not be called before
 * that.
 */
package com.vivo.tipssdk.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vivo.tipssdk.ResIds;
import com.vivo.tipssdk.util.LogUtil;
import com.vivo.tipssdk.util.NetworkUtils;
import com.vivo.tipssdk.util.TipsUtil2;
import com.vivo.tipssdk.util.UIUtil;

public class NetworkExceptionView extends LinearLayout {

    private LinearLayout exceptionLayout;
    private ImageView iconView;
    private TextView refreshButton;
    private TextView settingsButton;
    private TextView tipTextView;

    /**
     * Caller's refresh handler; while it is null, refresh taps do nothing.
     */
    private View.OnClickListener refreshClickListener;

    public NetworkExceptionView(Context context) {
        this(context, null);
    }

    public NetworkExceptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkExceptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void gotoNetworkSettings(Context context) {
        // Opens the general settings screen, not a network-specific one. The new-task flag lets a
        // non-activity context start it, and a missing activity or any other launch failure is
        // only logged.
        Intent intent = new Intent("android.settings.SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.errorWithDetails("NetworkExceptionView", "gotoNetWorkPage: ", e);
        }
    }

    /**
     * Applies one of two button styles based on the ROM check. Older look: 12sp text, fixed
     * 72×24dp buttons and a 16dp gap. Newer look: 16sp text, wrap-content width with a 72dp
     * minimum, 46dp height and a 23dp gap. Returns early if inflation has not run.
     */
    private void updateButtonLayout() {
        float top;
        if (refreshButton == null || settingsButton == null) {
            return;
        }
        LayoutParams refreshParams = (LayoutParams) refreshButton.getLayoutParams();
        LayoutParams settingParams = (LayoutParams) settingsButton.getLayoutParams();
        if (!TipsUtil2.isRomVersion13Plus()) {
            if (tipTextView != null) {
                // The tip is sized in dip here, while the button calls below use the one-argument
                // setTextSize, which means sp.
                tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
            refreshButton.setBackgroundResource(ResIds.DrawableRes.tips_sdk_bg_network_exception_tv);
            refreshButton.setTextSize(12.0f);
            refreshButton.setTextColor(ContextCompat.getColor(getContext(), ResIds.ColorRes.tips_sdk_more_title_color));
            refreshParams.width = TipsUtil2.dpToPx(getContext(), 72.0f);
            refreshParams.height = TipsUtil2.dpToPx(getContext(), 24.0f);

            settingsButton.setBackgroundResource(ResIds.DrawableRes.tips_sdk_bg_network_exception_tv);
            settingsButton.setTextSize(12.0f);
            settingsButton.setTextColor(ContextCompat.getColor(getContext(), ResIds.ColorRes.tips_sdk_more_title_color));
            settingParams.width = TipsUtil2.dpToPx(getContext(), 72.0f);
            settingParams.height = TipsUtil2.dpToPx(getContext(), 24.0f);
            top = 16.0f;
        } else {
            if (tipTextView != null) {
                tipTextView.setTextSize(20.0f);
            }
            refreshButton.setBackgroundResource(ResIds.DrawableRes.tips_sdk_bg_network_exception_tv_os);
            refreshButton.setTextSize(16.0f);
            refreshButton.setTextColor(ContextCompat.getColor(getContext(), ResIds.ColorRes.tips_sdk_more_title_color_os));
            refreshParams.width = LayoutParams.WRAP_CONTENT;
            refreshButton.setMinWidth(TipsUtil2.dpToPx(getContext(), 72.0F));
            refreshParams.height = TipsUtil2.dpToPx(getContext(), 46.0f);

            settingsButton.setBackgroundResource(ResIds.DrawableRes.tips_sdk_bg_network_exception_tv_os);
            settingsButton.setTextSize(16.0f);
            settingsButton.setTextColor(ContextCompat.getColor(getContext(), ResIds.ColorRes.tips_sdk_more_title_color_os));
            settingParams.width = LayoutParams.WRAP_CONTENT;
            settingsButton.setMinWidth(TipsUtil2.dpToPx(getContext(), 72.0F));
            settingParams.height = TipsUtil2.dpToPx(getContext(), 46.0f);
            top = 23.0f;
        }
        // Only the settings button gets a top margin, so the extra spacing sits above it.
        settingParams.topMargin = TipsUtil2.dpToPx(getContext(), top);
        refreshButton.setLayoutParams(refreshParams);
        settingsButton.setLayoutParams(settingParams);
    }

    /**
     * Restarts the icon's animation on the newer ROM look. Any failure, such as a drawable that is
     * not an AnimatedVectorDrawable, is silently ignored.
     */
    private void startIconAnimation() {
        try {
            if (TipsUtil2.isRomVersion13Plus() && iconView != null) {
                AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) iconView.getDrawable();
                // reset() exists only from API 23; it rewinds the animation so each start plays
                // from the first frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    drawable.reset();
                }
                drawable.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Public counterpart for callers hiding the view. It does nothing on the older look, where
     * startIconAnimation never runs, and cast failures are swallowed.
     */
    public void stopIconAnimation() {
        try {
            if (TipsUtil2.isRomVersion13Plus() && iconView != null) {
                ((AnimatedVectorDrawable) iconView.getDrawable()).stop();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        exceptionLayout = findViewById(ResIds.IdRes.ll_network_exception);
        iconView = findViewById(ResIds.IdRes.iv_exception_icon);
        UIUtil.setViewNightMode(iconView, false);
        if (TipsUtil2.isRomVersion13Plus()) {
            startIconAnimation();
        }
        refreshButton = (TextView) findViewById(ResIds.IdRes.network_exception_tv_refresh);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while offline are swallowed, so the caller's refresh runs only when the
                // device reports a usable network.
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    if (refreshClickListener != null) {
                        refreshClickListener.onClick(view);
                        return;
                    }
                }
                return;
            }
        });
        TextView textView = (TextView) findViewById(ResIds.IdRes.network_exception_tv_set);
        settingsButton = textView;
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoNetworkSettings(getContext());
            }
        });
        // Must be found before updateButtonLayout, which resizes the tip text along with the
        // buttons.
        tipTextView = (TextView) findViewById(ResIds.IdRes.tv_net_exception_tip);
        updateButtonLayout();
    }

    /**
     * Overridden to colour the inner exception layout instead of this view. Calls made before
     * inflation are ignored because the field is still null.
     */
    @Override
    public void setBackgroundResource(int id) {
        LinearLayout linearLayout = exceptionLayout;
        if (linearLayout != null) {
            linearLayout.setBackgroundResource(id);
        }
    }

    /**
     * Cases 1 and 2 show the view with their own tip string and a network-settings label on the
     * settings button. Case 3 shows the server-exception tip and hides the settings button. Any
     * other value hides the whole view. On the older look every shown case uses one shared icon.
     * On the newer look case 1 gets its own icon, cases 2 and 3 share another, and the animation
     * restarts.
     */
    public void setExceptionType(int exceptionType) {
        switch (exceptionType) {
            case 1:
                setVisibility(View.VISIBLE);
                tipTextView.setText(ResIds.StringRes.tips_sdk_net_no_connect);
                settingsButton.setText(ResIds.StringRes.tips_sdk_set_net);
                if (!TipsUtil2.isRomVersion13Plus()) {
                    iconView.setImageResource(ResIds.DrawableRes.tips_sdk_icon_network_exception);
                    break;
                } else {
                    iconView.setImageResource(ResIds.DrawableRes.tips_sdk_icon_net_no_connect);
                    // Called after the image is set so the animation runs on the new drawable
                    // rather than the old one.
                    startIconAnimation();
                    break;
                }
            case 2:
                setVisibility(View.VISIBLE);
                tipTextView.setText(ResIds.StringRes.tips_sdk_error_net);
                settingsButton.setText(ResIds.StringRes.tips_sdk_set_net);
                if (!TipsUtil2.isRomVersion13Plus()) {
                    iconView.setImageResource(ResIds.DrawableRes.tips_sdk_icon_network_exception);
                    break;
                } else {
                    iconView.setImageResource(ResIds.DrawableRes.tips_sdk_icon_network_exception_os);
                    startIconAnimation();
                    break;
                }
            case 3:
                setVisibility(View.VISIBLE);
                tipTextView.setText(ResIds.StringRes.tips_sdk_server_exception_tip);
                settingsButton.setVisibility(View.GONE);
                if (!TipsUtil2.isRomVersion13Plus()) {
                    iconView.setImageResource(ResIds.DrawableRes.tips_sdk_icon_network_exception);
                    break;
                } else {
                    iconView.setImageResource(ResIds.DrawableRes.tips_sdk_icon_network_exception_os);
                    startIconAnimation();
                    break;
                }
            default:
                setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null disables refresh.
     */
    public void setRefreshClickListener(View.OnClickListener onClickListener) {
        refreshClickListener = onClickListener;
    }
}
