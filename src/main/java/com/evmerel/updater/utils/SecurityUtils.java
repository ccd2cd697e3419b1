/*
 * Routes URL, parameter and string encryption and decryption through one shared SecurityKeyCipher
 * that is created on first use. No method throws; each catches failures but falls back
 * differently. encryptUrl and encryptString give an empty string, encryptUrlParams gives an
 * encoded error string, decryptResponse and decryptString give back their input, and the ByFixed
 * pair gives null.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.util.Base64;

import com.evmerel.updater.AppFeature;
import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.net.URLDecoder;

public class SecurityUtils {
    private static final String TAG = "Updater/SecurityUtils";
    private static final String CODING_UTF8 = "UTF-8";
    private static SecurityKeyCipher sSecurityKeyCipher;

    // The client token (a protocol package that sets the SDK's cipher mode) is not in the source;
    // without one the SDK keeps its default mode and seals requests with this install's keys.
    private static final String CLIENT_TOKEN = null;

    public static SecurityKeyCipher getSecurityKeyCipher(Context ctx) {
        if (sSecurityKeyCipher == null){
            // Built once with whichever Context arrives first; later calls reuse it and ignore
            // their own Context.
            sSecurityKeyCipher = SecurityKeyCipher.getInstance(ctx, CLIENT_TOKEN);
        }
        return sSecurityKeyCipher;
    }
    
    
    public static String encryptUrl(Context ctx, String url) {
        try {
            return getSecurityKeyCipher(ctx).toSecurityUrl(url, 1);
        } catch (SecurityKeyException e) {
            LogUtils.e(TAG, "encryptUrl fail", e);
        } catch (Exception e) {
            LogUtils.e(TAG, "encryptUrl fail", e);
        }
        return "";
    }
    
    public static String encryptUrlParams(Context ctx, String params) {
        try {
            byte[] pByte = getSecurityKeyCipher(ctx).aesEncrypt(params.getBytes(CODING_UTF8));
            // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP keeps the text on one
            // line, so it can go into a query string. Padding is kept.
            return  Base64.encodeToString(pByte,Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (SecurityKeyException e) {
            // On failure the caller gets HttpUtils.getEncoderString of a fixed label and the
            // exception message instead of cipher text.
            return  HttpUtils.getEncoderString("EncryptException", e.getMessage());
        } catch (Exception e) {
            return  HttpUtils.getEncoderString("EncryptException", e.getMessage());
        }
    }

    public static String decryptResponse(Context ctx, String response ){
        String string = null;
        try {
            // The text is URL-decoded before decryption. On failure the decoded text is returned
            // unchanged, or the raw text if decoding itself failed.
            response = URLDecoder.decode(response, CODING_UTF8);
            string = getSecurityKeyCipher(AppFeature.getContext()).decryptResponse(response);
        } catch (SecurityKeyException e) {
            LogUtils.e(TAG, "decryptResponse", e);
            string = response;
        }  catch (Exception e) {
            LogUtils.e(TAG, "decryptResponse", e);
            string = response;
        }
        return string;
    }
    
    public static String encryptString(Context context, String source) {
        String encryptStr = "";
        try {
            encryptStr = getSecurityKeyCipher(context).aesEncryptToString(source.getBytes(CODING_UTF8));
        } catch (SecurityKeyException e) {
            LogUtils.e(TAG, "security encrypt failed", e);
        } catch (Exception e) {
            LogUtils.e(TAG, "security encrypt failed", e);
        }
        return encryptStr;
    }
    
    public static String decryptString(Context context, String source) {
        // Starting from source means a failed decrypt returns the input unchanged.
        String decryptStr = source;
        try {
            SecurityKeyCipher sSecurityUtil = getSecurityKeyCipher(context);
            decryptStr = new String(sSecurityUtil.aesDecryptString(source), CODING_UTF8);
        } catch (SecurityKeyException e) {
            LogUtils.e(TAG, "Security decrypt failed", e);
        } catch (Exception e) {
            LogUtils.e(TAG, "Security decrypt failed", e);
        }
        return decryptStr;
    }
    
    public static String aesEncryptByFixed(Context ctx, String params) {
        String result = null;
        try {
            // getBytes uses the platform default charset. The result is URL-safe Base64 with no
            // wrapping and no trailing '=' padding.
            byte[] pByte = getSecurityKeyCipher(ctx).aesEncryptByFixed(params.getBytes());
            result =  Base64.encodeToString(pByte, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            LogUtils.e(TAG, "Security fix decrypt failed", e);
        }
        return result;
    }
    
    public static String aesDecryptByFixed(Context ctx, String params) {
        String result = null;
        try {
            // Decodes with the same three flags as aesEncryptByFixed, so its output round-trips.
            // Malformed Base64 or a failed decrypt gives null.
            byte[] bytes = Base64.decode(params, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            result =  new String(getSecurityKeyCipher(ctx).aesDecryptByFixed(bytes));
        }  catch (Exception e) {
            LogUtils.e(TAG, "Security fix decrypt failed", e);
        }
        return result;
    }
}
