/*
 * Entry point for the key operations: init, execute and notice pass their arguments to
 * SecKeyLibStandIn and return its result. The two enums name the cipher kinds and the operation
 * kinds. Loading the class runs a static block that starts a background thread to log the library
 * file's hash and size, and then sets isLoadSoOK. The other static methods are helpers that read
 * APK signatures or metadata, or report an error code. Each helper catches any Throwable, logs it,
 * and returns null or an empty string where it returns a value.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.File;

public class SDKCipherNative {
    /**
     * True after the static block completes normally, and false if the block catches an error.
     */
    public static boolean isLoadSoOK = true;
    public static boolean initClass = false;

    public enum EncryptType {
        NONE,
        AES,
        RSA,
        AES_FIXED,
        END;

        private EncryptType() {}
    }

    public enum OperateType {
        NONE,
        ENCRYPT,
        DECRYPT,
        SIGN,
        VERIFY,
        UPDATE,
        UPDATE_WITH_NAME,
        GET_UNIQUE_ID,
        WRITE_SFS,
        READ_SFS,
        END;

        private OperateType() {}
    }

    public static boolean init(Context context) { return SecKeyLibStandIn.init(context); }
    public static NativeResponse execute(NativeRequest param) { return SecKeyLibStandIn.execute(param); }
    public static boolean notice() { return SecKeyLibStandIn.notice(); }

    static {
        try{
            startGetSoLoadInfoThread();
            // libvivoseckey.so is not built; SecKeyLibStandIn does its work in Java.
            isLoadSoOK = true;
        } catch (Throwable th) {
            // On failure the error is logged and reported. An UnsatisfiedLinkError is rethrown at
            // once, so loading the class fails. For any other error each native directory is
            // searched for the library file. If the first match is under 102400 bytes (100 KB),
            // its hash is logged and the error is rethrown. A larger first match ends the search,
            // the error is not rethrown, and isLoadSoOK stays false.
            isLoadSoOK = false;
            SecurityKeyLogger.logError("SecurityKey", "Error: " + th.getMessage(), th);
            SecureKeyUtils.reportSoCData(th.getMessage());
            if (th instanceof UnsatisfiedLinkError) {
                throw th;
            }
            String[] nativeLibraryDirs = SecureKeyUtils.getNativeLibraryDirs();
            if (nativeLibraryDirs != null) {
                for (String nativeLibraryDir : nativeLibraryDirs) {
                    File file = new File(nativeLibraryDir, "libvivoseckey.so");
                    if (file.exists()) {
                        if (file.length() < 102400) {
                            SecurityKeyLogger.logWarning("SecurityKey", "found libvivoseckey.so < 100KB, please check! so_sha256=" +
                                    SecureKeyUtils.getFileSha256(file) + ",fileLen=" + file.length() + ",soFile=" + file.getAbsolutePath());
                            throw th;
                        }
                        break;
                    }
                }
            }
        }
    }


    /**
     * The hash is computed on a new thread, so the static block does not wait for it. The thread
     * stops at the first directory that holds the file, logs each directory that lacks it, and
     * only logs any error. Directory paths are trimmed here but not in the static block's search.
     */
    private static void startGetSoLoadInfoThread() {
        // try to log so size and sha256 in thread
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] nativeLibraryDirs = SecureKeyUtils.getNativeLibraryDirs();
                    if (nativeLibraryDirs != null) {
                        for (String nativeLibraryDir : nativeLibraryDirs) {
                            File file = new File(nativeLibraryDir.trim(), "libvivoseckey.so");
                            if (file.exists()) {
                                SecurityKeyLogger.logDebug("SecurityKey", "so_sha256=" +
                                        SecureKeyUtils.getFileSha256(file) + ",len=" + file.length() + ",soFile=" + file.getAbsolutePath());
                                return;
                            } else {
                                SecurityKeyLogger.logDebug("SecurityKey", "soFile=" + file.getAbsolutePath() + " not exist");
                            }
                        }
                    }
                } catch (Throwable th) {
                    SecurityKeyLogger.logError("SecurityKey", "Error: " + th.getMessage(), th);
                }
            }
        })).start();
    }

    /**
     * Returns null for an empty path, a path not ending in ".apk", a file that does not exist, or
     * any Throwable. Otherwise it returns the signatures that SecureKeyUtils reads from the APK.
     */
    public static Signature[] collectCert(String apkpath) {
        try {
            File file;
            return (!TextUtils.isEmpty(apkpath) && apkpath.endsWith(".apk") && (file = new File(apkpath)) != null && file.exists()) ?
                    SecureKeyUtils.getApkSignatures(apkpath) : null;
        } catch (Throwable th) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + th.getMessage(), th);
            return null;
        }
    }

    /**
     * Returns "" rather than null when the path is empty, the context is null, the file does not
     * exist, or a Throwable is caught.
     */
    public static String getSubstrateEntry(Context context, String path) {
        try {
            File f;
            return (!TextUtils.isEmpty(path) && context != null && (f  = new File(path)) != null && f.exists()) ?
                    SecureKeyUtils.getApkMetaData(context, path) : "";
        } catch (Throwable th) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + th.getMessage(), th);
            return "";
        }
    }

    /**
     * Passes err to ErrorReporter along with the fixed values 7, 99 and 21320. The debug line runs
     * only if report returns normally. Any failure is logged and not rethrown, so callers never
     * get an exception from here.
     */
    public static void cData(Context context, int err) {
        String str;
        try {
            ErrorReporter.report(context, 7, 99, 21320, err);
            str = "SecurityKey";
            SecurityKeyLogger.logDebug(str, "java cData end");
        } catch (Throwable th) {
            str = "SecurityKey";
            SecurityKeyLogger.logError(str, "Error: " + th.getMessage(), th);
        }
    }

}
