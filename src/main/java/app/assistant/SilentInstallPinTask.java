/*
 * Checks once per run whether a silent install with PIN and secure-boot restrictions would be
 * allowed now, and reports the result without installing anything. If the time window holds but
 * another check fails, it posts a BaseInstallEvent with id 4004 whose strings flag each blocking
 * reason. Every run then logs the full environment through AssistantUtils.printInstallEnv.
 */
package app.assistant;

import android.content.Context;

import com.vivo.updaterassistant.constant.AssistantBean;
import com.vivo.updaterbaseframe.event.BaseInstallEvent;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

public final class SilentInstallPinTask implements Runnable {
    public final AssistantBean assistantBean;

    public final Context context;

    public final boolean secureBootOk;

    /**
     * Converted to whole seconds and compared against the policy sleep time in minutes; it is also
     * printed as the check interval.
     */
    public final long elapsedMillis;

    public SilentInstallPinTask(AssistantBean assistantBean, Context context, boolean secureBootOk, long elapsedMillis) {
        this.assistantBean = assistantBean;
        this.context = context;
        this.secureBootOk = secureBootOk;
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
        final boolean masterNoPin = !installBean.isPinLimit() || !BaseFrameUtils.isPinLockEnabled(context);
        final boolean masterNoSecureBoot = !installBean.isSecureBootLimit() || !secureBootOk;
        final boolean masterNoConsole = !installBean.isConsoleLimit() || (!BaseFrameUtils.isMusicActive(context) && BaseFrameUtils.isAudioModeNormal(context) && !BaseFrameUtils.isMonkeyRunning());
        final boolean screenOff = BaseFrameUtils.isScreenNotInteractive(context);
        // The comparison is strict. With a sleep time of 10 the limit is 600 seconds, so 600000 ms
        // still fails and 601000 ms passes.
        final boolean checkScreenTimeCondition = ((int) (elapsedMillis / 1000)) > installBean.getSleepTime() * 60L;
        final boolean installSysUpgrade = assistantSilenceInstall && masterBatteryEnough && masterNotInsert
                && masterNoPin && masterNoSecureBoot && masterNoConsole && screenOff && checkScreenTimeCondition;
        // Outside the time window nothing is posted, so failures there show up only in the log.
        if (!installSysUpgrade && masterNotInsert) {
            BaseInstallEvent installEvent = new BaseInstallEvent(4004, "pin=" + !masterNoPin,
                    "secureBoot=" + !masterNoSecureBoot, "lowPower=" + !masterBatteryEnough,
                    "backLimit=" + !masterNoConsole, "screenTimeLimit=" + !checkScreenTimeCondition);
            installEvent.setEventResultStatus(0);
            RxBus.getInstance().post(installEvent);
        }
        AssistantUtils.printInstallEnv(context, installBean, installSysUpgrade, elapsedMillis, secureBootOk);
    }
}
