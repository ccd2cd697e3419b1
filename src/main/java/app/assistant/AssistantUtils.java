/*
 * Decides and reports whether a pending system update may be installed silently, using the
 * silent-install policy carried in an AssistantBean. canSilentInstall combines a battery check,
 * the daily window from isInTimeRange, caller-supplied PIN and secure-boot flags, and audio state.
 * printInstallEnv recomputes similar conditions one by one into a debug log. scheduleInstallPlan
 * posts a repeating alarm event on RxBus with an interval taken from the policy sleep time. The
 * other helpers read and write strings in private shared preferences and pick a localized entry
 * from a list.
 */
package app.assistant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.text.TextUtils;

import app.text.TextConcat;
import com.vivo.updaterassistant.constant.AssistantBean;
import com.vivo.updaterassistant.constant.MultiLanguage;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.event.BaseAlarmEvent;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;
import com.vivo.updaterbaseframe.utils.LogUtils2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AssistantUtils {
    private static final String TAG = "Updater/AssistantUtils";

    /**
     * Checks run in order, and the first failing one returns false, so a null bean, a non-silent
     * bean or a missing policy fails before any system service is queried. The same policy battery
     * value goes in as both thresholds of isBatteryLevelOk, so charging does not lower the bar
     * here.
     */
    public static boolean canSilentInstall(Context context, AssistantBean bean, boolean pinLocked, boolean secureBootOk) {
        if (bean == null) {
            return false;
        }
        if (!bean.isSilent()) {
            return false;
        }
        AssistantBean.SilenceInstallBean installBean = bean.getSilenceInstall();
        if (installBean == null) {
            return false;
        }
        if (!(isBatteryLevelOk(context, installBean.getBattery(), installBean.getBattery()))) {
            return false;
        }
        if (!(installBean.isAllDay() || AssistantUtils.isInTimeRange(installBean.getBeginTime(), installBean.getEndTime()))) {
            return false;
        }
        // With the PIN limit on, the install is rejected only when pinLocked is true; without the
        // limit the flag is ignored.
        if (!(!installBean.isPinLimit() || !pinLocked)) {
            return false;
        }
        // With the secure-boot limit on, a true secureBootOk rejects the install; with the limit
        // off the flag has no effect.
        if (!(!installBean.isSecureBootLimit() || !secureBootOk)) {
            return false;
        }
        // Under the console limit, active music playback or any audio mode other than MODE_NORMAL,
        // such as during a call, blocks the install.
        if (installBean.isConsoleLimit()) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.isMusicActive()) {
                return false;
            }
            AudioManager audioManager1 = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (!(audioManager1.getMode() == AudioManager.MODE_NORMAL)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares minutes of the day after parsing both bounds as "HH:mm"; empty bounds or a parse
     * failure give false. Both end points count as inside, and equal bounds cover the whole day.
     * For 22:00 to 06:00, start is 1320 and end is 360, so 23:00 (1380) and 03:00 (180) are
     * inside. 12:00 (720) is above end and below start, so it is outside.
     */
    public static boolean isInTimeRange(String beginDate, String endDate) {
        if (TextUtils.isEmpty(beginDate) || TextUtils.isEmpty(endDate)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(beginDate));
            int start = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            calendar.setTime(format.parse(endDate));
            int end = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            calendar.setTime(new Date());
            int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            if (now == start || now == end) {
                return true;
            }
            // a range whose start is after its end wraps past midnight
            if (start > end ? !(now > start && now > end || now < start && now < end) : !(start == end || now > start && now < end)) {
                return false;
            }
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Reads the record under "silent_install_failed_version" in the "updater" preferences and
     * reports whether lastVersion appears anywhere in it as a substring.
     */
    public static boolean isVersionFailed(Context context, String lastVersion) {
        String versions = getString2(context, "silent_install_failed_version", "");
        return versions.contains(lastVersion);
    }

    /**
     * Each line pairs a short label with a freshly recomputed condition. canInstall is only
     * printed, so the lines may not match it if state changed since the caller decided. The
     * battery line has no charging allowance. The interval line shows whole seconds next to sleep
     * time times 60, so 900000 ms and a sleep time of 10 print 900 and 600.
     */
    public static void printInstallEnv(Context context, AssistantBean.SilenceInstallBean installBean, boolean canInstall, long silentCheckIntervalMillis, boolean secureBootOk) {
        String env = TextConcat.concat("Assistant4 Install Env \n",
                "Ass4: ").append(installBean.isSilenceInstall()).append("\n").toString();
        env = TextConcat.concat(env, "be: ").append(BaseFrameUtils.getBatteryLevel(context) >= installBean.getBattery()).append("\n").toString();
        env = TextConcat.concat(env, "pt: ").append(installBean.isAllDay() || AssistantUtils.isInTimeRange(installBean.getBeginTime(), installBean.getEndTime())).append("\n").toString();
        env = TextConcat.concat(env, "ad： ").append(installBean.isAllDay()).append("\n").toString();
        env = TextConcat.concat(env, "bt: ").append(AssistantUtils.isInTimeRange(installBean.getBeginTime(), installBean.getEndTime())).append(",begin: ").append(installBean.getBeginTime()).append(",end: ").append(installBean.getEndTime()).append("\n").toString();
        env = TextConcat.concat(env, "ps: ").append(!installBean.isPinLimit() || !BaseFrameUtils.isPinLockEnabled(context)).append("\n").toString();
        env = TextConcat.concat(env, "ss: ").append(!installBean.isSecureBootLimit() || !secureBootOk).append("\n").toString();
        env = TextConcat.concat(env, "cl: ").append(!installBean.isConsoleLimit() || (!BaseFrameUtils.isMusicActive(context) && BaseFrameUtils.isAudioModeNormal(context) && !BaseFrameUtils.isMonkeyRunning())).append("\n").toString();
        env = TextConcat.concat(env, "va: ").append(BaseFrameUtils.isMusicActive(context)).append("\n").toString();
        env = TextConcat.concat(env, "ci: ").append(BaseFrameUtils.isAudioModeNormal(context)).append("\n").toString();
        env = TextConcat.concat(env, "mt: ").append(BaseFrameUtils.isMonkeyRunning()).append("\n").toString();
        env = TextConcat.concat(env, "sltl: interval=").append((int) (silentCheckIntervalMillis / 1000L)).append(", request=").append(installBean.getSleepTime() * 60L).append("\n").toString();
        env = TextConcat.concat(env, "so: ").append(BaseFrameUtils.isScreenNotInteractive(context)).append("\n").toString();
        env += "checkResult: " + canInstall;

        LogUtils2.logDebug(TAG, "printEnv: " + env);
    }

    /**
     * The interval is half the policy sleep time, truncated, times 60, clamped to 120..3600, or
     * 600 with no policy. A sleep time of 30 gives 900. A sleep time of 3 gives 60 and is raised
     * to 120. A sleep time of 200 gives 6000 and is cut to 3600.
     */
    public static void scheduleInstallPlan(UpdateInfo2 updateInfo) {
        LogUtils2.logWarning(TAG, "set Assistant Install Plan");
        AssistantBean assistantBean = (AssistantBean) updateInfo.getAssistantBean();
        long second = assistantBean != null && assistantBean.getSilenceInstall() != null ? assistantBean.getSilenceInstall().getSleepTime() / 2L * 60L : 600L;
        if (second < 120) {
            second = 120L;
        } else if (second > 3600) {
            second = 3600L;
        }
        // No alarm is set directly; an event with id 5001 and the silent-install action is posted
        // on RxBus for its subscribers.
        BaseAlarmEvent alarmEvent5001 = new BaseAlarmEvent(5001);
        alarmEvent5001.setAction("com.vivo.updater.silent_install");
        alarmEvent5001.setAlarmType("repeat");
        alarmEvent5001.setRepeatInterval(second);
        RxBus.getInstance().post(alarmEvent5001);
    }

    /**
     * updateInfo must be non-null because the log line reads it first. The instanceof test also
     * rejects null.
     */
    public static boolean isSilentUpdate(UpdateInfo2 updateInfo) {
        LogUtils2.logDebug(TAG, "updateInfo=" + updateInfo + ", assistant=" + (updateInfo.getAssistantBean() instanceof AssistantBean));
        if (updateInfo.getAssistantBean() == null
                || !(updateInfo.getAssistantBean() instanceof AssistantBean)) {
            return false;
        }
        AssistantBean assistantBean = (AssistantBean) updateInfo.getAssistantBean();
        return assistantBean.isSilent();
    }

    /**
     * commit writes synchronously and returns whether it succeeded, in the same private "updater"
     * file that getString2 reads.
     */
    public static boolean putString2(Context context, String key, String value) {
        return context.getApplicationContext().getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }


    public static String getString2(Context context, String key, String defValue) {
        return context.getApplicationContext().getSharedPreferences("updater", Context.MODE_PRIVATE).getString(key, defValue);
    }

    /**
     * Unlike the two methods above, the caller names the preferences file.
     */
    public static boolean removeString(Context context, String key, String shareName) {
        return context.getApplicationContext().getSharedPreferences(shareName, Context.MODE_PRIVATE).edit()
                .remove(key)
                .commit();
    }


    /**
     * A null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast without registering
     * anything, and if none is available the check fails. The percentage uses integer division, so
     * level 45 of scale 200 gives 22. While the battery is charging or full, meeting
     * batteryForcedToUseRequest is enough; otherwise batteryLevelRequest must be met.
     */
    public static boolean isBatteryLevelOk(Context context, int batteryLevelRequest, int batteryForcedToUseRequest) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = context.getApplicationContext().registerReceiver(null, intentFilter);

        if (intent == null) {
            return false;
        }

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int percentage = (level * 100 / scale);

        return (charging && percentage >= batteryForcedToUseRequest) || percentage >= batteryLevelRequest;
    }


    /**
     * Returns the first entry whose country code matches, or null if the list is null or nothing
     * matches. Overseas builds try the full default locale string, such as "en_US", then its
     * language, such as "en", then "en" itself. Other builds try the configuration country, such
     * as "CN", then the country of Locale.CHINA.
     */
    public static <T extends MultiLanguage> T pickLanguage(Context context, List<T> multiLanguages) {
        if (BaseFrameUtils.isOverseas) {
            if (multiLanguages == null) {
                return null;
            }
            String locale = Locale.getDefault().toString();
            // An empty locale string falls back to a system property, with "unknow" passed as its
            // default.
            if (locale == null || locale.length() == 0) {
                locale = BaseFrameUtils.getSystemProperty("ro.product.locale.language", "unknow");
            }
            String def = Locale.getDefault().getLanguage();
            for (T ml : multiLanguages) {
                if (locale.equals(ml.getCountryCode())) {
                    return ml;
                }
            }
            for (T ml : multiLanguages) {
                if (def.equals(ml.getCountryCode())) {
                    return ml;
                }
            }
            for (T ml : multiLanguages) {
                if ("en".equals(ml.getCountryCode())) {
                    return ml;
                }
            }
            return null;
        }
        if (multiLanguages == null) {
            return null;
        }

        Configuration configuration = context.getApplicationContext().getResources().getConfiguration();
        String str = configuration.locale.getCountry();
        for (T ml : multiLanguages) {
            if (str.equals(ml.getCountryCode())) {
                return ml;
            }
        }
        for (T ml : multiLanguages) {
            if (Locale.CHINA.getCountry().equals(ml.getCountryCode())) {
                return ml;
            }
        }
        return null;
    }

    /**
     * Returns def when either the bean or its silence-install policy is missing.
     */
    public static long getSleepTimeOr(AssistantBean assistantBean, long def) {
        if (assistantBean != null && assistantBean.getSilenceInstall() != null) {
            return assistantBean.getSilenceInstall().getSleepTime();
        }
        return def;
    }

    /**
     * Requires a non-null bean, and a silent bean must carry a policy; a non-silent bean yields
     * "".
     */
    public static String getRemindMethod2(AssistantBean assistantBean) {
        if (assistantBean.isSilent()) {
            return assistantBean.getSilenceInstall().getRemindMethod();
        }
        return "";
    }
}
