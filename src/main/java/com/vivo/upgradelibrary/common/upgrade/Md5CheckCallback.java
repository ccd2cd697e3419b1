/*
 * Receives the result of an existing file's digest check and picks the next step of
 * BaseUpgrade.startUpgrade.
 */
package com.vivo.upgradelibrary.common.upgrade;

import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.utils.Sha256Task;

final class Md5CheckCallback implements Sha256Task.Sha256Callback {
    final BaseUpgrade baseUpgrade;
    final boolean reDownload;

    Md5CheckCallback(BaseUpgrade baseUpgrade){
        this.baseUpgrade = baseUpgrade;
        reDownload = false;
    }
    @Override
    public final void onMd5Checked(String md5) {
        // TextUtils.isEmpty treats null and "" alike, so either one sends the upgrade back to
        // prepareUpgrade(false); any other value goes on to dealDownloadFileExist.
        if (TextUtils.isEmpty(md5)) {
            LogUtil.i("BaseUpgrade", "doCheckBeforeDownload onMd5TaskCheckOver md5 is wrong");
            baseUpgrade.prepareUpgrade(reDownload);
        } else {
            LogUtil.i("BaseUpgrade", "doCheckBeforeDownload onMd5TaskCheckOver md5 is right");
            baseUpgrade.dealDownloadFileExist(md5);
        }
    }
}
