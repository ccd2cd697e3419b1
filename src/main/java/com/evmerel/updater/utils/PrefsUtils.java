/*
 * Wraps Android SharedPreferences for the updater. Typed get, put and remove helpers open a named
 * preferences file through the application context in private mode, and their overloads without a
 * prefsName fall back to the "updater" file. Nested holder classes collect the file names and key
 * strings that callers pass in. Plain put and remove variants use commit() and return whether the
 * write reached storage, while the Apply variants queue the write and report nothing. On top of
 * these, Gson helpers store OTA, VGC and A/B update descriptors as JSON strings, read them back
 * and pick the newer of the active and passive copies by version, and further helpers prune stored
 * update logs, dump a file to the log and track remote start counters.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.remote.abinstall.AbUpdateInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsUtils {
    /**
     * Log tag used by every LogUtils call in this class.
     */
    public static final String TAG = "Updater/PrefsUtils";

    /**
     * Names of preferences files; each value is passed as prefsName to getSharedPreferences, so
     * two equal strings here would address one file.
     */
    public static class Prefs {
        /**
         * Default file for every overload below that takes no prefsName argument.
         */
        public static final String Main = "updater";
        public static final String SETTING = "updaterSettings";
        /**
         * File whose keys deleteUpdateLogInfo scans and removes by version.
         */
        public static final String LOG_INFO = "log_info";
        public static final String SMART_INSTALL = "smart_install";
        /**
         * File holding the JSON descriptors written by putUpdateInfo under the private
         * UpdatePreInfo keys.
         */
        public static final String UPDATE_INFO = "update_info";
        public static final String SELF_UPGRADE = "self_upgrade";
        public static final String PRIVACY_TERMS_AGREEMENT = "privacy_terms";
        public static final String OSUPDATER_PREF = "osupdater";
        /**
         * File holding the remote start count and last start time written by recordRemoteStart and
         * cleared by resetRemoteStart.
         */
        public static final String REMOTE = "remote";
        // 远程的信息
        public static final String REMOTE_AB_INFO = "remote_ab_info";
    }

    /**
     * Key groups such as this one hold only key strings; the file a key lands in depends on the
     * prefsName the caller passes, Prefs.Main when none is given.
     */
    public static class Check {
        public static final String KEY_TIMESTAMP_OF_ACTIVE_FIRST_CHECKED = "time_stamp_of_active_first_checked";
        public static final String KEY_TIMESTAMP_OF_ACTIVE_FIRST_CHECKED_VGC = "time_stamp_of_active_first_checked_vgc";
        public static final String KEY_TIMESTAMP_OF_PASSIVE_FIRST_CHECKED = "time_stamp_of_passive_first_checked";
        public static final String KEY_TIMESTAMP_OF_PASSIVE_FIRST_CHECKED_VGC = "time_stamp_of_passive_first_checked_vgc";
        public static final String KEY_TIMESTAMP_OF_LAST_CHECK = "time_stamp_of_last_check";
        public static final String KEY_OPEN_AUTO_CHECK_UPGRADE_PACKAGE_NO_MORE_PROMPT = "open_auto_check_upgrade_package_no_more_prompt";
        public static final String KEY_LAST_SHOW_OPEN_AUTO_UPGRADE_PACKAGE_TIME = "time_stamp_of_last_show_open_auto_checked_upgrade_package";
        public static final String KEY_CHECK_RESULT_TIMEOUT = "dc_check_result_time_out";
        public static final String KEY_AUTOCHECK_TRIGER_TIMES = "dc_autocheck_triger_times";
        public static final String KEY_CANNOT_AUTOCHECK_DUE_BOOT = "dc_cannot_autocheck_due_boot";
        public static final String KEY_CANNOT_AUTOCHECK_DUE_NET = "dc_cannot_autocheck_due_net";
        public static final String KEY_CANNOT_AUTOCHECK_DUE_TIME = "dc_cannot_autocheck_due_time";
        public static final String KEY_LAST_TIME_SET_DELAY_CHECK = "time_set_delay_check";
        public static final String KEY_AUTO_CHECK_IS_FINISHED = "auto_check_is_finished";
    }

    /**
     * Unlike the sibling groups this class is not static, but its members are compile-time
     * constants, so they are still read as PrefsUtils.OsUpdater.NAME without any instance.
     */
    public class OsUpdater {
        public static final String AUTO_CHECK_DELAY_TIMES = "auto_check_delay_times";
        public static final String KEY_OSUPDATER_BEAN = "key_osupdater_info";
        public static final String KEY_ALREADY_CHECKED = "osupdater_already_checked";
        public static final String KEY_REFRESH_REMAIN_TIMES = "osupdater_refresh_remain_times";
        public static final String KEY_LAST_REQUEST_JOIN_TIME = "osupdater_last_request_join_time";
        public static final String KEY_LAST_WITHRAWAL_TIME = "key_osupdater_last_withrawal_time";
    }

    public static class Download {
        public static final String KEY_DOWNLOAD_PROGRESS = "download_progress";
        public static final String KEY_CURRENT_DOWNLOAD_MD5 = "current_download_md5";
        public static final String KEY_CURRENT_DOWNLOAD_SHA256 = "current_download_sha256";
        public static final String KEY_CURRENT_DOWNLOAD_FILE_LENGTH = "current_download_file_length";
        public static final String KEY_CURRENT_DOWNLOAD_REAL_URL = "current_download_real_url";
        public static final String KEY_CURRENT_DOWNLOAD_REAL_URL_VGC = "current_download_real_url_vgc";
        public static final String KEY_CURRENT_DOWNLOAD_IP = "current_download_ip";
        public static final String KEY_OTA_DELETE_DOWNLOAD_VERSION = "ota_delete_download_version";
        public static final String KEY_VGC_DELETE_DOWNLOAD_VERSION = "vgc_delete_download_version";
        public static final String KEY_DOWNLOAD_FAILED_REASON = "download_failed_reason";
        public static final String KEY_DOWNLOAD_STATUS = "download_status";
        public static final String KEY_AUTO_DOWNLOAD_SWITCH = "auto_downlaod";
        public static final String KEY_DELETE_DOWNLOAD_TIME = "delete_download_time";
        public static final String KEY_DOWNLOAD_FINISHED_TIME = "download_finished_time";
        public static final String KEY_DOWNLOAD_RETRY_TIMES = "download_retry_times";
        public static final String KEY_DOWNLOAD_PAUSE_REASON = "download_pause_reason";
        public static final String KEY_DOWNLOADING_ID = "downloading_id";
        public static final String KEY_DOWNLOAD_TYPE = "download_type";
        public static final String KEY_AUTO_DOWNLOAD_VERSION_ARRIVED = "auto_download_version_arrived";
        public static final String KEY_DOWNLOAD_SUCCEED_CALLBACK_FLAG = "download_succeed_callback";
        public static final String KEY_FOTA_DOWNLOAD_SUCCEED_VER = "fota_downloaded_version";
        public static final String KEY_IS_DOWNLOAD_IN_MANUAL_WAY = "is_download_in_manual_way";
        public static final String KEY_OTA_DOWNLOAD_INFO = "download_info";
        public static final String KEY_VGC_DOWNLOAD_INFO = "vgc_download_info";
        public static final String KEY_OTHER_DOWNLOAD_INFO = "other_download_info";
        public static final String KEY_MANUAL_PAUSED_VERSION = "manual_pause_version";
    }

    public static class Updating {
        public static final String KEY_IS_UPDATING = "is_updating";
        public static final String KEY_UPDATING_VERSION = "updating_version";
        public static final String KEY_LAST_VERSION = "last_version";
        public static final String KEY_LAST_VERSION_RECODER_TWO = "last_version_two";
        public static final String KEY_UPDATE_FAILED_FOR_BINARY_ERROR = "update_failed_for_binary_error";
        public static final String KEY_LAST_INSTALL_WAY = "last_install_way";
        public static final String KEY_IS_SPLIT_SCREEN = "is_split_screen";
        public static final String KEY_SP_PACKAGETYPE = "update_package_type";
        public static final String KEY_SP_MAIN_LAST_INSTALL_STRATEGY = "install_strategy";
        public static final String KEY_SP_MAIN_INSTALL_VERSION = "install_version";
        public static final String KEY_SP_MAIN_LAST_UPDATE_METHOD = "update_method";
        public static final String KEY_SP_IS_SYSTEM_UPDATE_SUCCEED = "is_system_updater_succeed";
        public static final String KEY_SP_REMOTE_AB_UPDATER_STATUS = "ab_update_status";
        public static final String KEY_SP_LOCAL_LAST_INSTALL_FAILED_NAME = "local_last_faied_time";
        public static final String KEY_SP_LOCAL_LAST_INSTALL_FAILED_TIME = "local_last_failed_name";
        public static final String KEY_REMOTE_SP_START_INSTALL = "ab_install_start_flag";
        public static final String KEY_SP_MAIN_LAST_INSTALL_SUCCEED_TIEM = "ab_install_succeed_time";
        // 上次升级包的类型：增量还是全量
        public static final String KEY_SP_LAST_PK_PATCH_OR_FULL = "last_pk_patch_or_full";
        public static final String KEY_SP_LAST_PK_OTA_TYPE = "last_pk_ota_type";
    }

    public static class Notification {
        public static final String KEY_NEED_SEND_NOTI_LATER = "need_send_noti_later";
        /**
         * NORMAL_DOWNLOAD_NOTIFIED_TIMES in Notice uses this same string, so within one
         * preferences file both constants read and write a single stored count.
         */
        public static final String KEY_NEW_VERSION_NOTICE_TIMES = "new_version_notice_times";
        public static final String KEY_TIMESTAMP_OF_LAST_REBOOT_INDUCE = "last_reboot_induce_time";
        public static final String KEY_REBOOT_INDUCE_TIMES = "key_sp_reboot_induce_times";
        public static final String KEY_NEW_VERSION_BUTTON_NOTI_ON_SHOW = "show_download_button";
        public static final String KEY_STARTED_INDUCE_DOWNLOAD_NOTICE = "started_induce_download_notice";
    }

    public static class Notice {
        // 整包升级最新包通知类
        // 最近一次通知版本
        public static final String NORMAL_PACKAGE_INSTALL_NOTIFIED_VERSION = "normal_version_install_notified_version";
        // 最近一次通知时刻
        public static final String NORMAL_PACKAGE_INSTALL_NOTIFIED_TIMESTAMP = "normal_version_install_notified_timestamp";
        // 通知版本次数
        public static final String NORMAL_INSTALL_NOTIFIED_TIMES = "normal_install_notified_times";
        // 最近一次通知版本
        public static final String NORMAL_PACKAGE_DOWNLOAD_NOTIFIED_VERSION = "normal_version_download_notified_version";
        // 最近一次通知时刻
        public static final String NORMAL_PACKAGE_DOWNLOAD_NOTIFIED_TIMESTAMP = "normal_version_download_notified_timestamp";
        // 通知版本次数
        public static final String NORMAL_DOWNLOAD_NOTIFIED_TIMES = "new_version_notice_times";
    }

    public static class SelfUpgrade {
        // 更新app数据
        public static final String KEY_SELF_UPGRADE_APK_INFO = "self_upgrade_apk_info";
        // 上次检查更新app时间
        public static final String KEY_SELF_UPGRADE_LAST_CHECK_TIME = "self_upgrade_last_check_time";
    }

    public static class ScreenAction {
        public static final String KEY_LAST_SCREEN_ACTION = "last_screen_action";
        public static final String KEY_TIMESTAMP_OF_LAST_SCREEN_OFF = "timestamp_of_screen_action";
    }

    public static class SmartInstall {
        public static final String KEY_TIMESTAMP_OF_ENTER_SMART_INSTALL = "timestamp_of_enter_smart_install";
        public static final String KEY_AB_TIMESTAMP_OF_ENTER_SMART_INSTALL = "ab_timestamp_of_enter_smart_install";
        public static final String KEY_IS_IN_SMART_INSTALL_PERIOD = "is_in_smart_install_period";
        public static final String KEY_IS_SMART_INSTALL_PLAN_SET = "is_smart_install_plan_set";
        public static final String KEY_IS_USER_SETUP_INSTALL_PLAN = "is_user_setup_install_plan";
        // true：等待第一次空闲检查，false：已经经过了第一次空闲检查
        public static final String KEY_WAITING_FOR_FIRST_CHECK = "wait_for_first_check";
        public static final String KEY_TIMESTAMP_OF_SMART_INSTALL_FIRST_SET = "timestamp_of_smart_install_first_set";
        public static final String KEY_VERSION_OF_SIM_LOCKER_TIPS = "version_of_sim_locker_tips";
        public static final String KEY_USING_REAL_IDLE_TIME = "using_real_idle_time";
        public static final String KEY_NIGHT_INSTALL_VERSION = "night_install_version";
        public static final String KEY_HAS_TRY_SMART_INSTALL_FAILED_DUE_SIM_OR_SECURE = "has_try_smart_install_failed_due_sim_or_secure";
        public static final String KEY_HAS_SHOW_SECURE_BOOT_CLOSE_INDUCE = "has_show_secure_boot_close_induce";
        public static final String KEY_HAS_SHOW_SIM_LOCKER_CLOSE_INDUCE = "has_show_sim_locker_close_induce";
        public static final String KEY_SMART_INSTALL_FAILED_SECURE_BOOT_TIPS_VERSION = "smart_install_falied_secure_boot_tips_ version";
        public static final String KEY_SMART_INSTALL_FAILED_SIM_LOCKER_TIPS_VERSION = "smart_install_falied_sim_locker_tips_version";
        public static final String KEY_SMART_INSTALL_ID = "smart_install_id";
    }

    public static class Other {
        public static final String KEY_TIMESTAMP_OF_INIT_COMPLETE = "init_complete";
        public static final String KEY_TIMESTAMP_OF_LAST_SEND_NOTIFICATION = "time_of_last_send_notification";
        public static final String KEY_UPDATE_SUCCESS_VERSION = "updater_success_version";
        public static final String KEY_LOCAL_LOG_REFRESHED = "local_log_refreshed";
        public static final String KEY_WEBVIEW_LOG_VERSION = "webView_log_version";
        public static final String KEY_LOG_ONLINE_URL_OF_VERSION = "log_online_url_ver_";
        public static final String KEY_LOG_NOTE_FILE_SIZE = "log_note_file_size_";
        public static final String KEY_UPDATE_CONTINUE_INCOMPATIBLE_WARNING_VERSION = "update_continue_incompatible_warning_version";
        public static final String KEY_LAST_POP_SMART_INSTALL_INDUCE_TIME = "last_pop_smart_induce_time";
        public static final String KEY_FLAG_TO_SHOW_INTELLIGENT_INDUCE = "flag_to_show_intelligent_induce";
        public static final String KEY_NEED_DELETE_UPDATER_FILE_FOR_DATA_CLEAR = "need_delete_updater_file_for_data_clear";
        public static final String KEY_BOOT_TIME = "boot_time";
        public static final String KEY_IS_UPDATE_BY_OTHER_APP = "is_update_by_other_app";
        public static final String KEY_DATA_TRAFFIC_STATISTICS = "data_traffic_statistics";
        public static final String KEY_LAST_NETWORK_DATA_USAGE = "last_network_data_usage";
        public static final String KEY_DATA_TRAFFIC_STATISTICS_START_TIME = "data_traffic_statistics_start_time";
        public static final String KEY_IS_SYSTEM_BROKEN = "is_system_broken";
        public static final String KEY_IS_RICH_K_RUN_FINISHED = "is_rich_k_run_finished";
        public static final String KEY_LOCAL_UPGRADE_PACKAGE_COPY_DOWN_TIME = "local_package_copy_down_time";
        public static final String KEY_LOCAL_UPGRADE_PACKAGE_PATH_FBE = "local_package_path_fbe";
        public static final String KEY_DEMO_PRODUCT_UPDATER_COUNT_DOWN_DIALOG_SHOW_TIME = "demo_count_down_show_time";
    }

    public static class Settings {
        public static final String KEY_AUTO_DOWNLOAD = "auto_download";
    }

    public static class PopDialog {
        public static final String KEY_NEW_PACKAGE_ON_SHOW_VERSION = "new_package_on_show_version";
        public static final String KEY_NEW_PACKAGE_ON_SHOW_VERSION_PROGRESS = "new_package_on_show_progress";
        public static final String KEY_NEW_PACKAGE_ON_SHOW_VERSION_SIZE = "new_package_on_show_version_size";
        public static final String KEY_REMOTE_LAST_SHOW_DIALOG_TYPE = "key_remote_last_show_dialog_type";
        public static final String KEY_NEED_POP_NEW_VERSION_DIALOG = "need_pop_new_version_dialog";
        public static final String KEY_TIMESTAMP_OF_POP_NEW_VERSION_DIALOG = "timestamp_of_pop_new_version_dialog";
        public static final String KEY_NEED_POP_COUNT_DOWN_DIALOG = "need_pop_count_down_dialog";
        public static final String KEY_NEED_POP_COUNT_DOWN_DIALOG_LOCAL_FBE = "need_pop_count_down_dialog_local_fbe";
        public static final String KEY_NEED_POP_COUNT_DOWN_DIALOG_TIMESTAMP = "need_pop_count_down_dialog_timestamp";
        public static final String KEY_TIMESTAMP_OF_POP_DIALOG = "timestamp_of_pop_dialog";
        public static final String KEY_TIMESTAMP_OF_FIRST_NEED_POP_DIALOG = "timestamp_of_first_need_pop_dialog";
        public static final String KEY_TIMESTAMP_OF_LAST_AUTO_DOWNLOAD_INDUCE_DIALOG_POPED = "timestamp_of_last_pop_autodl_induce";
        public static final String KEY_TIMESTAMP_OF_DOWNLOAD_SUCCEED = "key_download_succeed";
        public static final String KEY_TIMESTAMP_OF_LOCAL_UPGRADE_INSTALL_SUCCEED = "key_local_installed_time";
        public static final String KEY_NEED_INDUCE_LOCAL_REBOOT_FALG = "need_induce_local_reboot";
        public static final String KEY_INSTALL_INDUCE_TIMES = "induce_install_times";
        public static final String KEY_AUTO_DOWNLOAD_VERSION = "auto_download_version_enhanced_download";
        public static final String KEY_CROSS_VERSIONT_INSTLL_TIPS_POPED = "cross_version_poped";
    }

    public static class StartupLimit {
        public static final String REMOTE_START_TIMES = "remote_start_times";
        public static final String REMOTE_LAST_START_TIME = "remote_last_start_time";
    }

    public static class EnhancedInstall {
        public static final String KEY_TIMESTAMP_OF_ENHANCED_INSTALL_TIPS_TIME_SELECT = "timestamp_of_time_select";
        public static final String KEY_TIMESTAMP_OF_SETTING_INSTALL_PLAN = "timestamp_of_set_install_hint";
        public static final String KEY_ADDRESS_OF_TIPS_ON_DIALOG = "address_of_tips_on_dialog";
        public static final String KEY_TIPS_ON_DIALOG = "tips_on_dialog";
        public static final String KEY_IS_INSTALL_PLAN_MANUAL_NEED_POP = "install_plan_manual_need_pop";
        public static final String KEY_ADDRESS_OF_VGC_TIPS_ON_DIALOG = "address_of_tips_on_dialog";
        public static final String KEY_VGC_TIPS_ON_DIALOG = "tips_on_dialog";
        public static final String KEY_INSTALL_PLAN_INTERVAL_MANUAL = "install_plan_interval_manual";
        public static final String KEY_IS_INSTALL_PLAN_SET = "is_install_plan_set";
        public static final String KEY_NEED_POP_ENHANCE_DOWNLOAD_TIPS = "need_pop_enchace_download_tips";
    }

    /**
     * Each typed getter returns the supplied default when the key is absent; the short form reads
     * Prefs.Main, the long form the named file.
     */
    public static int getInt(Context context, String key, int val) {
        return getInt(context, key, val, Prefs.Main);
    }

    public static int getInt(Context context, String key, int val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning val.
        return sp.getInt(key, val);
    }

    public static boolean putInt(Context context, String key, int val) {
        return putInt(context, key, val, Prefs.Main);
    }

    /**
     * commit() writes synchronously on the calling thread and returns false when the disk write
     * fails, so the boolean is the persistence result.
     */
    public static boolean putInt(Context context, String key, int val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.edit().putInt(key, val).commit();
    }

    public static float getFloat(Context context, String key, float val) {
        return getFloat(context, key, val, Prefs.Main);
    }

    public static float getFloat(Context context, String key, float val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.getFloat(key, val);
    }

    public static boolean putFloat(Context context, String key, float val) {
        return putFloat(context, key, val, Prefs.Main);
    }

    public static boolean putFloat(Context context, String key, float val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.edit().putFloat(key, val).commit();
    }

    public static long getLong(Context context, String key, long val) {
        return getLong(context, key, val, Prefs.Main);
    }

    public static long getLong(Context context, String key, long val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.getLong(key, val);
    }

    public static boolean putLong(Context context, String key, long val) {
        return putLong(context, key, val, Prefs.Main);
    }

    public static boolean putLong(Context context, String key, long val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.edit().putLong(key, val).commit();
    }

    public static void putLongApply(Context context, String key, long val) {
        putLong(context, key, val, Prefs.Main);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a
     * following getLong sees the value, but a failed write is never reported.
     */
    public static void putLongApply(Context context, String key, long val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        sp.edit().putLong(key, val).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean val) {
        return getBoolean(context, key, val, Prefs.Main);
    }

    public static boolean getBoolean(Context context, String key, boolean val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.getBoolean(key, val);
    }

    public static boolean putBoolean(Context context, String key, boolean val) {
        return putBoolean(context, key, val, Prefs.Main);
    }

    public static boolean putBoolean(Context context, String key, boolean val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.edit().putBoolean(key, val).commit();
    }


    public static void putBooleanApply(Context context, String key, boolean val) {
        putBooleanApply(context, key, val, Prefs.Main);
    }

    /**
     * Same apply semantics as the long variant above: no result, the write reaches disk later.
     */
    public static void putBooleanApply(Context context, String key, boolean val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        sp.edit().putBoolean(key, val).apply();
    }

    public static String getString(Context context, String key, String val) {
        return getString(context, key, val, Prefs.Main);
    }

    public static String getString(Context context, String key, String val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.getString(key, val);
    }


    public static void putStringApply(Context context, String key, String val) {
        putStringApply(context, key, val, Prefs.Main);
    }

    public static boolean putString(Context context, String key, String val) {
        return putString(context, key, val, Prefs.Main);
    }

    /**
     * Asynchronous string write; callers that need to know the value reached storage use putString
     * instead.
     */
    public static void putStringApply(Context context, String key, String val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        sp.edit().putString(key, val).apply();
    }

    /**
     * Passing a null val makes the editor remove the key, so a later getString returns the
     * caller's default.
     */
    public static boolean putString(Context context, String key, String val, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.edit().putString(key, val).commit();
    }

    public static boolean removePrefs(Context context, String key) {
        return removePrefs(context, key, Prefs.Main);
    }

    /**
     * Removing a key that is not present is not an error; the commit result is still returned.
     */
    public static boolean removePrefs(Context context, String key, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.edit().remove(key).commit();
    }

    /**
     * Asynchronous remove with no result; there is no Prefs.Main overload, so the file must always
     * be named.
     */
    public static void removePrefsApply(Context context, String key, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        sp.edit().remove(key).apply();
    }

    /**
     * Map of every entry in the named file with values boxed as stored; deleteUpdateLogInfo and
     * printAllData iterate over it.
     */
    public static Map<String, ?> getAll(Context context, String prefsName) {
        SharedPreferences sp = getSharedPreferences(context, prefsName);
        return sp.getAll();
    }

    /**
     * Every helper funnels through here; using the application context means any component's
     * Context reaches the same named file, and MODE_PRIVATE limits it to this app.
     */
    private static SharedPreferences getSharedPreferences(Context context, String prefsName) {
        return context.getApplicationContext()
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Private so these keys are reached only through the helpers below, which pair the four
     * package keys with Prefs.UPDATE_INFO and the A/B key with Prefs.REMOTE_AB_INFO.
     */
    private static class UpdatePreInfo {
        // 在SharedPreferences中查找主动推送升级包的信息
        final static String KEY_ACTIVE_PACKAGE_INFO = "active_package_info";
        // 在SharedPreferences中查找被动推送升级包的信息
        final static String KEY_PASSIVITY_PACKAGE_INFO = "passivity_package_info";
        /**
         * VGC counterparts of the two keys above; putUpdateInfo chooses among the four by runtime
         * type and isActivePackage().
         */
        final static String KEY_VGC_ACTIVIE_PACKAGE_INFO = "vgc_active_package_info";
        final static String KEY_VGC_PASSIVITY_PACKAGE_INFO = "vgc_passivity_package_info";
        // AB包更新信息
        static final String KEY_SP_UPDATER_AB_UPDATEINFO = "ab_update_info";
    }

    /**
     * Serialises an UpdateInfo or VgcUpdateInfo to JSON and commits it under a key chosen by type
     * and active flag. Returns false for null input, for any other UpdateInfo2 subtype, or when
     * serialisation throws, and otherwise the commit result. Example: a VgcUpdateInfo whose
     * isActivePackage() is false is stored under vgc_passivity_package_info in the update_info
     * file.
     */
    public static boolean putUpdateInfo(Context context, UpdateInfo2 sourceData) {
        if (sourceData != null) {
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // With HTML escaping off, characters such as < > & = stay literal in the stored
                // JSON instead of unicode escapes; pretty printing only adds whitespace, which
                // Gson ignores when reading back.
                gsonBuilder.disableHtmlEscaping();
                gsonBuilder.setPrettyPrinting();
                Gson gson = gsonBuilder.create();
                // The UpdateInfo test runs first, so an object passing both instanceof checks
                // would be stored under the OTA keys.
                if (sourceData instanceof UpdateInfo) {
                    // Serialising against the concrete class writes its own fields, which
                    // getUpdateInfo parses back with the same class.
                    String line = gson.toJson(sourceData, UpdateInfo.class);
                    return putString(context,
                            sourceData.isActivePackage() ? UpdatePreInfo.KEY_ACTIVE_PACKAGE_INFO
                                    : UpdatePreInfo.KEY_PASSIVITY_PACKAGE_INFO,
                            line, Prefs.UPDATE_INFO);
                } else if (sourceData instanceof VgcUpdateInfo) {
                    String line = gson.toJson(sourceData, VgcUpdateInfo.class);
                    return putString(context,
                            sourceData.isActivePackage() ? UpdatePreInfo.KEY_VGC_ACTIVIE_PACKAGE_INFO
                                    : UpdatePreInfo.KEY_VGC_PASSIVITY_PACKAGE_INFO,
                            line, Prefs.UPDATE_INFO);
                }
            } catch (Exception e) {
                // Any exception while building or writing the JSON is logged and turned into the
                // false result below.
                LogUtils.e(TAG, "Gson error");
            }
        }
        return false;
    }

    /**
     * Removes every log_info entry whose key contains update_log-<version> when otaType is
     * "ota_pacakge", or svg_update_log-<version> when it is "vgc_package"; any other otaType, null
     * included, removes nothing. Matching is a substring test, so keys with extra text before or
     * after the pattern are removed as well.
     */
    public static void deleteUpdateLogInfo(Context context, String otaType, String version) {
        Set<? extends Map.Entry<String, ?>> sets =
                getAll(context, PrefsUtils.Prefs.LOG_INFO).entrySet();
        for (Map.Entry<String, ?> entry : sets) {
            // Every key in the file is logged, whether or not it matches.
            LogUtils.d(TAG, "Key = " + entry.getKey());
            if ("ota_pacakge".equals(otaType)) {
                if (entry.getKey().contains("update_log-" + version)) {
                    // Each matching key is removed with its own commit, so a failure part way
                    // leaves earlier removals in place.
                    removePrefs(context, entry.getKey(), PrefsUtils.Prefs.LOG_INFO);
                }
            } else if ("vgc_package".equals(otaType)) {
                if (entry.getKey().contains("svg_update_log-" + version)) {
                    removePrefs(context, entry.getKey(), PrefsUtils.Prefs.LOG_INFO);
                }
            }
        }
    }

    /**
     * Removes the OTA descriptor under the active or passive key and returns the commit result;
     * the VGC entries stay untouched.
     */
    public static boolean deleteUpdateInfo(Context context, boolean active) {
        return PrefsUtils.removePrefs(context,
                active ? UpdatePreInfo.KEY_ACTIVE_PACKAGE_INFO
                        : UpdatePreInfo.KEY_PASSIVITY_PACKAGE_INFO, Prefs.UPDATE_INFO);
    }

    /**
     * VGC counterpart of deleteUpdateInfo; the OTA entries stay untouched.
     */
    public static boolean deleteVgcUpdateInfo(Context context, boolean active) {
        return PrefsUtils.removePrefs(context,
                active ? UpdatePreInfo.KEY_VGC_ACTIVIE_PACKAGE_INFO
                        : UpdatePreInfo.KEY_VGC_PASSIVITY_PACKAGE_INFO, Prefs.UPDATE_INFO);
    }

    /**
     * Reads the JSON stored by putUpdateInfo and parses it with Gson, returning null when nothing
     * is stored. For descriptors whose getWay() is 4, the assistantBean member is read again from
     * the raw JSON and passed through AssistantUtils.parseAssistantBean, replacing whatever Gson
     * mapped for it.
     */
    public static UpdateInfo getUpdateInfo(Context context, boolean active) {
        final String fromSp = getString(context, active
                ? UpdatePreInfo.KEY_ACTIVE_PACKAGE_INFO
                : UpdatePreInfo.KEY_PASSIVITY_PACKAGE_INFO, "", Prefs.UPDATE_INFO);
        UpdateInfo updateInfo = null;
        // isEmpty treats the "" default and a stored empty string alike, so both give a null
        // result.
        if (!TextUtils.isEmpty(fromSp)) {
            // Malformed JSON makes Gson throw here, and nothing in this method catches it, so the
            // exception reaches the caller.
            updateInfo = new Gson().fromJson(fromSp, UpdateInfo.class);
            // updateInfo can still be null when the stored text is the JSON literal null, hence
            // the check.
            if (updateInfo != null && updateInfo.getWay() == 4) {
                try {
                    JSONObject jsonObject = new JSONObject(fromSp);
                    // optString returns an empty string when the member is absent and an object
                    // member as its JSON text, so parseAssistantBean never receives null from
                    // here.
                    String assistantBeanStr = jsonObject.optString("assistantBean");
                    updateInfo.setAssistantBean(AssistantUtils.parseAssistantBean(assistantBeanStr));
                } catch (JSONException e) {
                    // A JSON error only loses the assistant bean; the descriptor Gson already
                    // parsed is still returned.
                    LogUtils.e(TAG, "get fota update info exception: " + e);
                }
            }
        }
        return updateInfo;
    }

    /**
     * Same read pattern for the single A/B descriptor in the remote_ab_info file: no active or
     * passive split and no assistant-bean step.
     */
    public static AbUpdateInfo getAbUpdateInfo(Context context) {
        final String fromSp = getString(context, UpdatePreInfo.KEY_SP_UPDATER_AB_UPDATEINFO,
                "", Prefs.REMOTE_AB_INFO);
        AbUpdateInfo updateInfo = null;
        if (!TextUtils.isEmpty(fromSp)) {
            updateInfo = new Gson().fromJson(fromSp, AbUpdateInfo.class);
        }
        return updateInfo;
    }

    /**
     * Mirrors putUpdateInfo for A/B data: null input or a serialisation exception yields false,
     * otherwise the commit result of the write to remote_ab_info.
     */
    public static boolean putAbUpdateInfo(Context context, AbUpdateInfo source) {
        if (source != null) {
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.disableHtmlEscaping();
                gsonBuilder.setPrettyPrinting();
                Gson gson = gsonBuilder.create();
                String line = gson.toJson(source, AbUpdateInfo.class);
                return PrefsUtils.putString(context,
                        UpdatePreInfo.KEY_SP_UPDATER_AB_UPDATEINFO, line, Prefs.REMOTE_AB_INFO);
            } catch (Exception e) {
                LogUtils.e(TAG, "Gson error");
            }
        }
        return false;
    }

    /**
     * Removes the single A/B descriptor and returns the commit result.
     */
    public static boolean deleteABUpdateInfo(Context context) {
        return PrefsUtils.removePrefs(context,
                UpdatePreInfo.KEY_SP_UPDATER_AB_UPDATEINFO, Prefs.REMOTE_AB_INFO);
    }

    /**
     * VGC counterpart of getUpdateInfo(context, active), without the assistant-bean step.
     */
    public static VgcUpdateInfo getVgcUpdateInfo(Context context, boolean active) {
        final String fromSp = PrefsUtils.getString(context, active
                ? UpdatePreInfo.KEY_VGC_ACTIVIE_PACKAGE_INFO
                : UpdatePreInfo.KEY_VGC_PASSIVITY_PACKAGE_INFO, "", Prefs.UPDATE_INFO);
        VgcUpdateInfo updateInfo = null;
        if (!TextUtils.isEmpty(fromSp)) {
            updateInfo = new Gson().fromJson(fromSp, VgcUpdateInfo.class);
        }
        return updateInfo;
    }

    public static VgcUpdateInfo getVgcUpdateInfo(Context context) {
        // The cast holds because both arguments are VgcUpdateInfo or null and pickupNewerInfo
        // returns one of them unchanged.
        return (VgcUpdateInfo) pickupNewerInfo(getVgcUpdateInfo(context, true), getVgcUpdateInfo(context, false));
    }

    public static UpdateInfo getUpdateInfo(Context context) {
        // Null only when neither the active nor the passive OTA copy is stored.
        return (UpdateInfo) pickupNewerInfo(getUpdateInfo(context, true), getUpdateInfo(context, false));
    }

    /**
     * Returns the stored copy whose getVersion() equals version. The passive copy is checked
     * first, so when both carry that version the passive one wins. A null version or no match
     * gives null.
     */
    public static UpdateInfo getUpdateInfo(Context context, String version) {
        UpdateInfo activeInfo = getUpdateInfo(context, true);
        UpdateInfo passivityInfo = getUpdateInfo(context, false);
        if (passivityInfo != null && version != null && version.equals(passivityInfo.getVersion())) {
            return passivityInfo;
        }
        if (activeInfo != null && version != null && version.equals(activeInfo.getVersion())) {
            return activeInfo;
        }
        return null;
    }

    /**
     * A null on one side returns the other, and two nulls give null. Otherwise the passive copy is
     * returned only when VersionUtils.compare gives a negative result for active against passive.
     * Example: a result of -1 returns passivityInfo, while 0 or 1 keeps activeInfo, so equal
     * versions favour the active copy.
     */
    public static UpdateInfo2 pickupNewerInfo(UpdateInfo2 activeInfo, UpdateInfo2 passivityInfo) {
        if (activeInfo == null) {
            return passivityInfo;
        }
        if (passivityInfo == null) {
            return activeInfo;
        }
        return VersionUtils.compare(activeInfo.getVersion(), passivityInfo.getVersion()) < 0 ?
                passivityInfo : activeInfo;
    }

    /**
     * Joins every key and value of the named file into one multi-line string and logs it as a
     * single info entry; an empty file logs an empty string.
     */
    public static void printAllData(Context context, String prefFileName) {
        Map<String, ?> allContent = getAll(context, prefFileName);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : allContent.entrySet()) {
            sb.append("Key = ")
                    .append(entry.getKey())
                    .append(", Value = ")
                    .append(entry.getValue())
                    .append("\n");
        }
        LogUtils.i(TAG, sb.toString());
    }

    public static class AbUpdateHelper {
        public static final String KEY_AB_UPDATER_HELPER_VALID = "ab_updater_helper_valid";
    }

    public static class AbFakeInstallHelper {
        public static final String KEY_AB_FAKE_INSTALL_PROGRESS = "ab_fake_install_progress";
    }

    /**
     * Stores the caller's start count and timestamp in the remote file with two separate commits;
     * nothing here reads or changes the previous count.
     */
    public static void recordRemoteStart(Context context, long times, long currentTime) {
        putLong(context, StartupLimit.REMOTE_START_TIMES, times, Prefs.REMOTE);
        putLong(context, StartupLimit.REMOTE_LAST_START_TIME, currentTime, Prefs.REMOTE);
    }

    /**
     * reason is only logged. Both keys are removed, so later getLong reads of them fall back to
     * the caller's default.
     */
    public static void resetRemoteStart(Context context, int reason) {
        LogUtils.i(TAG, "resetRemoteStart : " + reason);
        removePrefs(context, StartupLimit.REMOTE_START_TIMES, Prefs.REMOTE);
        removePrefs(context, StartupLimit.REMOTE_LAST_START_TIME, Prefs.REMOTE);
    }
}
