/*
 * Makes the window draw behind a transparent status bar for closed-beta screens, then pushes the
 * title view down by the status bar height so it is not covered. onCreate sets the window flags
 * and initTitle applies the offset.
 */
package com.evmerel.trialversion.closedbeta.activity;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.mvp.base.CustomBaseActivity;

abstract public class CustomClosedBetaActivity<T extends BaseMVPPresenter> extends CustomBaseActivity<T> {
    protected AlertDialog mNetworkDisconnectDialog;
    protected AlertDialog mBetaFinishedDialog;
    protected AlertDialog mNotAllowedApplyDialog;
    protected AlertDialog mCancelApplyDialog;
    protected AlertDialog mCancelApplyFailedDialog;
    protected AlertDialog mWithdrawalDialog;
    protected AlertDialog mWithdrawalFailedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            // Runs before super.onCreate so the transparent status bar and fullscreen layout flags
            // are in place before the base class inflates the content.
            window.setStatusBarColor(Color.TRANSPARENT);
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initTitle(int titleId, String title) {
        super.initTitle(titleId, title);
        // Looks up the platform's own status bar height. If that dimen is missing the id is 0 and
        // getDimensionPixelSize throws a Resources.NotFoundException.
        int resourceIdTop = getResources().getIdentifier("status_bar_height", "dimen", "android");
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBbkTitleView.getLayoutParams();
        layoutParams.topMargin = getResources().getDimensionPixelSize(resourceIdTop);
        mBbkTitleView.setBackgroundColor(Color.TRANSPARENT);
        mBbkTitleView.showDivider(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
