/*
 * Runs the same checks as the PIN variant without the PIN and secure-boot conditions: battery,
 * time window, console limit, screen off and elapsed time must all hold. A failure inside the
 * window posts a BaseInstallEvent with id 4003 carrying three reason flags. Each run ends by
 * logging the environment.
 */
package app.assistant;

import android.content.Context;

import com.vivo.updaterassistant.constant.AssistantBean;
import com.vivo.updaterbaseframe.event.BaseInstallEvent;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

public final class SilentInstallTask implements Runnable {
    public final AssistantBean assistantBean;

    public final Context context;

    public final long elapsedMillis;

    public SilentInstallTask(AssistantBean assistantBean, Context context, long elapsedMillis) {
        this.assistantBean = assistantBean;
        this.context = context;
        this.elapsedMillis = elapsedMillis;
    }

    @Override
    public void run() {
        final AssistantBean.SilenceInstallBean installBean = assistantBean == null ? null : assistantBean.getSilenceInstall();
        if (installBean == null) {
            return;
        }
        final boolean assistantSilenceInstall = installBean.isSilenceInstall();
        final boolean masterBatteryEnough = BaseFrameUtils.getBatteryLevel(context) >= installBean.getBattery();
        final boolean masterNotInsert = installBean.isAllDay() || AssistantUtils.isInTimeRange(installBean.getBeginTime(), installBean.getEndTime());
        final boolean masterNoConsole = !installBean.isConsoleLimit() || (!BaseFrameUtils.isMusicActive(context) && BaseFrameUtils.isAudioModeNormal(context) && !BaseFrameUtils.isMonkeyRunning());
        final boolean screenOff = BaseFrameUtils.isScreenNotInteractive(context);
        // Elapsed whole seconds must exceed sleep time times 60, so a sleep time of 15 needs more
        // than 900 seconds.
        final boolean checkScreenTimeCondition = ((int) (elapsedMillis / 1000)) > installBean.getSleepTime() * 60L;

        final boolean installSysUpgrade = assistantSilenceInstall && masterBatteryEnough && masterNotInsert && masterNoConsole && screenOff && checkScreenTimeCondition;

        if (!installSysUpgrade && masterNotInsert) {
            BaseInstallEvent installEvent = new BaseInstallEvent(4003, "lowPower=" + !masterBatteryEnough,
                    "backLimit=" + !masterNoConsole, "screenTimeLimit=" + !checkScreenTimeCondition);
            installEvent.setEventResultStatus(0);
            RxBus.getInstance().post(installEvent);
        }
        // Passing false as secureBootOk makes the secure-boot line of the log always read true for
        // this task.
        AssistantUtils.printInstallEnv(context, installBean, installSysUpgrade, elapsedMillis, false);
    }
}
