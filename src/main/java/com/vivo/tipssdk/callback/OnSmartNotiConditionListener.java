package com.vivo.tipssdk.callback;

/**
 * Answer of the smart notification condition check.
 */
public interface OnSmartNotiConditionListener {
    /**
     * false means the smart notification should not be shown.
     */
    void canShowSmartNoti(boolean canShow);
}
