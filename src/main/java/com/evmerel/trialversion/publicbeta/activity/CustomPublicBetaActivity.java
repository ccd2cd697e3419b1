/*
 * Configures a base activity for the public beta screens that draws content behind a transparent
 * status bar. It then pushes the title bar down by the status bar's height so the title is not
 * hidden under it. Subclasses get six protected dialog slots and the usual presenter wiring of
 * CustomBaseActivity.
 */
package com.evmerel.trialversion.publicbeta.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.mvp.base.CustomBaseActivity;

public abstract class CustomPublicBetaActivity<T extends BaseMVPPresenter> extends CustomBaseActivity<T> {

    protected AlertDialog firstDialog;
    protected AlertDialog secondDialog;
    protected AlertDialog thirdDialog;
    protected AlertDialog fourthDialog;
    protected AlertDialog fifthDialog;
    protected AlertDialog sixthDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate, so they are already in place when the
        // superclass's setup runs.
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            window.setStatusBarColor(Color.TRANSPARENT);
            // The new flags are ORed into the current visibility rather than replacing it, so any
            // flags already set stay on; LAYOUT_FULLSCREEN lets the layout extend under the status
            // bar.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initTitle(int titleId, String addTitle) {
        super.initTitle(titleId, addTitle);
        // The status bar height is looked up by name from the platform resources. The cast
        // requires the title view's parent to be a RelativeLayout, and getDimensionPixelSize
        // throws Resources.NotFoundException if the identifier lookup returns 0.
        int statusHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBbkTitleView.getLayoutParams();
        lp.topMargin = getResources().getDimensionPixelSize(statusHeightId);

        // A color of 0 is fully transparent ARGB, so the content behind the transparent status bar
        // shows through the title area as well.
        mBbkTitleView.setBackgroundColor(0);
        mBbkTitleView.showDivider(false);
    }
}
