package com.vivo.upgradelibrary.common.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;

/**
 * Checks a downloaded file against the sha256 the server gave. Run as a task it takes
 * {path, sha256, unused, source dir} and hands the result of checkSha256 to the callback on the
 * main thread.
 */
public class Sha256Task extends AsyncTask<String, Void, String> {
    private static final String TAG = "Sha256Task";

    /**
     * The mode only appears in the debug log; the check is always sha256.
     */
    public enum Mode {
        CHECK_MD5
    }

    public interface Sha256Callback {
        void onMd5Checked(String result);
    }

    private final Mode mode;
    private Sha256Callback callback;

    public Sha256Task(Mode mode) {
        this.mode = mode;
    }

    public void setCallback(Sha256Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Fewer than four params gives null, so the callback cannot tell a bad call from a hash
        // mismatch.
        if (params == null || params.length < 4) {
            return null;
        }
        LogUtil.debug(TAG, "check " + mode + " of " + params[0]);
        return checkSha256(params[0], params[1], params[2], params[3]);
    }

    @Override
    protected void onPostExecute(String result) {
        // With no callback set the result is dropped.
        if (callback != null) {
            callback.onMd5Checked(result);
        }
    }

    /**
     * Returns path when the file's sha256 equals the expected one (case ignored), else null; a
     * missing file or an empty expected hash gives null. The last two values are not needed for
     * this check.
     */
    public static String checkSha256(String path, String sha256, String unused, String sourceDir) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(sha256)) {
            return null;
        }
        String fileSha256 = FileHashUtils.sha256OfPath(path);
        // equalsIgnoreCase returns false for a null hash, so a file that gives no hash yields
        // null, not a match.
        boolean match = sha256.equalsIgnoreCase(fileSha256);
        LogUtil.info(TAG, "sha256 of " + path + " is " + fileSha256 + ", expected " + sha256 + ", match " + match);
        return match ? path : null;
    }
}
