/*
 * Shows a disclaimer screen. onCreate sets the layout, then inflates the title bar from a ViewStub
 * and fills the content views. The title defaults to the about-title string, or to a string
 * resource ID passed in the "title" extra, and the back button finishes the activity. A white
 * background and a branded disclaimer title are applied only when APIVersionUtils and CommonUtils
 * report the matching ROM or UI.
 */
package com.evmerel.osupdater.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.vivo.common.BbkTitleView;

public class OsUpdaterDisclaimerActivity extends Activity {

    private BbkTitleView titleView;
    private LinearLayout disclaimerLayout;
    private TextView versionNameView;
    private TextView disclaimerTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.osupdater_disclaimer_layout);
        initTitleView();
        initContentViews();
    }

    private void initTitleView() {
        ViewStub viewStub = (ViewStub) findViewById(R.id.osupdater_disclaimer_title_view);
        // Inflating replaces the stub in the hierarchy, so this must run only once per view tree.
        titleView = (BbkTitleView)viewStub.inflate();
        titleView.setCenterText(getString(R.string.osupdater_about_title));
        if (getIntent() != null) {
            // Whatever int the extra holds goes to getString, which throws
            // Resources.NotFoundException if it is not a valid string resource.
            int titleId = getIntent().getIntExtra("title", R.string.osupdater_about_title);
            titleView.setCenterText(getString(titleId));
        }
        titleView.setCenterSubViewVisible(false);

        // Back button with an empty label; the listener set below finishes this activity.
        titleView.initLeftLabelButton("", BbkTitleView.TITLE_BTN_BACK);
        titleView.initRightIconButton();
        titleView.setIconViewOnClickListner(BbkTitleView.LEFT_LABEL_BUTTON, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OsUpdaterDisclaimerActivity.this.finish();
            }

        });
    }

    private void initContentViews() {
        disclaimerLayout = (LinearLayout) findViewById(R.id.osupdater_disclaimer_layout);
        if (APIVersionUtils.isOverRom(9.0f)) {
            disclaimerLayout.setBackground(getResources().getDrawable(R.color.vivo_white, null));
        }

        versionNameView = (TextView) findViewById(R.id.version_name);
        disclaimerTitleView = (TextView) findViewById(R.id.disclaimer_title);
        if (CommonUtils.showMonsterUIorIqooUi()) {
            disclaimerTitleView.setText(R.string.disclaimer_details_title_iqoo);
        }
        // The version label is a fixed literal, not read from the package info.
        versionNameView.setText("2.0");
    }
}
