/*
 * Base activity for the version-log screen; initTitle binds the title view, shows the log title
 * and makes the back label button finish the activity.
 */
package com.evmerel.updater.ui.customactivity;

import android.view.View;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.baseactivity.BaseActivity;
import com.vivo.common.BbkTitleView;

public class CustomLogActivity extends BaseActivity {
    protected BbkTitleView mBbkTitleView;

    /**
     * The id must point at a BbkTitleView in the current layout. Unlike the other title helpers,
     * this one has no Ocean-specific branch.
     */
    protected void initTitle(int id) {
        mBbkTitleView = (BbkTitleView) findViewById(id);
        mBbkTitleView.setCenterText(getResources().getString(R.string.versionlog));
        mBbkTitleView.initLeftLabelButton("", BbkTitleView.TITLE_BTN_BACK);
        mBbkTitleView.setContentDescription(BbkTitleView.LEFT_LABEL_BUTTON, getString(R.string.back));
        mBbkTitleView.setIconViewOnClickListner(BbkTitleView.LEFT_LABEL_BUTTON, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
