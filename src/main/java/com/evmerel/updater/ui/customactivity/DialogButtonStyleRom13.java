/*
 * Dialog show listener that restyles an AlertDialog's buttons once it is displayed, and only on
 * Ocean UI. Register it on the dialog before showing it, because the styling happens in onShow.
 * The positive button's background and text colour depend on the custom and flip-outer flags. The
 * negative and neutral buttons always get the cancel text colour and a lighter font weight.
 */
package com.evmerel.updater.ui.customactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.FlipInnerOuterUtil;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.UiUtils;

public class DialogButtonStyleRom13 implements DialogInterface.OnShowListener {

    private Context mContext;
    /**
     * When true, the positive button takes the cancel-style background and text colour instead of
     * the ok style.
     */
    private boolean mCustom;
    /**
     * When true, the positive button's background comes from the outer-display context, while its
     * text colour still follows mCustom.
     */
    private boolean mFlipOuterCustom;

    /**
     * Both flags stay false here, so the positive button gets the standard ok styling.
     */
    public DialogButtonStyleRom13(Context context) {
        this.mContext = context;
    }

    public DialogButtonStyleRom13(Context context, boolean mCustom) {
        this.mContext = context;
        this.mCustom = mCustom;
    }

    public DialogButtonStyleRom13(Context context, boolean mCustom, boolean flipOuter) {
        this.mContext = context;
        this.mCustom = mCustom;
        this.mFlipOuterCustom = flipOuter;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        if (APIVersionUtils.isOcean()) {// restyle the dialog buttons on Ocean UI
            // The cast means this listener must only be attached to android.app.AlertDialog
            // instances.
            AlertDialog alertDialog = (AlertDialog) dialog;
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (mFlipOuterCustom) {
                // The outer-display context is used only to load the background drawable; text
                // colours below still come from mContext.
                Context outerContext = FlipInnerOuterUtil.obtainOuterDisCtxIfNeed(mContext, false);
                button.setBackground(ResourcesCompat.getDrawable(outerContext.getResources(), R.drawable.flip_outer_dialog_button_background, null));
            } else {
                button.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), mCustom ?
                        R.drawable.minelin_alert_dialog_btn_background_cancel : R.drawable.minelin_alert_dialog_btn_background_ok, null));
            }
            button.setTextColor(mContext.getResources().getColorStateList(mCustom ?
                    R.color.minelin_alert_dialog_btn_cancel : R.color.minelin_alert_dialog_btn_text_ok, null));
            // The positive button gets weight 70, heavier than the 60 used for the negative and
            // neutral buttons.
            UiUtils.setFontWeight(button, 70);
            Button button1 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            button1.setTextColor(mContext.getResources().getColorStateList(R.color.minelin_alert_dialog_btn_text_cancel, null));
            UiUtils.setFontWeight(button1, 60);
            Button button2 = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            button2.setTextColor(mContext.getResources().getColorStateList(R.color.minelin_alert_dialog_btn_text_cancel, null));
            UiUtils.setFontWeight(button2, 60);
        }
    }
}
