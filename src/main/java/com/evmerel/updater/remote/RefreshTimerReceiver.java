/*
 * Receives this app's timer broadcasts and the system boot and time-change broadcasts, and turns
 * each into AlarmUtils2 scheduling calls, a follow-up package-scoped broadcast, or a SalUploader
 * upload. The install-plan actions form a loop: setInstallPlan arms install_tonight, and the
 * install_tonight case re-arms it every 15 minutes while the hour is 1 to 4, then cancels the
 * plan. Repeating install reminders are rebuilt only when the recorded interval differs from the
 * requested one. Empty or unknown actions are ignored.
 */
package com.evmerel.updater.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evmerel.updater.utils.CommonUtils;

import java.util.Calendar;

public class RefreshTimerReceiver extends BroadcastReceiver {
    private static String tag = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no action fall through without logging or scheduling.
        String action = CommonUtils.getActionOfIntent(intent);
        if(!TextUtils.isEmpty(action)) {
            RemoteLog.logDebug("Updater/remote/RefreshTimerReceiver", "Refresh timer! Action is " + action);
            switch(action)  {
                case "new.com.vivo.updater.action.CANCEL_REMIND": {
                    // is_install selects which reminder alarm to cancel. A missing extra defaults
                    // to the update alarm.
                    if (CommonUtils.getIntentBooleanExtra(intent, "is_install", false)){
                        AlarmUtils2.cancelAlarm(context, "com.vivo.updater.action.INSTALL_ALARM");
                    } else {
                        AlarmUtils2.cancelAlarm(context, "com.vivo.updater.action.UPDATE_ALARM");
                    }
                    return;
                }
                case "new.com.vivo.updater.update_install_freq": {
                    boolean isEnhanced = CommonUtils.getIntentBooleanExtra(intent, "is_enhanced", false);
                    // remindFreq is used as millis directly, as both the first delay and the
                    // interval, with no scaling unlike config_alarm.
                    long remindFreq = CommonUtils.getIntentLongExtra(intent, "remind_install_freq", 0L);
                    long time;
                    boolean isAlarmSet;
                    if(isEnhanced) {
                        RemoteLog.logDebug("Updater/remote/RefreshTimerReceiver", "Remind install freq is " + remindFreq);
                        if(remindFreq > 0L) {
                            isAlarmSet = AlarmUtils2.isAlarmSet("com.vivo.updater.action.INSTALL_ALARM");
                            time = AlarmUtils2.getAlarmInterval("com.vivo.updater.action.INSTALL_ALARM");
                            boolean isAlarmInternalSame = false;
                            // getAlarmInterval gives -1 when nothing is recorded and 0 for a
                            // one-shot alarm, so only a repeating alarm with exactly remindFreq
                            // counts as the same. For example, 3600000 against 3600000 leaves the
                            // alarm untouched.
                            if(time == remindFreq) {
                                isAlarmInternalSame = true;
                            }
                            RemoteLog.logDebug("Updater/remote/RefreshTimerReceiver", "isInstallAlarmSet: " + isAlarmSet + ",isAlarmInternalSame: " + isAlarmInternalSame);
                            // A missing or different alarm is rebuilt so that it first fires one
                            // period from now.
                            if(!isAlarmSet || !isAlarmInternalSame) {
                                AlarmUtils2.cancelAlarm(context, "com.vivo.updater.action.INSTALL_ALARM");
                                AlarmUtils2.setRepeatingAlarm(context, "com.vivo.updater.action.INSTALL_ALARM", remindFreq, remindFreq);
                            }
                        } else {
                            // A zero or negative frequency turns install reminders off.
                            AlarmUtils2.cancelAlarm(context, "com.vivo.updater.action.INSTALL_ALARM");
                        }
                    } else {
                        RemoteLog.logDebug("Updater/remote/RefreshTimerReceiver", "Cancel all alarm");
                        AlarmUtils2.cancelAlarm(context, "com.vivo.updater.action.INSTALL_ALARM");
                    }
                    return;
                }
                case "new.com.vivo.updater.install_tonight": {
                    Calendar calendar = Calendar.getInstance();
                    int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                    // From 01:00 to 04:59 the alarm re-arms 15 minutes ahead. For example, firing
                    // at 04:50 sets 05:05, and that firing takes the else branch and ends the
                    // plan.
                    if(hourOfDay >= 1 && hourOfDay < 5) {
                        calendar.add(Calendar.MINUTE, 15);
                        AlarmUtils2.setAlarm(context, "new.com.vivo.updater.install_tonight", calendar);
                    } else {
                        // Outside the window the plan is cancelled by broadcast and no alarm is
                        // re-armed.
                        Intent intent1 = new Intent("com.vivo.updater.cancal_install_plan");
                        intent1.setPackage(context.getPackageName());
                        context.sendBroadcast(intent1);
                        RemoteLog.logDebug("Updater/remote/RefreshTimerReceiver", "Cancel the install plan!");
                        return;
                    }
                    return;
                }
                case "new.com.vivo.updater.recover_install_plan": {
                    // Recomputes the plan from the current hour, as described in setInstallPlan.
                    AlarmUtils2.setInstallPlan(context);
                    return;
                }
                case "new.com.vivo.updater.action.SET_INTELLIGENT_INSTALL_CHECK_TIME": {
                    long startTimeMillis = CommonUtils.getIntentLongExtra(intent, "start_time_in_millis", 0L);
                    // 0 means the extra was absent, so no alarm is touched. Otherwise the old
                    // alarm is cancelled and replaced at that epoch time.
                    if(startTimeMillis != 0L) {
                        AlarmUtils2.cancelAlarm(context, "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL");
                        AlarmUtils2.setAlarmAtMillis(context, "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL", startTimeMillis);
                        return;
                    }
                    return;
                }
                case "new.com.vivo.updater.action.CANCEL_INTELLIGENT_INSTALL":{
                    AlarmUtils2.cancelAlarm(context, "com.vivo.updater.action.EXECUTE_INTELLIGENT_INSTALL");
                    return;
                }
                case "new.com.vivo.updater.config_alarm": {
                    String configType = CommonUtils.getIntentStringExtra(intent, "configType");
                    // Any configType other than "set", including null, means the target action is
                    // only cancelled.
                    boolean equals = "set".equals(configType);
                    boolean isRepeatAlarm = CommonUtils.getIntentBooleanExtra(intent, "isRepeat", false);
                    boolean isSetExact = CommonUtils.getIntentBooleanExtra(intent, "isSetExact", false);
                    long startDelayTime = CommonUtils.getIntentLongExtra(intent, "startDelay", 0L);
                    long mIntervalTime = CommonUtils.getIntentLongExtra(intent, "intervalTime", 0L);
                    int selfUpgradeAlarmTimes = CommonUtils.getIntentIntExtra(intent, "checkTimes", -1);
                    RemoteLog.logDebug("Updater/remote/RefreshTimerReceiver", "isRepeatAlarm: " + isRepeatAlarm + ", isSetExact: " + isSetExact + ", startDelayTime: " + startDelayTime + ",intervalTime: " + mIntervalTime + " ,selfUpgradeAlarmTimes:" + selfUpgradeAlarmTimes);
                    String action1 = CommonUtils.getIntentStringExtra(intent, "action");
                    if(!equals) {
                        AlarmUtils2.cancelAlarm(context, action1);
                        return;
                    }
                    // The existing alarm is cleared first, so switching between repeating and
                    // one-shot does not leave both pending.
                    AlarmUtils2.cancelAlarm(context, action1);
                    if(isRepeatAlarm) {
                        // The extras arrive in seconds and are scaled to millis. For example,
                        // startDelay 60 and intervalTime 3600 fire after 60000 ms and then every
                        // 3600000 ms.
                        AlarmUtils2.setRepeatingAlarm(context, action1, startDelayTime * 1000L, mIntervalTime * 1000L);
                    } else {
                        Calendar calendar1 = Calendar.getInstance();
                        // A one-shot alarm fires after interval plus delay seconds, cast to int.
                        // For example, 30 and 120 fire 150 seconds from now.
                        calendar1.add(Calendar.SECOND, (int) (mIntervalTime + startDelayTime));
                        if(isSetExact) {
                            // Exact one-shots carry checkTimes, which setDisposableAlarm attaches
                            // only for 1 to 3.
                            AlarmUtils2.setDisposableAlarm(context, action1, calendar1, selfUpgradeAlarmTimes);
                        } else {
                            AlarmUtils2.setAlarm(context, action1, calendar1);
                        }
                    }
                    return;
                }
                case "android.intent.action.TIME_SET": {
                    // A system clock change is forwarded as a package-scoped broadcast; this
                    // receiver reschedules nothing itself.
                    intent = new Intent("com.evmerel.updater.action.TIME_SET_CHECK");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    RemoteLog.logDebug("Updater/remote/RefreshTimerReceiver", "set time,reset time for check!");
                    return;
                }
                case "android.intent.action.LOCKED_BOOT_COMPLETED": {
                    // With file-based encryption the upload runs at locked boot, and otherwise on
                    // BOOT_COMPLETED below, so only one of the two boot broadcasts triggers it.
                    if(CommonUtils.isFBE()) {
                        SalUploader.uploadSal(context, 4, true);
                    }
                    return;
                }
                case "com.evmerel.updater.SAL_AUTO_POLL":
                    SalUploader.uploadSal(context, 1, true);
                    return;
                case "android.intent.action.BOOT_COMPLETED":
                    if(!CommonUtils.isFBE()) {
                        SalUploader.uploadSal(context, 4, true);
                    }
                    return;
                default: {
                }
            }
        }
    }
}
