/*
 * Creates an UpgradeParty through reflection.
 */
package com.evmerel.updater.upgrade;

import com.evmerel.updater.utils.LogUtils;

public class UpgradePartyFactory {
    public static final String TAG = "Updater/UpgragePartyFactory";
    public static UpgradeParty create() {

        UpgradeParty upgradeParty = null;
        try {
            // Loads the implementation by name and calls its no-argument constructor; any failure
            // is logged and null returned, so callers must check for null.
            Class clz = Class.forName("com.evmerel.updater.imlp.UpgradeParyImpl");
            upgradeParty = (UpgradeParty)clz.newInstance();
        } catch (Exception e) {
            LogUtils.i(TAG,"<createUpgradeParty>:"+e.getMessage());
        }
        return upgradeParty;
    }
}
