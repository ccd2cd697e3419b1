/*
 * Checks the file, copies the apk into a new PackageInstaller session as "base.apk", then
 * registers two listeners before committing. One is a session callback on the main looper, the
 * other a receiver for a broadcast action unique to this session. Both write into one shared
 * result cell, locked on itself so that the first outcome wins, and count down a latch the caller
 * waits on for up to 120 seconds. The finally block unregisters both listeners on every path,
 * including a timeout.
 */
package com.vivo.upgradelibrary.common.core.install.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.utils.ApkSafetyChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Silent install through a PackageInstaller session (needs INSTALL_PACKAGES). Blocks the calling
 * worker thread until the session reports back: the session callback tells when it finished, the
 * commit's status broadcast tells a failure or a pending user action. Returns 1 on success; -3 no
 * file, -2 unsafe apk, -1000 - status for a PackageInstaller status other than success, -1000000
 * for an error or a timeout.
 */
public final class InstallerServiceCompat {
    private static final String TAG = "InstallerServiceCompat";
    /**
     * The session id is appended to this prefix, so each install listens only for its own status
     * broadcast.
     */
    private static final String ACTION_INSTALL_RESULT = "com.vivo.upgradelibrary.action.INSTALL_RESULT";

    private InstallerServiceCompat() {
    }

    /**
     * Must run off the main thread: both listeners deliver on the main thread, so waiting there
     * would block them and always end in the 120 s timeout.
     */
    public static int installSilent(Context context, String apkPath, String installerPackageName, boolean verifySafety) {
        if (context == null || TextUtils.isEmpty(apkPath)) {
            return -3;
        }
        File file = new File(apkPath);
        // An empty file is rejected before any session is created, so nothing needs abandoning.
        if (!file.isFile() || file.length() <= 0) {
            return -3;
        }
        if (verifySafety && !ApkSafetyChecker.isApkSafe(context, apkPath)) {
            return -2;
        }
        PackageInstaller.Session session = null;
        BroadcastReceiver receiver = null;
        PackageInstaller installer = null;
        PackageInstaller.SessionCallback sessionCallback = null;
        try {
            installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setSize(file.length());
            // The installer package name is set only from API 30 and only when one is given.
            if (Build.VERSION.SDK_INT >= 30 && !TextUtils.isEmpty(installerPackageName)) {
                params.setInstallerPackageName(installerPackageName);
            }
            final int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            OutputStream out = session.openWrite("base.apk", 0, file.length());
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[64 * 1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                // Flushes the written apk data to storage before the session is committed.
                session.fsync(out);
            } finally {
                // Both streams are closed even when the copy fails; the exception then reaches the
                // catch, which abandons the still-open session.
                in.close();
                out.close();
            }

            // A one-element array lets the anonymous listeners write the outcome; 0 means none
            // yet, and the check under the lock keeps only the first code recorded.
            final int[] result = {0};
            final CountDownLatch latch = new CountDownLatch(1);
            sessionCallback = new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int id) {
                }

                @Override
                public void onBadgingChanged(int id) {
                }

                @Override
                public void onActiveChanged(int id, boolean active) {
                }

                @Override
                public void onProgressChanged(int id, float progress) {
                }

                @Override
                public void onFinished(int id, boolean success) {
                    // Callbacks for sessions other than this one are ignored.
                    if (id != sessionId) {
                        return;
                    }
                    LogUtil.info(TAG, "session " + id + " finished, success " + success);
                    synchronized (result) {
                        if (result[0] == 0) {
                            // A failure seen here maps to -1000 - STATUS_FAILURE unless the
                            // broadcast already stored a more specific status.
                            result[0] = success ? 1 : -1000 - PackageInstaller.STATUS_FAILURE;
                        }
                    }
                    latch.countDown();
                }
            };
            // With a main-looper handler, onFinished runs on the main thread while the worker
            // waits on the latch.
            installer.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));
            String action = ACTION_INSTALL_RESULT + "." + sessionId;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Intents without a status extra are ignored.
                    if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                        return;
                    }
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    LogUtil.info(TAG, "session status " + status + " "
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    // A success status does not release the wait, which is left to onFinished. Any
                    // other status does, including STATUS_PENDING_USER_ACTION (-1), which records
                    // -1000 - (-1) = -999; a status of 3 gives -1003.
                    if (status != PackageInstaller.STATUS_SUCCESS) {
                        synchronized (result) {
                            if (result[0] == 0) {
                                result[0] = -1000 - status;
                            }
                        }
                        latch.countDown();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(action);
            // From API 33 the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            // setPackage limits the broadcast to this app.
            Intent resultIntent = new Intent(action).setPackage(context.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From API 31 the PendingIntent must be mutable so the installer can add the status
            // extras.
            if (Build.VERSION.SDK_INT >= 31) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Using the session id as the request code keeps the PendingIntents of concurrent
            // installs distinct.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, resultIntent, flags);
            session.commit(pendingIntent.getIntentSender());
            session.close();
            // Cleared after commit, so the catch never abandons a session that has already been
            // committed.
            session = null;
            // If neither listener reports within 120 s, the install counts as failed, although the
            // session may still finish later.
            if (!latch.await(120, TimeUnit.SECONDS)) {
                LogUtil.info(TAG, "install timeout");
                return -1000000;
            }
            // Read under the same lock the listeners write with.
            synchronized (result) {
                return result[0];
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "installSilent error", e);
            if (session != null) {
                session.abandon();
            }
            return -1000000;
        } finally {
            // Unregisters on every exit, including the timeout and error paths, so an event that
            // arrives later is no longer delivered to these listeners.
            if (installer != null && sessionCallback != null) {
                installer.unregisterSessionCallback(sessionCallback);
            }
            if (receiver != null) {
                try {
                    // A failure to unregister is only logged, so it cannot replace the result
                    // being returned.
                    context.unregisterReceiver(receiver);
                } catch (Exception e) {
                    LogUtil.error(TAG, "unregister error", e);
                }
            }
        }
    }
}
