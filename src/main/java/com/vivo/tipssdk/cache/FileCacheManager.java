package com.vivo.tipssdk.cache;

import android.text.TextUtils;

import com.vivo.tipssdk.TipsSdk;
import com.vivo.tipssdk.util.LogUtil;
import com.vivo.tipssdk.util.Md5FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps files the experiences need (e.g. a picture to edit) in the app's cache directory, one file
 * per address, named by its MD5.
 */
public final class FileCacheManager {
    private static final String TAG = "FileCacheManager";
    private static final String CACHE_DIR = "tips_sdk_files";
    /**
     * Applies to the connect and to each read separately, not to the whole download.
     */
    private static final int TIMEOUT_MS = 10000;

    private static final FileCacheManager INSTANCE = new FileCacheManager();

    private final Md5FileNameGenerator nameGenerator = new Md5FileNameGenerator();

    private FileCacheManager() {
    }

    public static FileCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * The file the address is (or would be) cached in; it may not exist yet.
     */
    public File getCachedFile(String uri) {
        // Needs TipsSdk's app context to be set. The system may clear the cache directory, so a
        // file found here may be gone later.
        File dir = new File(TipsSdk.getInstance().getAppContext().getCacheDir(), CACHE_DIR);
        // null and "" map to the same file name.
        return new File(dir, nameGenerator.generateFileName(uri == null ? "" : uri));
    }

    /**
     * Makes sure the file of the address is cached, downloading it when download is true and it
     * is missing. Blocks while downloading, so call it off the main thread then.
     */
    public synchronized void prepareFile(String uri, boolean download) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        File file = getCachedFile(uri);
        if (file.exists() || !download) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            LogUtil.error(TAG, "cannot create " + dir);
            return;
        }
        // Downloads into .tmp and renames at the end, so a cut download never looks like a cached
        // file to the exists() check above.
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // On a non-200 reply nothing is cached; the finally block still disconnects and
            // removes the temp file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.error(TAG, "download failed, code = " + conn.getResponseCode());
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            // If the rename fails, nothing is cached and the temp file is deleted below.
            if (!tmp.renameTo(file)) {
                LogUtil.error(TAG, "cannot move " + tmp + " to " + file);
            }
        } catch (Exception e) {
            LogUtil.errorWithDetails(TAG, "download failed: " + uri, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Removes a partial temp file left by any failure.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }
}
