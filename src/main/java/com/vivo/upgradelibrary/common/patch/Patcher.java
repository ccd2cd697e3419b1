package com.vivo.upgradelibrary.common.patch;

import com.vivo.upgradelibrary.common.bean.PatchInfo;

/**
 * A diff-merge strategy; the result code comes from the implementation, and -99 means unsupported.
 */
public interface Patcher {
    /**
     * 差分合成
     *
     * @param patchInfo 补丁包信息实体
     * @return 结果码
     */
    public int patch(PatchInfo patchInfo);

    /**
     * 差分版本
     *
     * @return String
     */
    public String getVersion();
}
