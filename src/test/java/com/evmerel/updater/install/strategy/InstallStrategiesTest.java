package com.evmerel.updater.install.strategy;

import android.app.*;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.install.InstallService;
import com.evmerel.updater.install.InstallTestSupport;
import com.evmerel.updater.install.InstallTestSupport.ShadowRecovery;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.testing.Wait;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static com.evmerel.updater.install.InstallTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the enhanced-install reminder, the demo-phone prompt and shutdown-after-update, each from its trigger. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecovery.class)
public class InstallStrategiesTest {
    /**
     * The action of the reminder alarm's broadcast, which alarm() matches on.
     */
    private static final String INSTALL_ALARM = "com.vivo.updater.action.INSTALL_ALARM";
    @Rule
    public final Env env = new Env();
    private Application app;

    @Before
    public void setUp() {
        app = env.app;
    }

    @After
    public void tearDown() {
        // The static flag outlives the test, so it is reset here. Otherwise the next test would
        // run as a demo phone.
        ReflectionHelpers.setStaticField(ConstantsUtils.class, "isDemoProduct", false);
    }

    private void downloaded(UpdateInfo2.EnhancedPolicy policy) throws Exception {
        byte[] pkg = new byte[4096];
        // The hash is taken over the same bytes the server serves.
        UpdateInfo info = updateInfo(app, "PD1234_A_2.0.1", pkg, sha256(pkg), null);
        info.setEnhancedInstall(policy);
        // Saved again, because updateInfo saved it before the policy was set.
        PrefsUtils.putUpdateInfo(app, info);
        download(app, env.updates, info, pkg);
    }

    /** An enhanced install reminds at the package's interval, at the user's chosen one, and stops once installing. */
    @Test
    public void enhancedInstallReminderFollowsThePackageAndTheUser() throws Exception {
        UpdateInfo2.EnhancedPolicy policy = new UpdateInfo2.EnhancedPolicy();
        policy.setEnabled(true);
        policy.setInstallDays(2);
        downloaded(policy);
        assertTrue(Wait.until(() -> alarm(app, INSTALL_ALARM) != null, 5000));
        // The interval follows the package's install days: 2 × 86,400,000 ms = 172,800,000 ms.
        assertEquals(2 * 86_400_000L, alarm(app, INSTALL_ALARM).getIntervalMs());

        // "remind me in 2 hours" on the time-select dialog of the tips service
        app.sendBroadcast(new Intent("com.evmerel.updater.dialog.action").setPackage(app.getPackageName())
                .putExtra("dialog_type", 1008).putExtra("method", "confirm").putExtra("time_selected", 2));
        // The same alarm is re-armed at the chosen 2 hours, which is 7,200,000 ms.
        assertTrue(Wait.until(() -> alarm(app, INSTALL_ALARM) != null && alarm(app, INSTALL_ALARM).getIntervalMs() == 7_200_000L, 5000));

        // Starting the system update must cancel the reminder.
        StrategyFactory.getInstance(app).onSystemUpdateStart(BaseFrameUtils.PackageType.OTA_FOTA.toString(),
                "PD1234_A_2.0.1", null, BaseFrameUtils.UpdateMethod.UPDATE_NOW_ACTIVITY);
        assertTrue(Wait.until(() -> alarm(app, INSTALL_ALARM) == null, 5000));
    }

    /** On a demo phone a finished download waits for the demo video, prompts, and installs on confirmation. */
    @Test
    public void demoPhonePromptsOverTheDemoVideoAndInstalls() throws Exception {
        ReflectionHelpers.setStaticField(ConstantsUtils.class, "isDemoProduct", true);
        ActivityManager.RunningTaskInfo video = new ActivityManager.RunningTaskInfo();
        video.topActivity = new ComponentName("com.vivo.demovideo", "com.vivo.demovideo.VideoActivity");
        // The demo video is made the top task, which the finished download waits on.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(video));
        downloaded(null);
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        // The retry interval is one hour, 3,600,000 ms.
        assertEquals(3_600_000L, alarm(app, "com.vivo.updater.demo_video_install").getIntervalMs());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper and must run before the started service is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("INSTALL_NOW_COUNT", nextStart(app, InstallService.class).getStringExtra("method"));
    }

    private Intent shutdownRequest() {
        // Polls for up to 60 × 50 ms, about 3 s. Each round drains the started activities, so
        // other starts seen on the way are lost.
        for (int i = 0; i < 60; i++) {
            // With a condition that is always false, this is a 50 ms sleep.
            Wait.until(() -> false, 50);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if ("com.android.internal.intent.action.REQUEST_SHUTDOWN".equals(next.getAction())) {
                    return next;
                }
            }
        }
        return null;
    }

    /**
     * "Update, then shut down": the install marks the request and installs silently; a refused install shuts
     * down at once; after the update the strategy shuts the still-locked phone down.
     */
    @Test
    public void shutdownAfterUpdate() throws Exception {
        downloaded(null);
        CommonUtils.startInstall(app, "INSTALL_SHUTDOWN");
        // Robolectric does not run a started service by itself, so it is built and started with
        // the queued intent.
        Robolectric.buildService(InstallService.class, nextStart(app, InstallService.class)).create().startCommand(0, 1);
        assertTrue(Wait.until(() -> ShadowRecovery.installed != null, 15000));
        // Options follow the package path one per line, so the silent mode sits between newlines.
        assertTrue(ShadowRecovery.installed.getPath().contains("\n--mode=update_silent\n"));
        assertTrue(Wait.until(() -> Settings.Global.getInt(app.getContentResolver(), "shutdown_after_optimization", 0) == 1, 3000));

        // nothing in this build reports the result after the reboot; the call stands for that report
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        StrategyFactory.getInstance(app).onSystemUpdateSucceed(BaseFrameUtils.PackageType.OTA_FOTA.toString(),
                BaseFrameUtils.UpdateMethod.UPDATE_SHUTDOWN);
        // KEY_CONFIRM false means the locked phone is shut down without asking.
        assertFalse(shutdownRequest().getBooleanExtra("android.intent.extra.KEY_CONFIRM", true));
        // The request is cleared once it has been acted on.
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "shutdown_after_optimization", -1));

        // At 10 % battery the install is refused, yet the shutdown must still come.
        battery(app, 10);
        CommonUtils.startInstall(app, "INSTALL_SHUTDOWN");
        Robolectric.buildService(InstallService.class, nextStart(app, InstallService.class)).create().startCommand(0, 1);
        assertNotNull("a refused install still shuts down", shutdownRequest());
    }

    /** A finished A/B install keeps the time it succeeded, which the reboot reminders count from. */
    @Test
    public void abInstallSuccessKeepsItsTime() {
        long before = System.currentTimeMillis();
        // nothing in this build reports the install result; the call stands for that report
        StrategyFactory.getInstance(app).onInstallPackageSucceed(BaseFrameUtils.PackageType.OTA_FOTA.toString(),
                "PD1234_A_2.0.2", null, BaseFrameUtils.InstallStrategy.INSTALL_NOW_ACTIVITY);
        // The stored time is at least the time taken just before the call.
        assertTrue(InstallUtils.getAbInstallSucceedTime(app) >= before);
    }
}
