package com.vivo.upgradelibrary.common.patch;

/**
 * Patcher of a device without a patch library: merging is not supported and the version sent to
 * the server is "0" (no patch).
 */
public final class DefaultPatcher extends BasePatcher {
    @Override
    public final String getVersion() {
        // Constant, so a device without a patch library always reports "0".
        return "0";
    }
}
