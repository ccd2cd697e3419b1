/*
 * Base activity for the local-upgrade screen. It sets up a title bar whose back control finishes
 * the activity, and offers two dialog helpers. One builds non-cancelable alert dialogs. The other
 * lazily creates and shows a single indeterminate "checking" progress dialog.
 */
package com.evmerel.updater.ui.customactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.baseactivity.BaseActivity;
import com.evmerel.updater.utils.APIVersionUtils;
import com.vivo.common.BbkTitleView;

public class CustomLocalUpgradeActivity extends BaseActivity {
    protected BbkTitleView mBbkTitleView;

    protected void initTitle(int id) {
        mBbkTitleView = (BbkTitleView) findViewById(id);
        mBbkTitleView.setCenterText(getResources().getString(R.string.local_update));
        // On Ocean UI the back button takes its listener at creation; on other UIs a label button
        // is created and its listener attached separately. Both paths just finish the activity.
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
        // Runs for both branches, so the back control gets its accessibility label either way.
        mBbkTitleView.setContentDescription(BbkTitleView.LEFT_LABEL_BUTTON, getString(R.string.back));
    }

    protected AlertDialog mSystemUpdaterDialog;
    protected ProgressDialog mServiceCheckingDialog;

    /**
     * setCancelable(false) stops the back key from dismissing the dialog, so any dialog built here
     * needs a button or code that dismisses it.
     */
    public AlertDialog.Builder newDialogBuilder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(false);
        return builder;
    }

    /**
     * The dialog is built once and reused. The context passed on later calls is ignored, because
     * only the first call creates the dialog.
     */
    public void showCheckingDialog(Context context) {
        if (mServiceCheckingDialog == null) {
            mServiceCheckingDialog = new ProgressDialog(context);
            String message = getResources().getString(R.string.check_update_package_tip_checking);
            mServiceCheckingDialog.setMessage(message);
            mServiceCheckingDialog.setIndeterminate(true);
            mServiceCheckingDialog.setCanceledOnTouchOutside(false);
            mServiceCheckingDialog.setCancelable(false);
        }
        // Repeated calls while the dialog is already visible do nothing, so callers may call this
        // freely.
        if (!mServiceCheckingDialog.isShowing()) {
            mServiceCheckingDialog.show();
        }
    }

}
