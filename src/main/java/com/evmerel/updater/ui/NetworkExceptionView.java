/*
 * Builds the error panel shown when a load fails: a tip text, an icon, a retry button and a button
 * that opens network settings. The constructor inflates one of two layouts depending on
 * APIVersionUtils.isOcean and attaches click handlers to either the wrapper containers or the text
 * views. It gives both buttons one common width and enlarges the text on pads. Callers register a
 * refresh listener with setRefreshClickListener and then call setExceptionType or
 * setExceptionTypeAuto. These pick the tip and icon and, in the isOcean layout, restart the icon's
 * AnimatedVectorDrawable; stopAnimation halts it.
 */
package com.evmerel.updater.ui;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.UiUtils;
import com.vivo.widget.common.AnimRelativeLayout;

public class NetworkExceptionView extends LinearLayout {
    private static final String TAG = "Updater/NetworkExceptionView";
    /**
     * Types for setExceptionType: NOT_SERVE and SERVER_ERROR share the same tip and icon, and
     * NORMAL hides the view.
     */
    public static final int TYPE_NETWORK_NORMAL = 0;
    public static final int TYPE_NETWORK_NOT_CONNECTED = 1;
    public static final int TYPE_NETWORK_NOT_SERVE = 2;
    public static final int TYPE_SERVER_ERROR = 3;

    private ViewGroup mRootView;
    private ImageView mIvExceptionIcon;
    private TextView mSetNetworkTv;
    /**
     * Supplied by the host; the retry buttons forward to it only while a network connection
     * exists.
     */
    private View.OnClickListener mRefreshClickListener;
    private TextView mTvTip;
    private AnimRelativeLayout mWrapRefresh;
    private AnimRelativeLayout mSetNetworkWrap;

    public NetworkExceptionView(Context context) {
        this(context, null);
    }

    public NetworkExceptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkExceptionView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated with this view as its parent, so its views become children here
        // and findViewById on this or on view finds the same ones.
        View view = LayoutInflater.from(context).inflate(APIVersionUtils.isOcean() ? R.layout.layout_network_exception_rom13 : R.layout.layout_network_exception, this);
        mRootView = view.findViewById(R.id.network_exception);
        mIvExceptionIcon = view.findViewById(R.id.iv_exception_icon);
        UiUtils.setNightMode(mIvExceptionIcon,0);
        TextView mRefreshTv = view.findViewById(R.id.network_exception_tv_refresh);
        mSetNetworkTv = view.findViewById(R.id.network_exception_tv_set);
        mTvTip = findViewById(R.id.tv_net_exception_tip);
        // In the isOcean layout the clickable targets are the AnimRelativeLayout wrappers around
        // the texts; otherwise the text views themselves take the clicks.
        if (APIVersionUtils.isOcean()) {
            mWrapRefresh = view.findViewById(R.id.network_exception_wrap_refresh);
            mWrapRefresh.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection the click does nothing, so the host's reload runs only
                    // when a network is available.
                    if (!CommonUtils.isNetworkConnect(getContext())) {
                        return;
                    }
                    if (mRefreshClickListener != null) {
                        mRefreshClickListener.onClick(v);
                    }
                }
            });
            mSetNetworkWrap = view.findViewById(R.id.network_exception_wrap_set);
            mSetNetworkWrap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoNetWorkpage(context);
                }
            });
            UiUtils.setFontWeight(mRefreshTv, 70);
            UiUtils.setFontWeight(mSetNetworkTv, 70);
            UiUtils.setFontWeight(mTvTip, 60);
        } else {
            mRefreshTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CommonUtils.isNetworkConnect(getContext())) {
                        return;
                    }
                    if (mRefreshClickListener != null) {
                        mRefreshClickListener.onClick(v);
                    }
                }
            });
            mSetNetworkTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    gotoNetWorkpage(context);
                }
            });
        }

        final boolean isOcean = APIVersionUtils.isOcean();
        // Each button's width is its measured label width plus the padding on both sides. The
        // final width is the largest of these two values and the layout's minimum, so both buttons
        // match. For example, labels of 120 and 90 pixels with 16 pixels of padding give 152 and
        // 122, and a 200 pixel minimum yields 200 for both; a 220 pixel label would raise both to
        // 252.
        int set_max_width = (int) mSetNetworkTv.getPaint().measureText(mSetNetworkTv.getText().toString())
                + getResources().getDimensionPixelSize(R.dimen.network_exception_tv_padding) * 2;
        int max_width = getResources().getDimensionPixelSize(isOcean ? R.dimen.network_exception_wrap_min_width_rom13: R.dimen.network_exception_wrap_min_width);
        int max = Math.max(max_width, set_max_width);
        int refresh_max_width = (int) mRefreshTv.getPaint().measureText(mRefreshTv.getText().toString())
                + getResources().getDimensionPixelSize(R.dimen.network_exception_tv_padding) * 2;
        int btn_width = Math.max(max, Math.max(refresh_max_width, max_width));
        // The casts require the text views to sit in a RelativeLayout when ISEXPORT is set, and
        // the isOcean wrappers or the text views to sit in a LinearLayout otherwise; any other
        // parent makes the cast throw.
        if (ConstantsUtils.ISEXPORT) {
            RelativeLayout.LayoutParams setLp = (RelativeLayout.LayoutParams) mSetNetworkTv.getLayoutParams();
            setLp.width = btn_width;
            RelativeLayout.LayoutParams refreshLp = (RelativeLayout.LayoutParams) mRefreshTv.getLayoutParams();
            refreshLp.width = btn_width;
        } else {
            // The width is changed inside the params object the view already holds;
            // setLayoutParams is not called.
            LayoutParams lp = (LayoutParams) (isOcean ? mSetNetworkWrap : mSetNetworkTv).getLayoutParams();
            lp.width = btn_width;
            LayoutParams lpr = (LayoutParams) (isOcean ? mWrapRefresh : mRefreshTv).getLayoutParams();
            lpr.width = btn_width;
        }

        // pad 版本，修改文字大小和字重
        if (APIVersionUtils.isPad()) {
            mTvTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mSetNetworkTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mRefreshTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            UiUtils.setFontWeight(mSetNetworkTv, 70);
            UiUtils.setFontWeight(mTvTip, 70);
            UiUtils.setFontWeight(mRefreshTv, 70);
        }
    }

    private void gotoNetWorkpage(Context context) {
        JumpUtils.jumpToConnectNetwork(context);
    }

    public void setRefreshClickListener(OnClickListener listener) {
        mRefreshClickListener = listener;
    }

    /**
     * Overridden to paint the inflated root rather than this outer LinearLayout, so callers
     * recolor the panel's inner content.
     */
    @Override
    public void setBackgroundResource(int backgroundId) {
        mRootView.setBackgroundResource(backgroundId);
    }

    /**
     * NORMAL and any unknown type hide the whole view. The error types show it and restart the
     * icon animation.
     */
    public void setExceptionType(int type) {
        switch (type) {
            case TYPE_NETWORK_NORMAL:
                setVisibility(View.GONE);
                break;
            case TYPE_NETWORK_NOT_CONNECTED:
                setVisibility(View.VISIBLE);
                mTvTip.setText(R.string.net_no_connect);
                // 海洋版本，使用AnimatedVectorDrawable
                if (APIVersionUtils.isOcean()) {
                    mIvExceptionIcon.setImageResource(R.drawable.icon_net_no_connect_13);
                } else {
                    // Outside the isOcean layout, export builds also show the generic exception
                    // icon when there is no connection.
                    if(ConstantsUtils.ISEXPORT){
                        mIvExceptionIcon.setImageResource(R.drawable.icon_network_exception);
                    } else {
                        mIvExceptionIcon.setImageResource(R.drawable.icon_net_no_connect);
                    }
                }
                // Called after setImageResource, since startAnimation animates whatever drawable
                // the icon holds at that moment.
                startAnimation();
                break;
            case TYPE_SERVER_ERROR:
            case TYPE_NETWORK_NOT_SERVE:
                setVisibility(View.VISIBLE);
                mTvTip.setText(R.string.error_net);
                // 海洋版本，使用AnimatedVectorDrawable
                if (APIVersionUtils.isOcean()) {
                    mIvExceptionIcon.setImageResource(R.drawable.icon_network_exception_13);
                } else {
                    mIvExceptionIcon.setImageResource(R.drawable.icon_network_exception);
                }
                startAnimation();
                break;
            default:
                setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 启动动画
     */
    private void startAnimation(){
        // Only the isOcean icons are animated, so the check avoids the cast for other icons. Any
        // exception, including a failed cast, is caught and ignored. Calling reset before start
        // rewinds the animation, so it replays from its first frame each time a type is set.
        try {
            if (null != mIvExceptionIcon && APIVersionUtils.isOcean()) {
                AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) mIvExceptionIcon.getDrawable();
                animatedVectorDrawable.reset();
                animatedVectorDrawable.start();
            }
        }catch (Exception ex){}

    }

    public void setExceptionTypeAuto() {
        // A live connection selects TYPE_NETWORK_NOT_SERVE with the error_net tip; no connection
        // selects TYPE_NETWORK_NOT_CONNECTED with the net_no_connect tip.
        if (CommonUtils.isNetworkConnect(getContext())) {
            setExceptionType(TYPE_NETWORK_NOT_SERVE);
        } else {
            setExceptionType(TYPE_NETWORK_NOT_CONNECTED);
        }
    }

    public void stopAnimation(){
        try {
            // Uses the same guard as startAnimation; the host calls this from onStop so the
            // animation stops while the panel is hidden.
            if (null != mIvExceptionIcon && APIVersionUtils.isOcean()) {
                AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) mIvExceptionIcon.getDrawable();
                animatedVectorDrawable.stop();
            }

        } catch (Exception ex){}
    }

}
