/*
 * Preference-screen base activity. It reports its creation and destruction to
 * ActivityLifecycleHelper and builds a title bar whose back control finishes the activity. It also
 * toggles a title divider as content scrolls. The title bar must be set up by initTitle before
 * refreshTitleView has any effect.
 */
package com.evmerel.updater.ui.customactivity;

import android.os.Bundle;
import android.view.View;

import com.evmerel.ActivityLifecycleHelper;
import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.vivo.app.VivoPreferenceActivity;
import com.vivo.common.BbkTitleView;

public class CustomSettingsActivity extends VivoPreferenceActivity {
    protected BbkTitleView mBbkTitleView;
    /**
     * Mirrors whether the divider is currently shown, so showDivider is called only when the state
     * actually changes.
     */
    private boolean showTitleDivider = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate and unregistered after super.onDestroy, so the helper
        // tracks this activity only while it is alive.
        ActivityLifecycleHelper.onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLifecycleHelper.onActivityDestroyed(this);
    }

    /**
     * Always uses the label-style back button, even on Ocean UI, and sets no accessibility label;
     * the two-argument overload handles both.
     */
    protected void initTitle(int id) {
        mBbkTitleView = (BbkTitleView) findViewById(id);
        mBbkTitleView.setCenterText(getResources().getString(R.string.settings));
        mBbkTitleView.initLeftLabelButton("", BbkTitleView.TITLE_BTN_BACK);
        mBbkTitleView.setIconViewOnClickListner(BbkTitleView.LEFT_LABEL_BUTTON, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * For example, offsets of 12 then 30 show the divider once, and a later offset of 0 hides it.
     * Nothing happens off Ocean UI or before initTitle.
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
     * Same as initTitle(int) but with a caller-supplied title text, an Ocean-specific back button
     * and an accessibility label on the back control.
     */
    protected void initTitle(int id, String label) {
        mBbkTitleView = (BbkTitleView) findViewById(id);
        mBbkTitleView.setCenterText(label);
        if (APIVersionUtils.isOcean()) {
            mBbkTitleView.initLeftButton("", BbkTitleView.TITLE_BTN_BACK,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
        } else {
            mBbkTitleView.initLeftLabelButton("", BbkTitleView.TITLE_BTN_BACK);
            mBbkTitleView.setIconViewOnClickListner(BbkTitleView.LEFT_LABEL_BUTTON, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        mBbkTitleView.setContentDescription(BbkTitleView.LEFT_LABEL_BUTTON, getString(R.string.back));
    }
}
