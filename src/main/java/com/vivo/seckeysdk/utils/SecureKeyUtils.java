/*
 * Static helpers for the SDK: sending a report through the running Application found by
 * reflection, reading native library directories from the class loader's text, checking network
 * state, building one-key JSON, SHA-256 hashing to uppercase hex, cutting byte arrays to 80 bytes,
 * and reading an APK archive's meta-data and signing certificates. The methods share no state.
 * Several of them catch their own failures and return "", null or a fallback value instead of
 * throwing, so callers must check those results.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureKeyUtils {
    /**
     * Gets the Application without a Context argument by calling
     * ActivityThread.currentActivityThread and then getApplication through reflection. A null at
     * either step, or a result that is not a Context, means nothing is reported. Any Throwable is
     * only logged.
     */
    public static void reportSoCData(String str) {
        try {
            Object activityThread = ReflectionUtils.invokeStatic("android.app.ActivityThread", "currentActivityThread", new Class[0], new Object[0]);
            if (activityThread == null) {
                return;
            }
            Object application = ReflectionUtils.invokeMethod("android.app.ActivityThread", "getApplication", activityThread, new Class[0], new Object[0]);
            if (application == null) {
                return;
            }
            if (application instanceof Context) {
                EventReporter.report((Context) application, 7, 0, 21310, 182, str);
                SecurityKeyLogger.logDebug("SecurityKey", "loadSoCData end");
            }
        } catch (Throwable th) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + th.getMessage(), th);
        }
    }

    /**
     * Parses the class loader's toString text rather than calling an API, so it returns null when
     * there is no loader or no nativeLibraryDirectories part. For text ending in
     * nativeLibraryDirectories=[/a/lib, /b/lib]]] the prefix is removed, every ] is stripped and
     * the rest is split on commas, giving "/a/lib" and " /b/lib". Later entries keep their leading
     * space.
     */
    public static String[] getNativeLibraryDirs() {
        ClassLoader classLoader = SecureKeyUtils.class.getClassLoader();
        if (classLoader == null) {
            return null;
        }
        String classLoader2 = classLoader.toString();
        int indexOf = classLoader2.indexOf("nativeLibraryDirectories");
        if (indexOf == -1) {
            return null;
        }
        String substring = classLoader2.substring(indexOf);
        return substring.replace("nativeLibraryDirectories=[", "").replaceAll("]", "").split(",");
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            // 0 is PackageManager.PERMISSION_GRANTED. Without the permission the state can't be
            // read, so the method answers connected (true). A failure while querying answers
            // false.
            if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != 0) {
                SecurityKeyLogger.logWarning("SecurityKey", "not granted permission android.permission.ACCESS_NETWORK_STATE");
                return true;
            }
            SecurityKeyLogger.logDebug("SecurityKey", "granted permission ACCESS_NETWORK_STATE");
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * If put rejects the value, for example a non-finite Double, the error is logged and "{}" is
     * returned.
     */
    public static String toJsonString(String str, Object obj) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(str, obj);
        } catch (JSONException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
        }
        return jSONObject.toString();
    }

    /**
     * Returns "" for a path that is not a regular file and for any read or hashing failure.
     * Otherwise the file is streamed in 20480-byte chunks, and the 32-byte digest becomes 64 hex
     * characters.
     */
    public static String getFileSha256(File file) {
        FileInputStream fis = null;
        if (!file.isFile()) {
            return "";
        }

        int numRead;
        byte[] buffer = new byte[20480];
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA-256");
            fis = new FileInputStream(file);

            while ((numRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, numRead);
            }
        } catch (Exception e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            return "";
        } finally {
            // fis stays null if opening failed; once opened, the stream is closed on every path.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
                }
            }
        }

        return toHexString(digest.digest());
    }

    /**
     * Any failure, including a null array reaching update, is logged and gives "".
     */
    public static String getBytesSha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes);
            return toHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
        } catch (Exception e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * Masking with 255 turns negative bytes into 0–255, and one-digit results get a leading "0".
     * For example, bytes {10, -1} give "0a" and "ff", uppercased to "0AFF".
     */
    private static String toHexString(byte[] bArr) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bArr.length; i++) {
            String hexString = Integer.toHexString(bArr[i] & 255);
            if (hexString.length() == 1) {
                stringBuffer.append("0");
            }
            stringBuffer.append(hexString);
        }
        return stringBuffer.toString().toUpperCase();
    }

    /**
     * Null and arrays of 80 bytes or fewer come back as the same reference. Only longer arrays are
     * copied, keeping their first 80 bytes.
     */
    public static byte[] truncateTo80Bytes(byte[] bytes) {
        if (bytes == null || bytes.length <= 80) {
            return bytes;
        }
        byte[] bArr = new byte[80];
        System.arraycopy(bytes, 0, bArr, 0, 80);
        return bArr;
    }

    /**
     * Parses the archive without installing it. Returns "" if it can't be parsed or has no
     * meta-data bundle; otherwise returns the value of one fixed key, which is null when that key
     * is absent.
     */
    public static String getApkMetaData(Context context, String apkFilePath) {
        ApplicationInfo info = null;
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        if (packageInfo == null) {
            return "";
        }

        info = packageInfo.applicationInfo;
        // An archive without any meta-data entries has no bundle at all
        if (info == null || info.metaData == null) {
            return "";
        }
        return (String) info.metaData.getString("com.saurik.substrate.main");
    }

    /**
     * Reads certificates straight from the zip entries: each non-directory entry under META-INF/
     * ending in .RSA or .DSA, matched case-insensitively, is parsed as X.509. Every certificate
     * becomes one Signature, in entry order and then certificate order. Returns null for an empty
     * or missing path, no matching entries, or an I/O or certificate error.
     */
    public static Signature[] getApkSignatures(String apkPath) {
        Signature[] signatures = null;
        if (TextUtils.isEmpty(apkPath) || !new File(apkPath).exists()) {
            return null;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkPath);
            Enumeration entries = zipFile.entries();
            if (entries != null) {
                List arrayList = new ArrayList();
                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                    if (!(zipEntry == null || zipEntry.isDirectory())) {
                        String name = zipEntry.getName();
                        if (!TextUtils.isEmpty(name)) {
                            String toUpperCase = name.toUpperCase();
                            if (toUpperCase.startsWith("META-INF/") && (toUpperCase.endsWith(".RSA") || toUpperCase.endsWith(".DSA"))) {
                                InputStream inputStream = zipFile.getInputStream(zipEntry);
                                // One block file can hold several certificates, so all of them are
                                // kept together as one array.
                                Collection generateCertificates = CertificateFactory.getInstance("X509").generateCertificates(inputStream);
                                arrayList.add((Certificate[]) generateCertificates.toArray(new Certificate[generateCertificates.size()]));
                                inputStream.close();
                            }
                        }
                    }
                }
                // When nothing matched, signatures stays null and only a warning is logged.
                if (arrayList.size() > 0) {
                    List arrayList2 = new ArrayList();
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        for (Certificate certificate : (Certificate[]) it.next()) {
                            arrayList2.add(new Signature(certificate.getEncoded()));
                        }
                    }
                    signatures = (Signature[]) arrayList2.toArray(new Signature[arrayList2.size()]);
                } else {
                    SecurityKeyLogger.logWarning("SecurityKey", "Package " + apkPath + " has no certificates; ignoring!");
                }
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
                return signatures;
            }
            try {
                zipFile.close();
            } catch (IOException e3) {
            }
            return null;
        } catch (IOException e4) {
            SecurityKeyLogger.logError("SecurityKey", "IOException", e4);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e5) {
                }
            }
            return null;
        } catch (CertificateException e6) {
            SecurityKeyLogger.logError("SecurityKey", "CertificateException", e6);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e7) {
                }
            }
            return null;
        } catch (Throwable th) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + th.getMessage(), th);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e8) {
                }
            }
        }
        return signatures;
    }
}
