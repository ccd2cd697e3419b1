/*
 * Stand-in for the security-key SDK's native library libvivoseckey.so (the JNI side of
 * SDKCipherNative: init / execute / notice), which is not built. It does the work in Java with keys
 * this install keeps itself: a random AES-256 key for the SDK key set (EK, key version 1) and a
 * second random AES-256 key for the "fixed" key, both made on first use and kept Base64 in the
 * app's private preferences file "seckey_standin". Only what the app's callers use is carried out:
 *   GET_UNIQUE_ID            key versions 0x000001 (EK version 1; no SK/VK key) and a key-set hash
 *   ENCRYPT/DECRYPT AES      AES/CBC/PKCS5Padding, random IV in front of the ciphertext
 *   ENCRYPT/DECRYPT AES_FIXED input is IV(16) + data; AES/CBC/PKCS5Padding with the fixed key
 * Anything else (RSA, sign/verify, key update, SFS) answers error 601 (not supported). As the keys
 * belong to this install, the maker's servers cannot read what is encrypted here.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SecKeyLibStandIn {
    private static final String PREFS = "seckey_standin";
    private static final String PREF_EK = "ek";
    private static final String PREF_FIXED = "fixed";
    private static final String PREF_ID = "id";
    private static final int EK_VERSION = 1;
    private static final int IV_LENGTH = 16;
    private static final String AES_MODE = "AES/CBC/PKCS5Padding";

    private static final int ERR_INIT = 1000;
    private static final int ERR_KEY_NOT_MATCH = 153;
    private static final int ERR_DECRYPT = -10;
    private static final int ERR_INPUT = 102;
    private static final int ERR_NOT_SUPPORTED = 601;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] sEk;
    private static byte[] sFixed;
    private static byte[] sKeySetId;

    private SecKeyLibStandIn() {
    }

    static synchronized boolean init(Context context) {
        if (sEk != null) {
            return true;
        }
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        sEk = loadOrCreate(prefs, editor, PREF_EK, 32);
        sFixed = loadOrCreate(prefs, editor, PREF_FIXED, 32);
        sKeySetId = loadOrCreate(prefs, editor, PREF_ID, 16);
        editor.apply();
        return true;
    }

    private static byte[] loadOrCreate(SharedPreferences prefs, SharedPreferences.Editor editor, String name,
            int length) {
        String stored = prefs.getString(name, null);
        if (stored != null) {
            byte[] value = Base64.decode(stored, Base64.NO_WRAP);
            if (value.length == length) {
                return value;
            }
        }
        byte[] value = new byte[length];
        RANDOM.nextBytes(value);
        editor.putString(name, Base64.encodeToString(value, Base64.NO_WRAP));
        return value;
    }

    /** The native side's hook before each operation; there is nothing to check here. */
    static boolean notice() {
        return true;
    }

    static synchronized NativeResponse execute(NativeRequest request) {
        NativeResponse response = new NativeResponse();
        if (sEk == null) {
            response.setErr(ERR_INIT);
            return response;
        }
        int operate = request.getOperateType();
        int type = request.getEncryptType();
        try {
            if (operate == SDKCipherNative.OperateType.GET_UNIQUE_ID.ordinal()) {
                response.setKeyVersion(EK_VERSION);
                response.setPubicKeyHash(MessageDigest.getInstance("SHA-256").digest(sKeySetId));
            } else if (operate == SDKCipherNative.OperateType.ENCRYPT.ordinal()
                    && type == SDKCipherNative.EncryptType.AES.ordinal()) {
                byte[] iv = new byte[IV_LENGTH];
                RANDOM.nextBytes(iv);
                byte[] cipherText = aes(Cipher.ENCRYPT_MODE, sEk, iv, request.getData(), 0);
                byte[] out = new byte[IV_LENGTH + cipherText.length];
                System.arraycopy(iv, 0, out, 0, IV_LENGTH);
                System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
                response.setKeyVersion(EK_VERSION);
                response.setOutput(out);
            } else if (operate == SDKCipherNative.OperateType.DECRYPT.ordinal()
                    && type == SDKCipherNative.EncryptType.AES.ordinal()) {
                if (request.getKeyVersion() != EK_VERSION) {
                    response.setErr(ERR_KEY_NOT_MATCH);
                    return response;
                }
                byte[] in = request.getData();
                response.setKeyVersion(EK_VERSION);
                response.setOutput(aes(Cipher.DECRYPT_MODE, sEk, Arrays.copyOf(in, IV_LENGTH), in, IV_LENGTH));
            } else if ((operate == SDKCipherNative.OperateType.ENCRYPT.ordinal()
                    || operate == SDKCipherNative.OperateType.DECRYPT.ordinal())
                    && type == SDKCipherNative.EncryptType.AES_FIXED.ordinal()) {
                byte[] in = request.getData();
                int mode = operate == SDKCipherNative.OperateType.ENCRYPT.ordinal()
                        ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                response.setKeyVersion(1);
                response.setOutput(aes(mode, sFixed, Arrays.copyOf(in, IV_LENGTH), in, IV_LENGTH));
            } else {
                response.setErr(ERR_NOT_SUPPORTED);
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            response.setErr(ERR_INPUT);
        } catch (GeneralSecurityException e) {
            SecurityKeyLogger.logWarning("SecurityKey", "stand-in cipher error: " + e.getMessage());
            response.setErr(ERR_DECRYPT);
        }
        return response;
    }

    /** AES/CBC over in[offset..]; the input must hold at least the IV before offset. */
    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] in, int offset)
            throws GeneralSecurityException {
        if (in.length < offset) {
            throw new IllegalArgumentException("input shorter than IV");
        }
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(in, offset, in.length - offset);
    }
}
