/*
 * Abstract base activity that adds a right-side text button, labelled with the about-title string,
 * to the title bar. Tapping the button opens TrialDisclaimerListActivity through JumpUtils and
 * posts a ClickEvent on the shared RxBus. It also makes the title bar transparent and hides its
 * divider. It keeps the same two dialog fields that subclasses assign.
 */
package com.evmerel.trialversion.trialversion.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.mvp.base.CustomBaseActivity;
import com.evmerel.updater.R;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.utils.JumpUtils;
import com.vivo.common.BbkTitleView;
import com.vivo.updaterbaseframe.rx.RxBus;

public abstract class CustomTrialVersionActivity<T extends BaseMVPPresenter> extends CustomBaseActivity<T> {
    protected AlertDialog warningDialog;

    protected AlertDialog networkErrorDialog;

    @Override
    protected void initTitle(int titleViewId, String title) {
        super.initTitle(titleViewId, title);
        // Called before setIconViewText and setIconViewOnClickListner, which both address the
        // RIGHT_ICON_SEC slot.
        mBbkTitleView.initRightIconButton();
        mBbkTitleView.setIconViewText(BbkTitleView.RIGHT_ICON_SEC, getResources().getString(R.string.osupdater_about_title));
        mBbkTitleView.setIconViewOnClickListner(BbkTitleView.RIGHT_ICON_SEC, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TrialDisclaimerListActivity.class);
                JumpUtils.startActivitySafety(getContext(), intent);
                // The code 20 is passed unchanged to ClickEvent, and RxBus delivers the event to
                // whatever subscribers are registered.
                ClickEvent event = new ClickEvent(20);
                RxBus.getInstance().post(event);
            }
        });
        // The transparent background and hidden divider are applied after the base title setup, so
        // they override anything the super call set.
        mBbkTitleView.setBackgroundColor(Color.TRANSPARENT);
        mBbkTitleView.showDivider(false);
    }

}
