/*
 * Callback through which the dialog panels report which button was tapped, as one of four integer
 * ids.
 */
package com.evmerel.updater.ui.dialogcontent.panel;

public interface ButtonClickInterface {
    public static final int POSITIVE_BUTTON = 1;
    public static final int NEUTRAL_BUTTON = 2;
    public static final int NEGATIVE_BUTTON = 3;
    public static final int MORE_BUTTON = 4;
    void onButtonClick(int buttonId);
}
