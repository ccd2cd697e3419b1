/*
 * Adds a title bar and an alert builder to the MVP activity: initTitle finds the title view, sets
 * its text and wires the back button to finish, and refreshTitleView toggles the bar's divider as
 * content scrolls.
 */
package com.evmerel.mvp.base;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.vivo.common.BbkTitleView;

public abstract class CustomBaseActivity<T extends BaseMVPPresenter> extends BaseMVPActivity<T> {
    protected BbkTitleView mBbkTitleView;
    /**
     * Mirrors the divider state so showDivider is called only when the state changes.
     */
    private boolean showTitleDivider = false;

    /**
     * Must run after the content view is set; if resId is not found, mBbkTitleView is null and
     * setCenterText throws.
     */
    protected void initTitle(int resId, String title) {
        mBbkTitleView = findViewById(resId);
        mBbkTitleView.setCenterText(title);

        // The two branches use different title-bar button APIs; only the isOcean branch forwards
        // title clicks to handleTitleClickEvent.
        if (APIVersionUtils.isOcean()) {
            mBbkTitleView.initLeftButton("", BbkTitleView.TITLE_BTN_BACK, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mBbkTitleView.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTitleClickEvent();
                }
            });
        } else {
            mBbkTitleView.initLeftLabelButton("", BbkTitleView.TITLE_BTN_BACK);
            mBbkTitleView.setIconViewOnClickListner(BbkTitleView.LEFT_LABEL_BUTTON, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        mBbkTitleView.setContentDescription(BbkTitleView.LEFT_LABEL_BUTTON, getString(R.string.back));
    }

    protected void handleTitleClickEvent() {
    }

    protected AlertDialog.Builder newAlertBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    protected void refreshTitleView(int scrollY) {
        if (mBbkTitleView == null) {
            return;
        }
        // Example: scrollY 40 shows the divider once, a later 80 changes nothing, and 0 hides it;
        // negative values do nothing.
        if (scrollY > 0 && !showTitleDivider) {
            showTitleDivider = true;
            mBbkTitleView.showDivider(true);
        } else if (scrollY == 0 && showTitleDivider) {
            showTitleDivider = false;
            mBbkTitleView.showDivider(false);
        }
    }
}
