package com.vivo.upgradelibrary.common.patch;

import com.vivo.upgradelibrary.common.bean.PatchInfo;

/**
 * Base for patchers without diff merge support; subclasses override patch when they can merge,
 * getVersion is left to them.
 */
public abstract class BasePatcher implements Patcher {
    /**
     * 差分合成，默认不支持
     *
     * @param patchInfo 补丁包信息实体
     * @return 结果码，-99 表示不支持
     */
    @Override
    public int patch(PatchInfo patchInfo) {
        // -99 is the shared "not supported" code; SfPatcher returns the same value when its native
        // library cannot be loaded.
        return -99;
    }
}
