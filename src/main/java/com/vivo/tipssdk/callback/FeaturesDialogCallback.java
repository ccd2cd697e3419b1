package com.vivo.tipssdk.callback;

import android.content.DialogInterface;

/**
 * Told when the features dialog is shown, cancelled and dismissed.
 */
public interface FeaturesDialogCallback {
    /**
     * Each method receives the dialog it reports on.
     */
    void dialogShow(DialogInterface dialog);

    void dialogCancel(DialogInterface dialog);

    void dialogDismiss(DialogInterface dialog);
}
