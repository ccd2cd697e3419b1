/*
 * Stand-in for the security-key SDK's error reporting com.vivo.seckeysdk.utils.ErrorReporter, which
 * is not part of this build. The maker's analytics services it reports to are absent off the
 * device, so each report goes to the log (failures as warnings).
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;

import com.vivo.seckeysdk.platform.utils.SecurityKeyContext;

public final class ErrorReporter {
    private static final String TAG = "SecurityKey";

    private ErrorReporter() {
    }

    /** Names of the action codes the SDK reports with. */
    public static String getActionName(int actionType) {
        switch (actionType) {
            case 21310:
                return "getDeviceInfo";
            case 21311:
                return "updateKey";
            case 21312:
                return "aesEncrypt";
            case 21313:
                return "aesDecrypt";
            case 21314:
                return "rsaEncrypt";
            case 21315:
                return "rsaDecrypt";
            case 21316:
                return "sign";
            case 21317:
                return "signatureVerify";
            case 21320:
                return "nativeData";
            case 21321:
                return "signFast";
            case 21322:
                return "signatureVerifyFast";
            default:
                return "action" + actionType;
        }
    }

    private static void log(String what, int errorCode) {
        if (errorCode == 0) {
            SecurityKeyLogger.logDebug(TAG, what);
        } else {
            SecurityKeyLogger.logWarning(TAG, what);
        }
    }

    public static void report(Context context, int cipherMode, int tryNum, int actionType, int errorCode) {
        log("report " + getActionName(actionType) + " mode=" + cipherMode + " try=" + tryNum + " err=" + errorCode,
                errorCode);
    }

    public static void reportError(Context context, int cipherMode, int tryNum, int actionType, int errorCode) {
        report(context, cipherMode, tryNum, actionType, errorCode);
    }

    public static void reportError(Context context, int cipherMode, int tryNum, int actionType, int errorCode,
            String detail) {
        log("report " + getActionName(actionType) + " mode=" + cipherMode + " try=" + tryNum + " err=" + errorCode
                + " detail=" + detail, errorCode);
    }

    public static void reportError(Context context, int cipherMode, int errorCode, byte[] data) {
        log("report decrypt mode=" + cipherMode + " err=" + errorCode + " dataLen=" + (data == null ? 0 : data.length),
                errorCode);
    }

    public static void report(SecurityKeyContext session, int tryNum, int actionType, int errorCode) {
        log("report " + getActionName(actionType) + " try=" + tryNum + " err=" + errorCode, errorCode);
    }

    public static void reportException(SecurityKeyContext session, int tryNum, int errorCode, String message) {
        log("report exception try=" + tryNum + " err=" + errorCode + " msg=" + message, errorCode);
    }
}
