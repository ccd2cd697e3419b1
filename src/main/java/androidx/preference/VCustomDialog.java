/*
 * Builds the dialog for a preference from DialogParams, through a VDialogBuilder chosen by the
 * params' style. Style 1 yields a single-choice list with its items, preselected index and item
 * listener. Style 2 yields a dialog that hosts the caller's custom view. In both styles, negative
 * and positive buttons are added only when their text is non-empty, and the result is kept in
 * mVDialog and returned.
 */
package androidx.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.torviria.core.utils.VReflectionUtils;
import com.torviria.widget.dialog.VOriginDialog;

import dialog.VDialogBuilder;

class VCustomDialog extends CustomDialog {

    /**
     * Holds the last dialog built by initDialog; with any style other than 1 or 2 it is returned
     * as it stands, which is null if nothing has been built yet.
     */
    private Dialog mVDialog;

    VCustomDialog(Context context, DialogParams dialogParams) {
        super(context, dialogParams);
    }

    @Override
    protected Dialog initDialog(Context context, DialogParams dialogParams) {
        int dialogStyle = dialogParams.getStyle();
        switch (dialogStyle) {
            //单选列表框
            case 1:
                VDialogBuilder builder = new VDialogBuilder(mContext, -4);
                builder.setSingleChoiceItems(dialogParams.getSingleChoiceItems(), dialogParams.getDefaultSingleChoiceIndex(),
                        dialogParams.getOnClickListener());
                builder.setTitle(dialogParams.getDialogTitle());
                if (!TextUtils.isEmpty(dialogParams.getNegativeButtonText())) {
                    // This negative button wraps the caller's listener and then dismisses the
                    // dialog itself, so the listener need not do so.
                    builder.setNegativeButton(dialogParams.getNegativeButtonText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogParams.getNegativeOnClickListener().onClick(dialog, which);
                            dialog.dismiss();
                        }
                    });
                }

                if (!TextUtils.isEmpty(dialogParams.getPositiveButtonText())) {
                    // The positive listener is only forwarded here, with no dismiss added.
                    builder.setPositiveButton(dialogParams.getPositiveButtonText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogParams.getPositiveOnClickListener().onClick(dialog, which);
                        }
                    });
                }
                mVDialog = builder.create();
                break;
            case 2: {
                int style;
                // The builder style code depends on both button texts and on
                // VReflectionUtils.isOverSeas(): both texts present with isOverSeas false gives
                // -2, and any other combination gives -1.
                if (!TextUtils.isEmpty(dialogParams.getNegativeButtonText()) && !TextUtils.isEmpty(dialogParams.getPositiveButtonText()) && !VReflectionUtils.isOverSeas()) {
                    style = -2;
                } else {
                    style = -1;
                }
                builder = new VDialogBuilder(mContext, style);

                builder.setTitle(dialogParams.getDialogTitle());
                if (!TextUtils.isEmpty(dialogParams.getNegativeButtonText())) {
                    builder.setNegativeButton(dialogParams.getNegativeButtonText(), dialogParams.getNegativeOnClickListener());
                }

                if (!TextUtils.isEmpty(dialogParams.getPositiveButtonText())) {
                    builder.setPositiveButton(dialogParams.getPositiveButtonText(), dialogParams.getPositiveOnClickListener());
                }
                mVDialog = builder.create();
                // The custom view is attached after create(), through setCustomView for a
                // VOriginDialog and setView for a plain AlertDialog; any other dialog type gets no
                // view.
                if (mVDialog instanceof VOriginDialog) {
                    ((VOriginDialog) mVDialog).setCustomView(dialogParams.getView());
                } else if (mVDialog instanceof AlertDialog) {
                    ((AlertDialog) mVDialog).setView(dialogParams.getView());
                }
                break;
            }
        }
        return mVDialog;
    }
}
