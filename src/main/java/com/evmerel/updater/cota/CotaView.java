/*
 * Shows a row with the package name, version and size, hides itself when there is nothing to show,
 * and marks an unacknowledged version with a red dot. Construction inflates one of two layouts,
 * applies platform-specific styling and then fills the row through updateCotaInfo, which refresh
 * repeats; every value comes from CotaUtils. A tap on the content row stores the current version
 * in a global setting and then calls the listener registered through the OnCotaClickListener
 * overload.
 */
package com.evmerel.updater.cota;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.FontSizeLimitUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;

public class CotaView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "Updater/CotaView";

    private Context context;
    private TextView nameText;
    private TextView versionText;
    private RelativeLayout contentLayout;
    private View redCircle;

    private OnCotaClickListener clickListener;

    public CotaView(Context context) {
        this(context, null);
    }

    public CotaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CotaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 初始化UI控件
     * @param context
     */
    private void initView(Context context) {
        // Kept for the settings reads and writes in updateCotaInfo and onClick.
        this.context = context;
        View view;
        // The two layouts need not have the same children; bg_view may be absent, which is why its
        // styling block is guarded by a null check.
        if (APIVersionUtils.isOcean()) {
            view = LayoutInflater.from(context).inflate(R.layout.view_cota_rom13, this, true);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.view_cota, this, true);
        }
        contentLayout = view.findViewById(R.id.cota_view_layout);
        nameText = view.findViewById(R.id.text_name);
        if (APIVersionUtils.isOcean()) {
            FontSizeLimitUtils.resetFontsizeIfneeded(getContext(), nameText, 5);
        }
        versionText = view.findViewById(R.id.text_version_and_size);
        redCircle = view.findViewById(R.id.view_red);
        View bgView = view.findViewById(R.id.bg_view);
        if (bgView != null) {
            UiUtils.setNightMode(bgView, 0);
            UiUtils.setNightMode(nameText, 0);
            UiUtils.setNightMode(versionText, 0);
            if (APIVersionUtils.isFoldable()) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
                layoutParams.setMarginEnd(0);
                layoutParams.setMarginStart(0);
            }
        }
        // The click is taken on the inner content row, not on this view, and onClick filters by
        // that row's id.
        contentLayout.setOnClickListener(this);
        if (APIVersionUtils.isTier() && APIVersionUtils.isOverRom(3.0f)){
            contentLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.cota_content_padding_top_vos3), 0,
                    getResources().getDimensionPixelSize(R.dimen.cota_content_padding_bottom_vos3));
        }
        UiUtils.setFontWeight(nameText, 65);
        UiUtils.setFontWeight(versionText, 60);
        updateCotaInfo();
    }

    /**
     * 更新COTA信息
     */
    private void updateCotaInfo() {
        String cotaName = CotaUtils.getCotaName();
        String cotaVersion = CotaUtils.getCotaVersion();
        String cotaSize = CotaUtils.getCotaSize();
        String copyVersion = CotaUtils.getCopyVersion(context);
        // shouldShowNotice runs on every update and clears the boot-time mount flag, so the first
        // update after such a boot hides the view and later refreshes go by the display property.
        if (!CotaUtils.shouldShowNotice(getContext()) || TextUtils.isEmpty(cotaVersion)
                || TextUtils.isEmpty(cotaSize)) {
            setVisibility(GONE);
            LogUtils.i(TAG, "showCotaView version: " + cotaVersion + "; size: " + cotaSize);
            return;
        }
        nameText.setText(StringUtils.getResFormatString(getContext(), R.string.cota_name_suffix, cotaName));
        versionText.setText(String.format("%s (%s)", cotaVersion, cotaSize));
        // The dot is reset first so a refresh never keeps a stale dot. With version "2" and no
        // stored copy it shows; after a tap stores "2", the next refresh hides it.
        setRedCircleShow(false);
        LogUtils.i(TAG, "setViewsParams version = " + cotaVersion + "; copyVersion = " + copyVersion);
        if (cotaVersion != null && !cotaVersion.equals(copyVersion)) {
            setRedCircleShow(true);
        }
        setVisibility(VISIBLE);
    }

    /**
     * 刷新COTA状态
     */
    public void refresh() {
        updateCotaInfo();
    }

    /**
     * 重新设置左右边距
     */
    public void resetMargins() {
        // Requires contentLayout's params to be LinearLayout.LayoutParams, otherwise the cast
        // throws. Both sides use the same dimension.
        LinearLayout.LayoutParams layoutParams = (LayoutParams) contentLayout.getLayoutParams();
        layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.ui_margin_start_and_end);
        layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.ui_margin_start_and_end);
    }

    public void setMarginStartEnd(int start, int end) {
        LinearLayout.LayoutParams layoutParams = (LayoutParams) contentLayout.getLayoutParams();
        // Start and end margins follow layout direction, unlike the left and right margins set by
        // resetMargins.
        layoutParams.setMarginStart(start);
        layoutParams.setMarginEnd(end);
    }

    @Override
    public void onClick(View v) {
        // Hides the dot and stores the current version as acknowledged before notifying the
        // listener, so a refresh triggered by the listener finds no new version.
        if (v.getId() == R.id.cota_view_layout) {
            setRedCircleShow(false);
            String cotaVersion = CotaUtils.getCotaVersion();
            Settings.Global.putString(context.getContentResolver(),
                    "persist.vivo.cota_version_copy_by_system_update", cotaVersion);
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    }

    /**
     * Overloads View.setOnClickListener by parameter type and only stores the callback; the
     * platform listener on this view is not touched.
     */
    public void setOnClickListener(OnCotaClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnCotaClickListener {
        void onClick(View v);
    }

    /**
     * 设置是否显示红点
     *
     * @param isShow 该标志控制红点是否显示
     */
    private void setRedCircleShow(boolean isShow) {
        // If the inflated layout has no red dot view, this does nothing.
        if (redCircle != null) {
            if (isShow) {
                redCircle.setVisibility(VISIBLE);
            } else {
                redCircle.setVisibility(GONE);
            }
        }
    }
}
