/*
 * Adapts the SDK's internal AppUpdateInfo to the public AppUpgradeInfo: onResult logs the code and
 * flags, copies the fields one by one and passes the code, with the copy or with null, to the
 * wrapped OnCheckUpgradeListener.
 */
package com.vivo.upgradelibrary.common.query.chain;

import com.vivo.upgrade.library.callback.OnCheckUpgradeListener;
import com.vivo.upgrade.library.data.AppUpgradeInfo;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

/**
 * Turns a query result into the public AppUpgradeInfo and hands it to the host's listener.
 */
public final class QueryResultListener {
    /**
     * May be null; onResult then only logs.
     */
    private final OnCheckUpgradeListener listener;

    public QueryResultListener(OnCheckUpgradeListener listener) {
        this.listener = listener;
    }

    public final void onResult(int code, AppUpdateInfo info, int flags) {
        LogUtil.info("QueryResultListener", "onResult code: " + code + " flags: " + flags);
        if (listener == null) {
            return;
        }
        AppUpgradeInfo upgradeInfo = null;
        // A null info is passed on as a null AppUpgradeInfo, so the listener still gets the code.
        if (info != null) {
            upgradeInfo = new AppUpgradeInfo();
            upgradeInfo.setLevel(info.level);
            upgradeInfo.setPackageName(info.getPkgName());
            upgradeInfo.setNewVerCode(info.vercode);
            upgradeInfo.setNewVerName(info.vername);
            upgradeInfo.setApkSize(info.size);
            upgradeInfo.setUpdateContent(info.description);
            upgradeInfo.setAllowSiUpdate(info.allowSiUpdate);
            upgradeInfo.setPatch(info.patch);
            upgradeInfo.setPatchSize(info.patchSize);
            // setPatchMd5 is filled from the info's sha256 value.
            upgradeInfo.setPatchMd5(info.getPatchSha256());
        }
        // flags is only logged; the listener gets just the code and the converted info.
        listener.onCheckUpgrade(code, upgradeInfo);
    }
}
