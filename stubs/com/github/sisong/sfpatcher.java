// Stand-in for the native patch library com.github.sisong.sfpatcher (a JNI library, not on Maven
// Central): its native code is not available here, so it reports patching as unsupported and
// a merge returns -99, the upgrade SDK's "not supported" code.
package com.github.sisong;

import android.content.Context;

public class sfpatcher {
    private sfpatcher() {
    }

    public static boolean isSupportPatch() {
        return false;
    }

    /**
     * Would load the native library; there is none to load, so patching stays unsupported.
     */
    public static void initLib(Context context) {
    }

    public static int patch(String oldFile, String patchFile, String outFile, String outSha256, String tempDir,
                            Object listener) {
        return -99;
    }

    /**
     * Description of a patch file in the native library.
     */
    public static class TDiffInfo {
    }
}
