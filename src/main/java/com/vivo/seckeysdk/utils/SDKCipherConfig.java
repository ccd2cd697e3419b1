/*
 * Keeps process-wide static settings for the protection checks, the response cache and the
 * encryption length limit. Each setter for a protection flag or for the protection mode also
 * records its own name as a key in userConfigs, which marks that value as chosen by the caller.
 * setSecurityMode later fills in only the flags whose keys are still absent from that map.
 * Explicit setter calls made before it therefore win over the mode bits and the "Close" string.
 * The cache and length setters leave userConfigs untouched, so setSecurityMode never changes them.
 */
package com.vivo.seckeysdk.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SDKCipherConfig {
    /**
     * Keys are setter names such as "setAntiXposed", and values are the boxed arguments. A
     * non-null entry means the flag was set explicitly and must not be overwritten by
     * setSecurityMode.
     */
    public static Map<String, Object> userConfigs = new HashMap();
    /**
     * Defaults before any setter or setSecurityMode call: the Xposed and Substrate checks, the
     * dark point and exit on signature failure are on, and the other checks are off.
     */
    private static boolean isAntiXposed = true;
    private static boolean isAntiSubstrate = true;
    private static boolean isAntiInject = false;
    private static boolean isAntiSmaliDebug = false;
    private static boolean isAntiNativeDebug = false;
    private static boolean isAntiFrida = false;
    private static boolean isOpenDarkPoint = true;
    private static boolean isExitWhenSignVerifyFail = true;
    /**
     * Public as well as exposed through a getter and setter, so direct field writes and setter
     * calls change the same value.
     */
    public static int cacheResponseMaxTime = 1440;
    public static boolean cacheUpdateKeyResponse = true; // default true
    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    public static int soEncryptMaxLen = 10 * 1024 * 1024; //10MB
    /**
     * Stored as an ordinal of ProtectionThreadMode, so NONE is 0, SDK_PROTECTION 1, APP_PROTECTION
     * 2 and END 3.
     */
    private static int currentProtectionMode = SDKCipherConfig.ProtectionThreadMode.NONE.ordinal();

    public enum ProtectionThreadMode {
        NONE,
        SDK_PROTECTION,
        APP_PROTECTION,
        END;

        private ProtectionThreadMode() {
        }
    }

    public static int getCurrentProtectionMode() {
        return currentProtectionMode;
    }

    /**
     * The mode is recorded in userConfigs, but setSecurityMode never reads this key, so the mode
     * is not protected from anything there.
     */
    public static void setCurrentProtectionMode(int currentProtectionMode) {
        userConfigs.put("setCurrentProtectionMode", currentProtectionMode);
        SDKCipherConfig.currentProtectionMode = currentProtectionMode;
    }

    public static int getSoEncryptMaxLen() {
        return soEncryptMaxLen;
    }

    public static void setSoEncryptMaxLen(int mSoEncryptMaxLen) {
        SDKCipherConfig.soEncryptMaxLen = mSoEncryptMaxLen;
    }

    public static int getCacheResponseMaxTime() {
        return cacheResponseMaxTime;
    }

    public static void setCacheResponseMaxTime(int mcacheResponseMaxTime) {
        SDKCipherConfig.cacheResponseMaxTime = mcacheResponseMaxTime;
    }
    public static boolean isCacheUpdateKeyResponse() {
        return cacheUpdateKeyResponse;
    }

    public static void setCacheUpdateKeyResponse(boolean mCacheUpdateKeyResponse) {
        SDKCipherConfig.cacheUpdateKeyResponse = mCacheUpdateKeyResponse;
    }

    public static boolean isAntiXposed() {
        return isAntiXposed;
    }

    public static void setAntiXposed(boolean bool) {
        userConfigs.put("setAntiXposed", bool);
        isAntiXposed = bool;
    }

    public static boolean isAntiSubstrate() {
        return isAntiSubstrate;
    }

    public static void setAntiSubstrate(boolean bool) {
        userConfigs.put("setAntiSubstrate", bool);
        isAntiSubstrate = bool;
    }

    public static boolean isAntiInject() {
        return isAntiInject;
    }

    public static void setAntiInject(boolean bool) {
        userConfigs.put("setAntiInject", bool);
        isAntiInject = bool;
    }

    public static boolean isAntiSmaliDebug() {
        return isAntiSmaliDebug;
    }

    public static void setAntiSmaliDebug(boolean bool) {
        userConfigs.put("setAntiSmaliDebug", bool);
        isAntiSmaliDebug = bool;
    }

    public static boolean isAntiNativeDebug() {
        return isAntiNativeDebug;
    }

    public static void setAntiNativeDebug(boolean bool) {
        userConfigs.put("setAntiNativeDebug", bool);
        isAntiNativeDebug = bool;
    }

    public static boolean isAntiFrida() {
        return isAntiFrida;
    }

    public static void setAntiFrida(boolean bool) {
        userConfigs.put("setAntiFrida", bool);
        isAntiFrida = bool;
    }

    public static boolean isOpenDarkPoint() {
        return isOpenDarkPoint;
    }

    public static void setOpenDarkPoint(boolean bool) {
        userConfigs.put("setOpenDarkPoint", bool);
        isOpenDarkPoint = bool;
    }

    public static boolean isExitWhenSignVerifyFail() {
        return isExitWhenSignVerifyFail;
    }

    public static void setExitWhenSignVerifyFail(boolean bool) {
        userConfigs.put("setExitWhenSignVerifyFail", bool);
        isExitWhenSignVerifyFail = bool;
    }

    /**
     * A mode of -1 selects the string form: only when args is exactly "Close" are the unset flags
     * turned off, and any other string, including null or empty, changes nothing. Any other mode
     * value is read as a bit mask with one bit per flag. Each flag is assigned through its public
     * setter, which records the key, so after one call with a mask or with "Close" all eight flags
     * count as explicit and a later call changes none of them.
     */
    public static void setSecurityMode(String args, int mode) {
        if (mode == -1) {
            if (!TextUtils.isEmpty(args) && args.equals("Close")) {
                if (userConfigs.get("setAntiSubstrate") == null) {
                    setAntiSubstrate(false);
                }
                if (userConfigs.get("setExitWhenSignVerifyFail") == null) {
                    setExitWhenSignVerifyFail(false);
                }
                if (userConfigs.get("setOpenDarkPoint") == null) {
                    setOpenDarkPoint(false);
                }
                if (userConfigs.get("setAntiXposed") == null) {
                    setAntiXposed(false);
                }
                if (userConfigs.get("setAntiFrida") == null) {
                    setAntiFrida(false);
                }
                if (userConfigs.get("setAntiSmaliDebug") == null) {
                    setAntiSmaliDebug(false);
                }
                if (userConfigs.get("setAntiNativeDebug") == null) {
                    setAntiNativeDebug(false);
                }
                if (userConfigs.get("setAntiInject") == null) {
                    setAntiInject(false);
                }
            }
        } else {
            // Bit layout: 1 Xposed, 2 Substrate, 4 inject, 8 smali debug, 16 native debug, 32
            // Frida, 64 dark point, 128 exit on signature failure. Example: mode 3 (binary 11)
            // turns Xposed and Substrate on and every other unset flag off. Mode 0 turns all of
            // them off. A negative mask such as -2 sets every bit except 1, so only Xposed ends up
            // off.
            if (userConfigs.get("setAntiSubstrate") == null) {
                boolean ant_substrate;
                if ((mode & 2) == 2) {
                    ant_substrate = true;
                } else {
                    ant_substrate = false;
                }
                setAntiSubstrate(ant_substrate);
            }

            if (userConfigs.get("setExitWhenSignVerifyFail") == null) {
                boolean exit;
                if ((mode & 128) == 128) {
                    exit = true;
                } else {
                    exit = false;
                }
                setExitWhenSignVerifyFail(exit);
            }

            if (userConfigs.get("setOpenDarkPoint") == null) {
                boolean open_dark;
                if ((mode & 64) == 64) {
                    open_dark = true;
                } else {
                    open_dark = false;
                }
                setOpenDarkPoint(open_dark);
            }

            if (userConfigs.get("setAntiXposed") == null) {
                boolean anti_xposed;
                if ((mode & 1) == 1) {
                    anti_xposed = true;
                } else {
                    anti_xposed = false;
                }
                setAntiXposed(anti_xposed);
            }

            if (userConfigs.get("setAntiFrida") == null) {
                boolean anti_frida;
                if ((mode & 32) == 32) {
                    anti_frida = true;
                } else {
                    anti_frida = false;
                }
                setAntiFrida(anti_frida);
            }

            if (userConfigs.get("setAntiSmaliDebug") == null) {
                boolean anti_smali;
                if ((mode & 8) == 8) {
                    anti_smali = true;
                } else {
                    anti_smali = false;
                }
                setAntiSmaliDebug(anti_smali);
            }

            if (userConfigs.get("setAntiNativeDebug") == null) {
                boolean anti_native;
                if ((mode & 16) == 16) {
                    anti_native = true;
                } else {
                    anti_native = false;
                }
                setAntiNativeDebug(anti_native);
            }

            if (userConfigs.get("setAntiInject") == null) {
                boolean anti_inject;
                if ((mode & 4) == 4) {
                    anti_inject = true;
                } else {
                    anti_inject = false;
                }
                setAntiInject(anti_inject);
            }
        }

    }
}
