/*
 * Picks and caches one Patcher for the process. PatchManager is a lazy holder-class singleton, and
 * getPatcher builds the patch implementation on its first call from device capability checks, then
 * returns that same object on every later call.
 */
package com.vivo.upgradelibrary.common.patch;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;

public final class PatchManager {
    public Patcher patcher;

    /**
     * 静态内部类实现单例
     */
    private static final class PatchManagerHolder {
        private static PatchManager instance = new PatchManager();
    }

    /**
     * 获取实例
     *
     * @return PatchManager
     */
    public static PatchManager getInstance() {
        return PatchManagerHolder.instance;
    }

    /**
     * 构造方法
     */
    private PatchManager() {

    }

    /**
     * 获取差分实现，按设备支持的版本选择
     *
     * @return Patcher
     */
    public final Patcher getPatcher() {
        // Once patcher is non-null, including when it was assigned directly through the public
        // field, no device check runs again.
        if (null != patcher) {
            return patcher;
        } else {
            patcher = new DefaultPatcher();
            // Precedence is SfPatcher (version 3) first, then LegacyPatcher; the DefaultPatcher
            // created above remains only when neither check passes.
            if (DeviceInfoUtils.hasSfPatcher()) {
                LogUtil.i("PatchManager", "patcher is v3");
                patcher = new SfPatcher();
            } else if (DeviceInfoUtils.hasPatchSdk()) {
                LogUtil.i("PatchManager", "patcher is v2");
                patcher = new LegacyPatcher();
            }
            return patcher;
        }
    }
}
