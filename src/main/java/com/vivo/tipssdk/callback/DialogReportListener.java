package com.vivo.tipssdk.callback;

/**
 * Reporting hook the host hands to the features dialog.
 */
public interface DialogReportListener {
}
