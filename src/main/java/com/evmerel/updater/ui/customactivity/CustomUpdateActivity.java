/*
 * Base activity for the main update screen. It builds the title bar and turns taps on its controls
 * into ClickEvent posts on the RxBus, rather than acting on them directly, so whoever subscribes
 * decides what exit or settings means. On Ocean UI it adds its own back and settings icons to the
 * title layout. Otherwise it uses the title view's built-in label and right-icon buttons. It also
 * caches the FragmentManager, starts fragment transactions, and tracks a scroll-driven title
 * divider. Subclasses can override the empty hooks handleTitleClickEvent and hideActionBar.
 */
package com.evmerel.updater.ui.customactivity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evmerel.updater.R;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.ui.baseactivity.BaseActivity;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.UiUtils;
import com.vivo.common.BbkTitleView;
import com.vivo.updaterbaseframe.rx.RxBus;

public class CustomUpdateActivity extends BaseActivity {
    protected BbkTitleView mBbkTitleView;
    /**
     * Mirrors the divider's current visibility so refreshTitleView calls showDivider only on a
     * change.
     */
    private boolean showTitleDivider = false;
    protected AlertDialog mDialogDownloadPauseConfirm;
    protected AlertDialog mDialogNetworkDisconnect;
    protected AlertDialog mDialogMobileNetwork2G;
    protected AlertDialog mDialogMobileNetworkMaximumSize;
    protected AlertDialog mDialogRoamingNotAllowDownload;
    protected AlertDialog mDialogRoamingNotAllowUpdates;
    protected AlertDialog mDialogMobileNetworkPeakTime;
    protected AlertDialog mDialogIntelligentInstallation;
    protected AlertDialog mDialogOpenAutoCheckUpgrade;
    protected AlertDialog mDialogMobileNetwork;
    protected AlertDialog mDialogMobileNetworkNotAllowDownload;
    protected AlertDialog mDialogUseDataCheckUpgrade;
    /**
     * Cached on first use by getBaseFragmentManager.
     */
    private FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected FragmentManager getBaseFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = getFragmentManager();
        }
        return mFragmentManager;
    }

    /**
     * Each call begins a new transaction, as one that was committed cannot be changed or
     * committed again.
     */
    protected FragmentTransaction getBaseFragmentTransaction() {
        // mTransaction always holds only the most recently started transaction.
        mTransaction = getBaseFragmentManager().beginTransaction();
        return mTransaction;
    }

    /**
     * The title's layout params are cast to RelativeLayout.LayoutParams, so the title view must
     * sit directly inside a RelativeLayout.
     */
    protected void initTitle(int id) {
        mBbkTitleView = (BbkTitleView) findViewById(id);
        // getIdentifier returns 0 if the platform has no such dimen, and getDimensionPixelSize
        // would then throw Resources.NotFoundException.
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int mStatusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) mBbkTitleView.getLayoutParams();
        // Pushes the title below the status bar, as the screen content is laid out under it.
        titleLayoutParams.topMargin = mStatusBarHeight;
        // The Ocean branch returns early, so the right icons, the transparent background and the
        // hidden divider below apply only to non-Ocean UIs.
        if (APIVersionUtils.isOcean()) {
            mBbkTitleView.setCenterText("");
            adaptRom13Title(mBbkTitleView);
            mBbkTitleView.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTitleClickEvent();
                }
            });
            return;
        } else if (!APIVersionUtils.isPad()) {
            mBbkTitleView.initLeftLabelButton("", BbkTitleView.TITLE_BTN_BACK);
            mBbkTitleView.setContentDescription(BbkTitleView.LEFT_LABEL_BUTTON, getString(R.string.back));
            mBbkTitleView.setIconViewOnClickListner(BbkTitleView.LEFT_LABEL_BUTTON, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_EXIT));
                }
            });
        }
        mBbkTitleView.initRightIconButton();
        final Context context = getApplicationContext();
        boolean isTrafficUpgradeExist = CommonUtils.isAppAvailable(context, "com.iqoo.trafficupgrade");
        // The extra right icon appears only when the named package is installed on the device.
        if (isTrafficUpgradeExist) {
            mBbkTitleView.setIconViewDrawableRes(BbkTitleView.RIGHT_ICON_FIRST, R.drawable.app_upgrade_settings_jovi_selector);
            mBbkTitleView.setIconViewOnClickListner(BbkTitleView.RIGHT_ICON_FIRST, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_APP_UPGRADE_SETTINGS));
                }
            });
        }
        mBbkTitleView.setIconViewDrawableRes(BbkTitleView.RIGHT_ICON_SEC, R.drawable.setting_selector);
        mBbkTitleView.setContentDescription(BbkTitleView.RIGHT_ICON_SEC, getString(R.string.set_up));
        mBbkTitleView.setIconViewOnClickListner(BbkTitleView.RIGHT_ICON_SEC, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_GO_2_UPDATER_SETTING));
            }
        });
        mBbkTitleView.setBackgroundColor(Color.TRANSPARENT);
        mBbkTitleView.showDivider(false);
    }

    /**
     * Called when the title is tapped on Ocean UI; it does nothing unless a subclass overrides it.
     */
    protected void handleTitleClickEvent() {
        // empty implement
    }

    /**
     * For example, offset 5 shows the divider once, further positive offsets change nothing, and
     * offset 0 or less hides it again; only on Ocean UI and after initTitle.
     */
    public void refreshTitleView(int offset) {
        if (mBbkTitleView != null && APIVersionUtils.isOcean()) {
            if (offset > 0 && !showTitleDivider) {
                showTitleDivider = true;
                mBbkTitleView.showDivider(true);
            } else if (offset <= 0 && showTitleDivider) {
                showTitleDivider = false;
                mBbkTitleView.showDivider(false);
            }
        }
    }

    /**
     * Adds two image views to the title layout: a back icon at the start edge and a settings icon
     * at the end edge, both vertically centred and inset by the same horizontal margin dimen. They
     * post the same exit and settings events as the non-Ocean buttons.
     */
    private void adaptRom13Title(RelativeLayout titleLayout) {
        // back
        ImageView backView = new ImageView(this);
        UiUtils.setNightMode(backView, 0);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_EXIT));
            }
        });
        // This back_padding size is applied only as padding around the settings icon, not the back
        // icon.
        int height = getResources().getDimensionPixelSize(R.dimen.back_padding);
        backView.setImageResource(R.drawable.back_rom13);
        // On Forest UI the back icon image is replaced after the default is set.
        if (APIVersionUtils.isForest()) {
            backView.setImageResource(R.drawable.back_rom13_5);
        }
        backView.setContentDescription(getString(R.string.back));
        RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        final int margin = getResources().getDimensionPixelSize(R.dimen.updater_title_margin_horizontal_rom13);
        backLayoutParams.setMarginStart(margin);
        // The tag lets other code find this back view later with findViewWithTag.
        backView.setTag("back_rom13");
        titleLayout.addView(backView, backLayoutParams);

        // setting
        ImageView settingView = new ImageView(this);
        UiUtils.setNightMode(settingView, 0);
        settingView.setClickable(true);
        settingView.setEnabled(true);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_GO_2_UPDATER_SETTING));
            }
        });
        settingView.setImageResource(R.drawable.settings_rom13);
        settingView.setContentDescription(getString(R.string.set_up));
        RelativeLayout.LayoutParams settingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        settingLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        settingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        settingLayoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.updater_title_margin_horizontal_rom13));
        settingView.setPadding(height, height, height, height);
        titleLayout.addView(settingView, settingLayoutParams);
    }


    /**
     * Unlike newDialogBuilder in the local-upgrade activity, this builder leaves the dialog
     * cancelable.
     */
    protected AlertDialog.Builder newAlertBuilder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        return builder;
    }

    /**
     * No-op hook that subclasses may override.
     */
    protected void hideActionBar() {
        // empty implement
    }

}
