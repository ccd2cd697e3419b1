/*
 * Starts a download over mobile data, where it waits at status 2, then tells the strategies a
 * download has started. It checks that a pending job with NETWORK_JOB_ID asks for an unmetered
 * network and targets NetworkJobService. After switching to Wi-Fi and calling the job's onStartJob
 * by hand, the download must reach status 3 with the whole 4096-byte file on disk.
 */
package com.evmerel.updater.service;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.net.ConnectivityManager;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.remote.download.aidl.IDownload;
import com.evmerel.updater.testing.Wait;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.evmerel.updater.install.InstallTestSupport.*;
import static org.junit.Assert.*;

/** Job 7: while the update downloads, a network job waits for Wi-Fi and reports it to the strategies. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobServiceTest {
    @Rule
    public final Env env = new Env();

    @Test
    public void downloadWaitingForWifiResumesWhenTheJobRuns() throws Exception {
        Application app = env.app;
        // Mobile data is set before the download starts, so the download's first attempt waits
        // instead of running.
        network(app, ConnectivityManager.TYPE_MOBILE);
        byte[] pkg = new byte[4096];
        UpdateInfo info = updateInfo(app, "PD1234_A_2.0.1", pkg, sha256(pkg), null);
        IDownload dl = startDownload(app, env.updates, info, pkg);
        assertTrue("a Wi-Fi-only download waits on mobile data", downloadStatusIs(dl, 2, 5000));

        // The pending job is looked for only after this call, with up to three seconds for it to
        // appear.
        StrategyFactory.getInstance(app).onDownloadStart(new ArrayList<>());
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertTrue(Wait.until(() -> scheduler.getPendingJob(NetworkJobService.NETWORK_JOB_ID) != null, 3000));
        JobInfo job = scheduler.getPendingJob(NetworkJobService.NETWORK_JOB_ID);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertEquals(NetworkJobService.class.getName(), job.getService().getClassName());

        wifi(app);
        // The service is started directly and onStartJob gets null parameters instead of being run
        // by the scheduler. Returning true means the job reports that its work goes on after the
        // call.
        assertTrue(Robolectric.buildService(NetworkJobService.class).create().get().onStartJob(null));
        assertTrue(downloadStatusIs(dl, 3, 10000));
        // The file at the download's full path must hold all 4096 bytes of the served package.
        assertEquals(4096, new java.io.File(dl.getDownloadInfo("ota_pacakge").getFullFilePath()).length());
    }
}
