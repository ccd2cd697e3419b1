/*
 * Starts a download of a package the local server refuses and checks how the refusal comes back to
 * the app. The download status must reach 4 within ten seconds. The extended status bundle must
 * carry the HTTP code, the message and a progress of -1. A status-change broadcast must name the
 * same task. The Env rule supplies the application and the updates handle that startDownload uses.
 */
package com.evmerel.updater.remote.download;

import android.app.Application;
import android.os.Bundle;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.remote.download.aidl.IDownload;
import com.evmerel.updater.testing.Wait;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.evmerel.updater.install.InstallTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: a download the server refuses ends as failed, with the reason the app reads back. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadManagerTest {
    @Rule
    public final Env env = new Env();

    @Test
    public void refusedDownloadFailsWithItsReason() throws Exception {
        Application app = env.app;
        byte[] pkg = new byte[4096];
        UpdateInfo info = updateInfo(app, "PD1234_A_2.0.1", pkg, sha256(pkg), null);
        IDownload dl = startDownload(app, env.updates, info, null); // a package the server does not have
        assertTrue(downloadStatusIs(dl, 4, 10000));
        // The task key read here is the same one the broadcast's "task" extra must carry below.
        Bundle status = dl.getDownloadStatusExtend("ota_pacakge");
        assertEquals(404, status.getInt("fota_dlf_reason"));
        assertEquals("HTTP 404", status.getString("fota_dle_msg"));
        assertEquals(-1, status.getInt("fotaProgress"));
        // The broadcast can arrive after the status has changed, so Wait.until polls the recorded
        // broadcasts for up to three seconds instead of reading them once.
        assertTrue(Wait.until(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.vivo.updater.download.status.change".equals(i.getAction())
                        && "ota_pacakge".equals(i.getStringExtra("task"))), 3000));
    }
}
