/*
 * A Preference row that, each time its view is bound, shows or hides a red dot from a system
 * setting. On the first bind it also limits the title width to 300 dp, scaled by the
 * density-change factor from UiUtils.
 */
package com.evmerel.updater.ui.widget;

import android.content.Context;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.UiUtils;

public class ConfigUpgradeView extends Preference{
    public static final String TAG = "Updater/ConfigUpgradeView";
    /**
     * Red dot from the last bound view. It is null before onBindView, so refreshRedPointView does
     * nothing until then.
     */
    private View mRedPointView;
    private static final float TITLE_MAX_WIDTH=300.0f;
    private TextView mTitleView;

    public ConfigUpgradeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public ConfigUpgradeView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ConfigUpgradeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConfigUpgradeView(Context context) {
        this(context, null);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        LogUtils.d(TAG, "onBindView:" + view);
        mRedPointView = view.findViewById(R.id.red_point_view);
        refreshRedPointView(view.getContext());
        // The width is computed only on the first bind; later binds reuse the cached title view.
        if(mTitleView == null){
            mTitleView=view.findViewById(R.id.title);//初始化abeTitle
            DisplayMetrics dm=getContext().getResources().getDisplayMetrics();
            double scale= UiUtils.getScaleForDensityChanged(dm.densityDpi);
            LogUtils.d(TAG,"scale:"+scale);
            if(scale<1.0d){
                scale=scale-0.02d;//做一点调整，防止计算误差导致出现的换行
            }
            // Example: a scale of 0.9 becomes 0.88, and at density 3.0 the max width is 300 × 0.88
            // × 3 = 792 px.
            mTitleView.setMaxWidth((int)(TITLE_MAX_WIDTH * scale *dm.density));//设置屏幕缩放时title的最大宽度
        }
        
    }
    
    /**
     * Reads the abe_notify_id system setting, with a missing value read as -1. Only values above
     * zero show the dot; zero, negative or missing values hide it. It can be called again at any
     * time to reflect a new value.
     */
    public void refreshRedPointView(Context context) {
        LogUtils.d(TAG, "refreshRedPointView:" + mRedPointView);
        if(mRedPointView == null){
            return;
        }
        int redPointShowState = Settings.System.getInt(context.getContentResolver(),
                "abe_notify_id", -1);
        boolean showRedPoint = redPointShowState > 0;
        mRedPointView.setVisibility(showRedPoint ? View.VISIBLE : View.GONE);
    }

}
