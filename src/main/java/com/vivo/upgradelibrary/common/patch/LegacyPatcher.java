package com.vivo.upgradelibrary.common.patch;

/**
 * Patcher of the v2 patch format (com.vivo.patcher.v2). The v2 library offers no merge call in
 * this build, so patch keeps the base "not supported" result.
 */
public final class LegacyPatcher extends BasePatcher {
    @Override
    public final String getVersion() {
        // Constant "2" names the v2 format even though patch stays unsupported.
        return "2";
    }
}
