/*
 * Plans and checks automatic installation of downloaded updates inside an idle window, keeping its
 * state in the "smart_install" preference file. setSmartInstallPlan derives an absolute window
 * from the configured night period, stores it as an IdleTime string and broadcasts the first check
 * time. checkSmartInstallPeriod later parses that string and either schedules the next check or
 * clears the state and plans again once the window has passed. canSmartInstall and its wrappers
 * decide eligibility from update flags, settings, configuration, storage, lock state and privacy
 * terms. The alarm and calendar helpers report whether anything is set within an hour of now.
 */
package com.evmerel.updater.smartinstall;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.evmerel.updater.bean.PrivacyTerms;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.config.Configs;
import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.PrivacyTermsHelper;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.rx.RxBus;

import java.util.Calendar;
import java.util.List;

public class SmartInstallUtils {
    private static final String TAG = "Updater/usage/SmartInstallUtils";
    /**
     * The settings value that counts as switched on; INTELLIGENT_INSTALL_DEFAULT is read when the
     * setting is absent, so an unset value counts as off.
     */
    private static final int INTELLIGENT_INSTALL_OPEN = 1;
    private static final int INTELLIGENT_INSTALL_DEFAULT = -999;
    private static final int HOURS_MILLISEC = 60 * 60 * 1000;
    private static final String TEMP_ALARM_QUERY_URI = "content://com.cn.google.AlertClock/alarm";
    private static final String INFO_INTELLIGENT_OPEN = "vivo_update_intelligent_installation";
    private static final String SMART_INSTALL = "smart_install";
    /**
     * Preference key holding the active window serialized by IdleTime.toString, with begin and end
     * as epoch milliseconds.
     */
    private static final String BEING_USED_IDLE_TIME = "using_real_idle_time";
    /**
     * Read by setSmartInstallPlan to decide whether a running window must be left in place.
     */
    private static final String IS_IN_SMART_INSTALL_PERIOD = "is_in_smart_install_period";
    /**
     * Counter raised by one for each plan set; only a full clear removes it.
     */
    private static final String SMART_INSTALL_ID = "smart_install_id";
    private static final String WAIT_FOR_FIRST_CHECK = "wait_for_first_check";
    /**
     * Epoch time of the first plan; -1 is the stored default meaning no plan has been set since
     * the last full clear.
     */
    private static final String TIME_OF_SMART_INSTALL_FIRST_SET = "timestamp_of_smart_install_first_set";
    private static final String IS_SMART_INSTALL_PLAN_SET = "is_smart_install_plan_set";
    private static final String VERSION_OF_SIM_LOCKER_TIPS = "version_of_sim_locker_tips";
    private static final String SMART_INSTALL_FALIED_SIM_LOCKER_TIPS_VERSION =
            "smart_install_falied_sim_locker_tips_version";
    private static final String SMART_INSTALL_FALIED_SECURE_BOOT_TIPS_VERSION =
            "smart_install_falied_secure_boot_tips_ version";
    private static final String NIGHT_INSTALL_VERSION = "night_install_version";
    private static final String IS_USER_SETUP_INSTALL_PLAN = "is_user_setup_install_plan";
    private static final String LAST_POP_SMART_INDUCE_TIME = "last_pop_smart_induce_time";

    /**
     * Set default install plan.
     */
    public static void setDefaultInstallPlan(Context context) {
        // forceSet false means a window that is both marked in progress and still current is not
        // replaced.
        setSmartInstallPlan(context, false);
    }

    /**
     * Set the smart install plan.
     * @param forceSet set install plan no matter whether smart install is running
     */
    public static void setSmartInstallPlan(Context context, boolean forceSet) {
        LogUtils.i(TAG, "Set smart install plan!!!!");
        // When nothing is stored, the "unknown" default parses to null, isInIdlePeriod returns
        // false, and planning continues.
        String idleTimeStr = PrefsUtils.getString(context, BEING_USED_IDLE_TIME, "unknown",
                SMART_INSTALL);
        // 当前如果有安装计划, 则不再设置之后的计划, 无论是系统推荐还是用户指定的时间
        if (!forceSet
                && PrefsUtils.getBoolean(context, IS_IN_SMART_INSTALL_PERIOD, false, SMART_INSTALL)
                && isInIdlePeriod(context, IdleTime.parse(idleTimeStr))) {
            LogUtils.e(TAG, "Smart installation is running! Cancel set Smart install plan!");
            return;
        }

        // Removes the old window, plan flag and in-period flag, but keeps the first-set time, tip
        // version and plan id, which only a full clear removes.
        clearSmartInstallPrefs(context, false);

        // Get Custom install period
        IdleTime customIdleTime = Configs.SmartInstallConfig.getNightInstallPeriod();
        LogUtils.i(TAG, "Custom install period is : " + customIdleTime.toString());

        // Today's date at the configured begin hour and minute; seconds and milliseconds are still
        // those of now.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, customIdleTime.getBeginHour());
        c.set(Calendar.MINUTE, customIdleTime.getBeginMinute());

        // Install immediatelly if current time is between begin time and end time
        long startTime = 0;
        // Example: a period from 01:00 to 05:00 evaluated at 06:00 has today's 01:00 in the past
        // and now beyond 05:00, so the begin moves to 01:00 tomorrow; at 03:00 it would start
        // immediately instead.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            if (System.currentTimeMillis() < c.getTimeInMillis() + customIdleTime.getDuration()) {
                startTime = System.currentTimeMillis();
            } else {
                // Set in that time of the next day
                c.setTimeInMillis(c.getTimeInMillis() + 24 * 60 * 60 * 1000);
            }
        }

        // If current time has no idle time, generate one randomly in the future idle period.
        if (startTime == 0) {
            // Picks a start in the first half of the window, e.g. an eight-hour period starts
            // between begin and begin + 4 h.
            startTime = (long) (c.getTimeInMillis() + 0.5 * customIdleTime.getDuration()
                    * Math.random());
        }
        // The end is always begin + duration, even when starting now inside a window whose begin
        // already passed, so checks stop at the configured end rather than a full duration after
        // now.
        IdleTime beingUsedIdleTime = new IdleTime(
                // Generate randomly on before half of the idle period
                startTime,
                c.getTimeInMillis() + customIdleTime.getDuration(),
                customIdleTime.getLevel());
        PrefsUtils.putString(context, BEING_USED_IDLE_TIME, beingUsedIdleTime.toString(),
                SMART_INSTALL);
        // This also sets the plan-set flag in preferences.
        scheduleSmartInstallCheck(context, startTime);

        // Increase smart install id
        int smartInstallId = PrefsUtils.getInt(context, SMART_INSTALL_ID, 0, SMART_INSTALL);
        PrefsUtils.putInt(context, SMART_INSTALL_ID, ++smartInstallId, SMART_INSTALL);
        PrefsUtils.putBoolean(context, WAIT_FOR_FIRST_CHECK, true, SMART_INSTALL);

        // Only the first plan after a full clear records its time, so later replans keep the
        // original timestamp.
        if (PrefsUtils.getLong(context, TIME_OF_SMART_INSTALL_FIRST_SET, -1,
                SMART_INSTALL) == -1) {
            PrefsUtils.putLong(context, TIME_OF_SMART_INSTALL_FIRST_SET,
                    System.currentTimeMillis(), SMART_INSTALL);
            LogUtils.i(TAG, "Being used idle time : " + beingUsedIdleTime.describeDates()
                    + ", level " + beingUsedIdleTime.getLevel());
        }
    }

    /**
     * Check if current smart install period is valid.
     */
    public static void checkSmartInstallPeriod(Context context) {
        String idleTimeStr = PrefsUtils.getString(context, BEING_USED_IDLE_TIME, "unknown",
                SMART_INSTALL);

        // A missing or malformed stored window parses to null and is handled as an error below.
        IdleTime idleTime = IdleTime.parse(idleTimeStr);

        if (idleTime != null) {
            LogUtils.i(TAG, "Being used idle time : " + idleTime.describeDates());
        }

        if (idleTime == null) {
            onSmartInstallError(context);
            LogUtils.e(TAG, "Intelligent installation occur error! Idle time is " + idleTimeStr);
        } else if (System.currentTimeMillis() > idleTime.getEnd()) {
            LogUtils.e(TAG, "Run out of idle time!");
            onSmartInstallError(context);
            RxBus.getInstance().post(new com.evmerel.updater.rx.event.InstallEvent(4124));
            setDefaultInstallPlan(context);
        } else {
            // The configured frequency is in seconds; 1000L keeps the product in long arithmetic.
            long delta = Configs.SmartInstallConfig.getCheckFreqInSec() * 1000L;
            // The next check never goes past the window end, e.g. with a 600 s frequency and an
            // end four minutes away the check is set at the end.
            long nextCheckTime = Math.min(System.currentTimeMillis() + delta, idleTime.getEnd());
            scheduleSmartInstallCheck(context, nextCheckTime);
        }
    }

    /**
     * Request an intelligent install check at the given time.
     * @param startTimeMs which timestamp (ms) should execute intelligent install checking
     */
    public static void scheduleSmartInstallCheck(Context context, long startTimeMs) {
        // Broadcast limited to one package; the receiver is expected to arm the check at the extra
        // start time.
        Intent intent = new Intent("new.com.vivo.updater.action.SET_INTELLIGENT_INSTALL_CHECK_TIME");
        intent.setPackage("com.evmerel.updater");
        intent.putExtra("start_time_in_millis", startTimeMs);
        context.sendBroadcast(intent);
        // Recorded after sending, so isSmartInstallPlanSet reports true even though delivery of
        // the broadcast is not confirmed here.
        PrefsUtils.putBoolean(context, IS_SMART_INSTALL_PLAN_SET, true, SMART_INSTALL);
    }

    public static boolean isSmartInstallPlanSet(Context context) {
        return PrefsUtils.getBoolean(context, IS_SMART_INSTALL_PLAN_SET, false, SMART_INSTALL);
    }

    /**
     * Check if it is in idle period or not.
     */
    public static boolean isInIdlePeriod(Context context, IdleTime idleTime) {
        if (idleTime == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Both bounds are inclusive and compared with the wall clock, so the window must hold
        // epoch timestamps, not offsets from midnight.
        return now >= idleTime.getBegin() && now <= idleTime.getEnd();
    }

    public static boolean isBatteryAboveThreshold(Context context) {
        // Strictly above the threshold; a charge equal to it does not qualify.
        return CommonUtils.getElectricQuantity(context)
                > Configs.SmartInstallConfig.getPowerThreshold();
    }

    public static void onSmartInstallError(Context context) {
        LogUtils.e(TAG, "Intelligent install error!");
        clearSmartInstallPrefs(context, false);
    }

    /**
     * Synchronized so concurrent clears and the removals they do don't interleave; clearAll also
     * removes the first-set time, the tip version and the plan id.
     */
    public static synchronized void clearSmartInstallPrefs(Context context, boolean clearAll) {
        if (clearAll) {
            PrefsUtils.removePrefs(context, TIME_OF_SMART_INSTALL_FIRST_SET,
                    SMART_INSTALL);
            PrefsUtils.removePrefs(context, VERSION_OF_SIM_LOCKER_TIPS, SMART_INSTALL);
            PrefsUtils.removePrefs(context, SMART_INSTALL_ID, SMART_INSTALL);
        }
        PrefsUtils.removePrefs(context, BEING_USED_IDLE_TIME, SMART_INSTALL);
        PrefsUtils.removePrefs(context, IS_SMART_INSTALL_PLAN_SET, SMART_INSTALL);
        PrefsUtils.removePrefs(context, IS_IN_SMART_INSTALL_PERIOD, SMART_INSTALL);
    }

    /**
     * @return whether a temp alarm, periodic alarm or calendar event is set within one hour
     * of now
     */
    public static boolean hasAlarmOrEventSet(Context context) {
        // The search window spans one hour on each side of now.
        long start = System.currentTimeMillis() - HOURS_MILLISEC;
        long end = System.currentTimeMillis() + HOURS_MILLISEC;

        LogUtils.i(TAG, "Alarm check start : " + CommonUtils.timestampToDate(start) + ", end "
                + CommonUtils.timestampToDate(end)
        );

        // All three checks run before combining, so every result is logged even when an earlier
        // one is already true.
        boolean tempSet = hasTempAlarmSet(context, start, end);
        boolean periodicSet = hasPeriodicAlarmSet(context, start, end);
        boolean eventSet = hasCalendarEventSet(context, start, end);

        LogUtils.i(TAG, "Has temp alarm set? " + tempSet);
        LogUtils.i(TAG, "Has periodic alarm set? " + periodicSet);
        LogUtils.i(TAG, "Has event set? " + eventSet);

        return  tempSet
                || periodicSet
                || eventSet;
    }

    private static boolean hasTempAlarmSet(Context context, long min, long max) {
        Uri uri = Uri.parse(TEMP_ALARM_QUERY_URI);
        String[] projections = new String[]{
                "alarmtime", "enabled"
        };
        Cursor cursor = null;
        boolean ret = false;

        try {
            cursor = context.getContentResolver().query(uri, projections, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long alarmTime = cursor.getLong(0);
                    int enabled = cursor.getInt(1);

                    // Rows with a zero alarm time are skipped.
                    if (alarmTime == 0) {
                        continue;
                    }
                    if (enabled == 1) {
                        // An enabled alarm counts only if it will ring between now and one hour
                        // ahead.
                        if (alarmTime < System.currentTimeMillis() || alarmTime > max) {
                            continue;
                        }
                        LogUtils.d(TAG, "Temp alarm time is "
                                + CommonUtils.timestampToDate(alarmTime) + ", enabled = " + enabled);
                    } else {
                        // A disabled alarm counts only if its time lies in the past hour, i.e. it
                        // already went off recently.
                        if (alarmTime < min || alarmTime > System.currentTimeMillis()) {
                            continue;
                        }
                    }

                    ret = true;
                    break;
                }
            } else {
                LogUtils.d(TAG, "Alarm database has no alarm ");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Get temp alarm error!");
        } finally {
            CommonUtils.closeStream(cursor);
        }

        return ret;
    }

    private static boolean hasPeriodicAlarmSet(Context context, long min, long max) {
        Uri uri = Uri.parse(TEMP_ALARM_QUERY_URI);
        String[] projections = new String[]{
                "hour", "minutes", "daysofweek"
        };
        // Only enabled repeating alarms are read.
        String selection = "enabled=?";
        String[] args = new String[]{
                "1"
        };
        Cursor cursor = null;
        boolean ret = false;

        try {
            cursor = context.getContentResolver().query(uri, projections,
                    selection, args, null);

            if (cursor == null) {
                // no alarm
                LogUtils.i(TAG, "Alarm database has no alarm ");
            } else {
                // calc when the next alarm from now.
                Calendar now = Calendar.getInstance();
                Calendar alarmTime = Calendar.getInstance();
                // The weekday is taken from min, one hour before now, while alarm dates below are
                // built from the current date.
                now.setTimeInMillis(min);
                // Calendar numbers Sunday 1 to Saturday 7, so this gives Saturday 0, Sunday 1 and
                // Friday 6.
                int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) % 7;

                while (cursor.moveToNext()) {
                    int hour = cursor.getInt(0);
                    int minutes = cursor.getInt(1);
                    // Keeps only the bits for today and tomorrow; see adjustDaysOfWeek for traced
                    // examples.
                    byte daysOfWeekInt = adjustDaysOfWeek((byte) cursor.getInt(2), dayOfWeek);
                    if (daysOfWeekInt == 0) {
                        LogUtils.i(TAG, "There is no relative day!");
                        continue;
                    }
                    //calc the day of this alarm.
                    for (int i = 0; i < 7; i++) {
                        // Bit i stands for Calendar day (i + 1) % 7 + 1, so bit 0 is Monday and
                        // bit 6 is Sunday.
                        if ((daysOfWeekInt & (1 << i)) == 0) {
                            continue;
                        }
                        alarmTime = Calendar.getInstance();
                        // Days from today to that weekday, e.g. on Monday (2) bit 0 gives (2 + 7 -
                        // 2) % 7 = 0 and bit 1 gives 1.
                        alarmTime.add(Calendar.DAY_OF_WEEK,
                                ((i + 1) % 7 + 1 + 7 - dayOfWeek) % 7);
                        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
                        alarmTime.set(Calendar.MINUTE, minutes);

                        LogUtils.d(TAG, "Alarm real time is " + alarmTime.getTime());

                        // Alarms earlier today than min, or beyond max, are outside the window and
                        // skipped.
                        if (alarmTime.getTimeInMillis() < min
                                || alarmTime.getTimeInMillis() > max) {
                            continue;
                        }

                        ret = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Get periodic alarm error!");
        } finally {
            CommonUtils.closeStream(cursor);
        }

        return ret;
    }

    /**
     * Keep only the bits of {@code daysWk} selected by the mask 0x60 rotated by
     * {@code transformer} days within a week.
     *
     * @param daysWk days of week bits.
     *
     * @param transformer the day of week used to rotate the mask.
     */
    public static byte adjustDaysOfWeek(byte daysWk, int transformer) {
        // Example: Monday gives transformer 2, shiftLeft 5, 96 >> 5 = 3, 96 << 2 = 384, and 384 &
        // 0x7f = 0, so the mask is 3.
        transformer = transformer % 7;
        // shiftLeft is the bits between the last day of week and the end of a byte
        int shiftLeft = 7 - transformer;
        byte oneWeek = 0x7f;
        // rotate the mask within one week and clear the bits that over length
        int mask = ((96 >> shiftLeft) | (96 << transformer)) & oneWeek;
        return (byte) (daysWk & mask);
    }

    // Check if any visible calendar event instance lies between min and max.
    public static boolean hasCalendarEventSet(Context context, long min, long max) {
        final String[] instanceQuery = new String[] {
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.HAS_ALARM,
                CalendarContract.Events.DISPLAY_COLOR,
                CalendarContract.Events.RRULE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.START_DAY,
                CalendarContract.Instances.END_DAY,
                CalendarContract.Events.SELF_ATTENDEE_STATUS,
                CalendarContract.Events.ORGANIZER,
                CalendarContract.Events.OWNER_ACCOUNT,
                CalendarContract.Events.CAN_ORGANIZER_RESPOND,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.DESCRIPTION,
        };

        // The Instances URI takes the range as "begin/end" path segments, so only instances
        // overlapping min to max are returned.
        Uri queryUri = Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI,
                min + "/" + max);

        Cursor cursor = null;
        boolean ret = false;
        try {
            // Only instances from calendars marked visible are included.
            cursor = context.getContentResolver().query(
                    queryUri, instanceQuery,
                    CalendarContract.Calendars.VISIBLE + "=1", null,
                    CalendarContract.Instances.START_DAY + " ASC, "
                            + CalendarContract.Instances.BEGIN + " ASC, "
                            + CalendarContract.Instances.TITLE + " ASC");
            if (cursor == null) {
                // no alarm.
                LogUtils.i(TAG, "Alarm database has no alarm ");
            } else {
                if (cursor.getCount() > 0) {
                    // Any returned instance is enough for a true result; the loop below only logs
                    // the rows.
                    ret = true;

                    while (cursor.moveToNext()) {
                        // Columns 7 and 8 are BEGIN and END by their position in the projection
                        // above.
                        long StartTimeMs = cursor.getLong(7);
                        long EndTimeMs = cursor.getLong(8);

                        {
                            LogUtils.i(TAG, "Calendar event start time : "
                                    + CommonUtils.timestampToDate(StartTimeMs)
                                    + ", end time : "
                                    + CommonUtils.timestampToDate(EndTimeMs)
                            );
                        }
                    }
                } else {
                    LogUtils.i(TAG, "There is no relative calendar event!");
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Get calendar event error!" + e.getMessage());
        } finally {
            CommonUtils.closeStream(cursor);
        }

        return ret;
    }

    public static boolean canSmartInstall(Context context, UpdateInfo2 info, String version) {
        // Without update info there is nothing to judge, so smart install is refused.
        if (info == null) {
            LogUtils.e(TAG, "info is invalid!");
            return false;
        }

        boolean isEnoughStorage = true;
        String androidVersion = null;

        // 检查Android版本升级
        if (info instanceof UpdateInfo) {
            UpdateInfo fotaUpdateInfo = ((UpdateInfo) info);

            androidVersion = CommonUtils.prepareAndroidUpgrageCheck(context, fotaUpdateInfo);

            isEnoughStorage = CommonUtils.checkEnoughStorage(context,
                    fotaUpdateInfo.getReservedStorage(), false, true);
        }

        // An Android version upgrade with any listed incompatible app blocks smart install.
        if (!TextUtils.isEmpty(androidVersion)) {
            List<AppInfo> list = Configs.IncompatibleAppsConfig
                    .getIncompatibleAppList(context, androidVersion, false);
            if (list != null && list.size() > 0) {
                LogUtils.i(TAG, "smart upgrades do not take effect.|" + androidVersion);
                return false;
            }
        }

        boolean intelligentInstallOpened = CommonUtils.getIntFromSettings(context,
                INFO_INTELLIGENT_OPEN, INTELLIGENT_INSTALL_DEFAULT)
                == INTELLIGENT_INSTALL_OPEN;

        boolean isNightInstall = CommonUtils.isNightInstall(context, version);

        // Smart install needs a smart or enhanced update flag, the configuration switch and the
        // user setting all on; a chosen night install is an alternative path below.
        boolean isSmartInstallEnable = (info.isSmartEnable() || info.isEnhancedInstall())
                && Configs.SmartInstallConfig.getSmartInstallSwitch()
                && intelligentInstallOpened;

        LogUtils.d(TAG, "Is intelligent install open? " + intelligentInstallOpened);
        LogUtils.d(TAG, "Is intelligent install config enable? "
                + Configs.SmartInstallConfig.getSmartInstallSwitch());
        LogUtils.d(TAG, "Is night install selected? " + isNightInstall);
        LogUtils.d(TAG, "Is demo ? " + CommonUtils.isDemoUpdate());
        LogUtils.d(TAG, "Is Install Storage Enough: " + isEnoughStorage);

        // Either path still fails when a lock limit applies, for a demo update, or when storage is
        // short.
        boolean canInstall = (isNightInstall || isSmartInstallEnable)
                && !isPinOrSecureBootLimited(context, info.getVersion())
                && !CommonUtils.isDemoUpdate() && isEnoughStorage;
        if (canInstall) {
            List<PrivacyTerms> terms = PrivacyTermsHelper.getInstance()
                    .getNeedShowPrivacyTerms(context);
            // Pending privacy terms block automatic install; this return skips the final log line.
            if (terms != null && terms.size() > 0) {
                return false;
            }
        }

        LogUtils.d(TAG, "isSmartInstallEnable ? " + canInstall);
        return canInstall;
    }

    /**
     * Check is smart install available by UpdateInfo in updater.
     */
    public static boolean isSmartInstallEnabled(Context context) {
        UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(context).getAvailableUpdate();
        VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(context)
                .getAvailableVgcUpdate();

        return canSmartInstallForUpdates(context, fotaUpdateInfo, vgcUpdateInfo);
    }

    public static boolean canSmartInstallForUpdates(Context context,
            UpdateInfo2 fotaUpdateInfo, UpdateInfo2 vgcUpdateInfo) {

        // When both updates exist, eligibility uses the full update with the combined version, and
        // an assistant-silent full update is refused.
        if (fotaUpdateInfo != null && vgcUpdateInfo != null) {
            LogUtils.i(TAG, "isSmartInstallEnable all not null");
            return canSmartInstall(context, fotaUpdateInfo,
                    VersionUtils.getVersionSplice(fotaUpdateInfo.getVersion(),
                            vgcUpdateInfo.getVersion()))
                    && !AssistantUtils.isAssistantSilent(fotaUpdateInfo);
        }

        if (fotaUpdateInfo != null) {
            LogUtils.i(TAG, "isSmartInstallEnable fotaUpdateInfo");
            return canSmartInstall(context, fotaUpdateInfo,
                    VersionUtils.getVersionSplice(fotaUpdateInfo.getVersion(), null))
                    && !AssistantUtils.isAssistantSilent(fotaUpdateInfo);
        }

        // The assistant check is applied only on the paths above; this path also requires the
        // object to be a VgcUpdateInfo.
        if (vgcUpdateInfo != null && vgcUpdateInfo instanceof VgcUpdateInfo) {
            LogUtils.i(TAG, "isSmartInstallEnable vgcUpdateInfo");
            return canSmartInstall(context,
                    vgcUpdateInfo,
                    VersionUtils.getVersionSplice(null, vgcUpdateInfo.getVersion(),
                            ((VgcUpdateInfo) vgcUpdateInfo).getVersionShow()));
        }

        return false;
    }

    public static void cancelIntelligentInstall(Context context) {
        Intent intent = new Intent("new.com.vivo.updater.action.CANCEL_INTELLIGENT_INSTALL");
        intent.setPackage("com.evmerel.updater");
        context.sendBroadcast(intent);
        // A full clear, so the first-set time, tip version and plan id are removed as well.
        clearSmartInstallPrefs(context, true);
    }

    public static boolean isIntelligentInstallOpen(Context context) {
        return CommonUtils.getIntFromSettings(
                context, INFO_INTELLIGENT_OPEN, INTELLIGENT_INSTALL_DEFAULT)
                == INTELLIGENT_INSTALL_OPEN;
    }

    private static boolean isPinOrSecureBootLimited(Context context, String version) {
        // Each flag is true when a failure tip was already shown for this same version because of
        // that lock.
        boolean hasShowSmartInstallFailedDueSimLock = PrefsUtils.getString(context,
                SMART_INSTALL_FALIED_SIM_LOCKER_TIPS_VERSION, "", SMART_INSTALL)
                .equals(version);
        boolean hasShowSmartInstallFailedDueSecureBoot =  PrefsUtils.getString(context,
                SMART_INSTALL_FALIED_SECURE_BOOT_TIPS_VERSION, "", SMART_INSTALL)
                .equals(version);

        boolean hasSimPinSet = CommonUtils.hasSIMPinSet(context);
        boolean isSecureBootOpen = CommonUtils.isSecureBootOpen(context);
        LogUtils.d(TAG, "isPinOrSecureBootLimited: hasSimPinSet = " + hasSimPinSet
                + " isSecureBootOpen = " + isSecureBootOpen
                + " hasShowSmartInstallFailedDueSimLock = "
                + hasShowSmartInstallFailedDueSimLock
                + " hasShowSmartInstallFailedDueSecureBoot = "
                + hasShowSmartInstallFailedDueSecureBoot);

        // 只允许以下情况
        // 1. 没有卡PIN码，也没有打开安全启动，都可以
        // 2. 卡PIN码打开，安全启动打开，则要确保没有出现过这两个情况
        // 3. 卡PIN码打开，安全启动关闭，则要确保没有出现过卡PIN码的情况
        // 4. 卡PIN码关闭，安全启动打开则要确保没有出现过安全启动的情况
        return (hasSimPinSet && isSecureBootOpen
                && (hasShowSmartInstallFailedDueSimLock
                || hasShowSmartInstallFailedDueSecureBoot))
                || (hasSimPinSet && !isSecureBootOpen
                && hasShowSmartInstallFailedDueSimLock)
                || (!hasSimPinSet && isSecureBootOpen
                && hasShowSmartInstallFailedDueSecureBoot);
    }

    public static void setInstallPlanOnClick(Context context) {
        // Starts from a cleared window so setDefaultInstallPlan below is not stopped by an old
        // in-progress plan.
        clearSmartInstallPrefs(context, false);

        UpdateInfo fotaInfo = DownloadInfoManager.getInstance(context).getAvailableUpdate();
        VgcUpdateInfo vgcInfo = DownloadInfoManager.getInstance(context).getAvailableVgcUpdate();

        int fotaStatus = DownloadInfoManager.getInstance(context).getFotaStatus();
        int vgcStatus = DownloadInfoManager.getInstance(context).getVgcStatus();

        // Only updates whose download has finished count toward the plan.
        boolean fotaOk = fotaInfo != null
                && DownloadInfoManager.getInstance(context).isFinished(fotaStatus);
        boolean vgcOk = vgcInfo != null
                && DownloadInfoManager.getInstance(context).isFinished(vgcStatus);

        String version = null;

        if (fotaOk && vgcOk) {
            version = VersionUtils.getVersionSplice(fotaInfo.getVersion(),
                    vgcInfo.getVersion());
        } else if (fotaOk) {
            version = VersionUtils.getVersionSplice(fotaInfo.getVersion(), null);
            // Unfinished info is dropped so the AB check below only sees updates that will be
            // installed; when neither is finished both keep their values.
            vgcInfo = null;
        } else if (vgcOk) {
            version = VersionUtils.getVersionSplice(null,
                    vgcInfo.getVersion(), vgcInfo.getVersionShow());
            fotaInfo = null;
        }

        if (fotaOk || vgcOk) {
            // The combined version of the finished updates is stored with a flag marking the plan
            // as set by the user.
            PrefsUtils.putString(context, NIGHT_INSTALL_VERSION, version, SMART_INSTALL);
            PrefsUtils.putBoolean(context, IS_USER_SETUP_INSTALL_PLAN, true, SMART_INSTALL);
            SmartInstallUtils.setDefaultInstallPlan(context);
            LogUtils.i(TAG, "setInstallPlan by clicked");
        }

        // The storage check runs only for non-AB installs and only when a full update remains.
        if (!InstallUtils.isAbUpdate(fotaInfo, vgcInfo)) {
            if (fotaInfo != null) {
                CommonUtils.checkEnoughStorage(context, fotaInfo.getReservedStorage(), true, true);
            }
        }
    }

    public static void popSmartInduceDialog(Context context) {
        long lastTime = PrefsUtils.getLong(context, LAST_POP_SMART_INDUCE_TIME, 0);
        LogUtils.d(TAG, "last sii time : " + lastTime + ", current " + System.currentTimeMillis());
        // The dialog appears at most once per 60 days and only while the setting is off; abs also
        // lets a stored time more than 60 days in the future qualify.
        if ((Math.abs(System.currentTimeMillis() - lastTime) > 60L * 24 * 60 * 60 * 1000)
                && !isIntelligentInstallOpen(context)) {
            PopDialogUtils.showOneDialog(context, 103, false);

            // smart 引导弹窗信息更新, 弹出时间为当前时间
            PrefsUtils.putLong(context, LAST_POP_SMART_INDUCE_TIME, System.currentTimeMillis());
        }
    }

    public static long getFirstSetTimestamp(Context context) {
        // -1 when no plan has been set since the last full clear.
        return PrefsUtils.getLong(context, TIME_OF_SMART_INSTALL_FIRST_SET,
                -1, SMART_INSTALL);
    }

}
