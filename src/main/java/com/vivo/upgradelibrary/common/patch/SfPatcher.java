/*
 * Applies a patch through the sfpatcher native library, initializing that library on demand with
 * the bridge context; it reports version "3", the value PatchManager logs as v3.
 */
package com.vivo.upgradelibrary.common.patch;

import com.github.sisong.sfpatcher;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.bean.PatchInfo;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;

public final class SfPatcher extends BasePatcher {
    /**
     * 差分合成
     *
     * @param patchInfo 补丁包信息实体
     * @return 结果码
     */
    @Override
    public final int patch(PatchInfo patchInfo) {

        // 初始化so库
        if (!sfpatcher.isSupportPatch()) {
            // Initialization is attempted only when the library reports no support; support is
            // queried again below to decide whether to patch.
            sfpatcher.initLib(ModuleBridgeManager.getInstance().getContext());
        }

        LogUtil.i("SFPatchImpl", "sf patch is support:" + sfpatcher.isSupportPatch());
        if (sfpatcher.isSupportPatch()) {
            // Passes the old, patch and output paths, the expected output SHA-256 and a temp
            // directory; the library's result code is returned unchanged.
            return sfpatcher.patch(patchInfo.getOldFilePath(), patchInfo.getPatchFilePath(), patchInfo.getOutputFilePath(),
                patchInfo.getOutputFileSha256(), patchInfo.getTempDir(), null);
        }
        // -99 is the same "not supported" code that BasePatcher returns.
        return -99;
    }

    /**
     * 差分版本
     *
     * @return String
     */
    @Override
    public final String getVersion() {
        return "3";
    }
}
