/*
 * Collects the updater's shared constants: file paths, intent actions and extra keys, settings and
 * system-property keys, status and strategy codes, time units, and enums that classify dialogs,
 * downloads, installs, networks and check triggers. Three static fields are computed once, when
 * the class initializes, by querying the device. RECOVERY_PATH picks its directory by whether
 * virtual A/B is enabled, and ISEXPORT and isDemoProduct read system properties. The one method,
 * getDialogTypeFromInt, turns the integer codes in the nested Dialog class into DialogType values
 * and returns null for any code it has no case for. Nested classes group keys by the component
 * that uses them.
 */
package com.evmerel.updater.utils;

import com.evmerel.updater.install.policy.InstallUtils;

/**
 * Has no instance state: every field and the single method are static, and the nested types only
 * add more named values.
 */
public final class ConstantsUtils {
    /**
     * 恢复模式使用的目录
     */
    public static final String RECOVERY_PATH = InstallUtils.isVirtualAbEnabled() ? "/logdata/recovery" : "/cache/recovery";
    /**
     * Built from RECOVERY_PATH, which is declared earlier and so is already set when this line
     * runs. With virtual A/B enabled it resolves to "/logdata/recovery/last_dota_info", otherwise
     * to "/cache/recovery/last_dota_info", and it never changes after class load.
     */
    public static final String LAST_DOTA_INFO_PATH = RECOVERY_PATH + "/last_dota_info";

    public static final long UPDATER_3_0_VERSION_CODE = 30000000;

    /**
     * DialogType
     */
    public enum DialogType {
        /**
         * getDialogTypeFromInt returns only five of these constants:
         * ENHANCED_UPDATE_NOTICE_DIALOG, NEW_VERSION_DIALOG, ENHANCED_INSTALL_REMIND_TIME_SELECT,
         * GENERAL_INSTALL_DIALOG_NO_NIGHT_INSTALL and SILENT_INSTALL_DIALOG. The rest must be
         * chosen by name, and reordering entries changes every ordinal() value.
         */
        COUNTDOWN_INSTALL_LOCAL_FBE,
        COUNTDOWN_INSTALL_MANUAL_DOWNLOAD,
        COUNTDOWN_INSTALL_DEMO_PRODUCT,
        GENERAL_INSTALL_DIALOG_NO_NIGHT_INSTALL,
        GENERAL_INSTALL_DIALOG_INSTALL_AT_NIGHT,

        ENHANCED_UPDATE_NOTICE_DIALOG,
        ENHANCED_INSTALL_DIALOG,
        ENHANCED_INSTALL_REMIND_TIME_SELECT,

        CROSS_VERSION_DIALOG,
        NEW_VERSION_DIALOG,
        SILENT_INSTALL_DIALOG,

        AGREEMENT_DIALOG,

        SMART_SWITCH_INDUCE,
        OPEN_SMART_SWITCH_INDUCE,
        AUTO_DOWNLOAD_CLOCE,
        SMART_INSTALL_CLOSE,
        SMART_INSTALL_OPEN,
        AUTO_DOWNLOAD_SWITCH_INDUCE,
        DOWNLOAD_PUSED_CONFIM,

        COUNTDOWN_REBOOT_LOCAL_FBE,

        /**
         * local upgrade notice reboot dialog
         */
        LOCAL_REBOOT_INDUCE,

        AB_INSTALL_SPACE_NOT_ENOUGH,

        ANDROID_UPGRADE_INCOMPATIBLE_APPS_WARNING,

        TRIA_VERSION_PRIVACY_TERMS,
        CLOSE_BETA_PRIVACY_TERMS,
    }

    /**
     * Installation Method As Dialog Result
     */
    // install tonight
    public static final String INSTALLATION_METHOD_INSTALL_AT_NIGHT = "InstallAtNight";
    // install and shutdown
    public static final String INSTALLATION_METHOD_INSTALL_AND_SHUTDOWN = "InstallAndShutdown";
    // install nomally
    public static final String INSTALLATION_METHOD_INSTALL_NORMAL = "InstallNormal";
    // install directly
    public static final String INSTALLATION_METHOD_INSTALL_DIRECTLY = "InstallDirectly";
    // install silently
    public static final String INSTALLATION_METHOD_IS_SILENT= "InstallSilently";
    /**
     * Holds a different string from INSTALLATION_METHOD_INSTALL_AT_NIGHT. A method result stored
     * with one of them never equals the other in a string comparison, so writers and readers must
     * use the same constant.
     */
    public static final String INSTALLATION_METHOD_INSTALL_TONIGHT = "InstallTonight";

    /**
     * Install method switch as database inistial config
     */
    public static final String INTELLIGENT_INSTALLATION_KEY_IN_DATABASE = "vivo_update_intelligent_installation";
    /**
     * Unlike the neighbouring database keys, this is a system property name. Its persist. prefix
     * means the value survives a reboot.
     */
    public static final String INTELLIGENT_INSTALLATION_KEY_DEFAULT_IN_PROPERTY = "persist.sys.updater.smart.on";
    public static final String AUTO_DOWNLOAD_KEY_IN_DATABASE = "vivo_update_auto_download";
    public static final String OSUPDATER_ACCEPT_REMIND_KEY_IN_DATABASE = "vivo_osupdater_accept_remind";

    /**
     * Strategy status code
     */
    // Common base code
    public static final int COMMON_STRATEGY_CODE_BASE = 100;
    /**
     * Strategy codes are offsets from COMMON_STRATEGY_CODE_BASE, so this one is 100 + 1 = 101, and
     * changing the base moves it too.
     */
    public static final int COMMON_STRATEGY_CODE_ACITVITY_DESTROY = COMMON_STRATEGY_CODE_BASE + 1;

    /**
     * Install Dialog Type
     */
    public static class Dialog {
        /**
         * extra key for start dialog
         */
        // dialog type to show
        public static final String DIALOG_EXTRA_KEY_DIALOG_TYPE = "dialog_type";
        public static final String DIALOG_EXTRA_KEY_TIME_SELECTED = "time_selected";
        public static final String DIALOG_EXTRA_KEY_COUNTDOWN_INSTALL_AT_NIGHT = "countdown_install_at_night";
        public static final String DIALOG_EXTRA_KEY_COUNTDOWN_INSTALL_AT_NIGHT_AUTO_SELECT = "countdown_install_at_night_auto_select";
        public static final String DIALOG_EXTRA_KEY_VERSION = "dialog_version";
        public static final String DIALOG_EXTRA_KEY_VERSION_SIZE = "version_size";
        public static final String DIALOG_EXTRA_KEY_OS_ALIAS = "dialog_os_alias";
        /**
         * extra key for return dialog
         */
        public static final String DIALOG_EXTRA_KEY_METHOD = "method";
        public static final String DIALOG_EXTRA_KET_AUTO_DOWNLOAD = "auto_download";

        /**
         * dialog code
         */
        public static final int DIALOG_INDUCE_DOWNLOAD_NORMAL = 1000 + 6;
        /**
         * The ten dialog codes in this class work out to 1006, 2004, 1003, 2003, 2007, 2008, 2005,
         * 2006, 1008 and 1007. They must stay distinct because getDialogTypeFromInt uses them as
         * switch labels, and a duplicate label fails to compile.
         */
        public static final int DIALOG_INDUCE_DOWNLOAD_NORMAL_CROSSVER = 2000 + 4;

        public static final int DIALOG_INDUCE_DOWNLOAD_ENHANCE = 1000 + 3;
        public static final int DIALOG_INDUCE_DOWNLOAD_ENHANCE_CROSSVER = 2000 + 3;

        // normal install dialog type
        public static final int DIALOG_INDUCE_INSTALL_NORMAL = 2000 + 7;
        public static final int DIALOG_INDUCE_INSTALL_NORMAL_CROSSVER = 2000 + 8;

        // enhance install dialog type
        public static final int DIALOG_INDUCE_INSTALL_ENHANCE = 2000 + 5;
        /**
         * These two codes, 2005 and 2006, have no case in getDialogTypeFromInt, so passing either
         * one returns null rather than a DialogType.
         */
        public static final int DIALOG_INDUCE_INSTALL_ENHANCE_CROSSVER = 2000 + 6;
        // enhanced install select install time dialog
        public static final int ENHANCED_INSTALL_REMIND_TIME_SELECT_DIALOG = 1000 + 8;
        public static final int SILENT_INSTALL_DIALOG = 1000 + 7;
    }

    /**
     * Network type
     */
    public enum NetWorkType {
        WIFI,
        MOBILE,
        BLUETOOTH,
        /**
         * An ordinary enum constant, not a null reference. A switch on a NetWorkType variable
         * holding NULL reaches its case normally, whereas a switch on an actual null throws
         * NullPointerException.
         */
        NULL
    }


    /**
     * Install strategy type
     */
    public enum InstallStrategy {
        INSTALL_SILENT,
        INSTALL_TONIGHT,
        INSTALL_DIRECT,
        INSTALL_SHUTDOWN,
        INSTALL_NORMAL,
        INSTALL_INTELLIGENT,
        // 本地-升级
        INSTALL_LOCAL,
        // 本地-恢复
        INSTALL_RECOVERY_LOCAL,
        // 自动
        INSTALL_AUTO,
        // 演示版本
        INSTALL_DEMO
    }

    /**
     * Install install out os space type
     */
    public enum OutOfSpace {
        DATA_SPACE,
        USER_SPACE,
        USER_SPACE_MTP,
    }

    /**
     * The same string as the Android platform's security-settings intent action, so an intent
     * built with it targets that system screen.
     */
    public static final String SECURE_SETTINGS_INTENT_ACTION = "android.settings.SECURITY_SETTINGS";
    // begin hour
    public static final int BEGIN_HOUR = 1;

    // end hour
    public static final int END_HOUR = 5;
    // sleep interval in minutes
    public static final int SLEEP_INTERVAL_MINUTES = 30;
    // recovery need storage
    public static final long RECOVERY_INSTALL_NEED_STORAGE = 300000000;
    // daemon service package
    public static final String DAEMON_SERVICE_PACKAGE = "com.evmerel.updater";

    public static class LocalUpgrade {
        public static final String PATH_DISK_OTG = "storage/otg";
        public static final int CHECK_AND_INSTALL_SUCCEED = 100;
        /**
         * Each local-upgrade result code is the previous one plus one: SUCCEED 100, OTG 101,
         * LOW_POWER 102, VERSION_ERRRO 103. Inserting a new code mid-chain shifts every later
         * value.
         */
        public static final int CHECK_AND_INSTALL_OTG = CHECK_AND_INSTALL_SUCCEED + 1;
        public static final int CHECK_AND_INSTALL_LOW_POWER = CHECK_AND_INSTALL_OTG + 1;
        public static final int CHECK_AND_INSTALL_VERSION_ERRRO = CHECK_AND_INSTALL_LOW_POWER + 1;
    }

    public static class SecureBoot {
        // require password to decrypt
        public static final String REQUIRE_PASSWORD_TO_DECRYPT = "require_password_to_decrypt";
    }

    /**
     * A non-static inner class, yet its members are compile-time String constants. Java allows
     * such constants in inner classes, and callers read them as
     * ConstantsUtils.ActivityTrigger.NAME with no enclosing instance.
     */
    public class ActivityTrigger {
        public static final String ACITVITY_START_TRIGGER = "trigger";
        // sim lock & password
        public static final String SIM_SECURE_NOTI = "sim_secure_noti";
        public static final String SIM_LOCK_NOTI = "sim_lock_noti";
        public static final String SECURE_BOOT_NOTI = "secure_boot_noti";

        public static final String INDUCE_DOWNLOAD_NOTI = "induce_download_noti";
        public static final String INUCE_INSTALL_NOTI = "induce_install_noti";
        public static final String DOWNLOAD_FAILED_NOTI = "download_failed_noti";
        public static final String DIALOG_SHOW_DETAILS = "dialog_show_details";
        public static final String CLOSE_SIM_SECURE_NOTI = "close_sim_secure_noti";
    }

    public static class BroadCastReceiverAction {
        public static final String ACTION_DIALOG_ACTION = "com.evmerel.updater.dialog.action";
        public static final String ACTION_DIAOLOG_SUMMARY_CLICKED = "com.evmerel.updater.aciton.dialog.summary.clicked";
        public static final String PUSH_SERVICE_ACTION= "com.vivo.updater.pushservice.RECEIVE";
        public static final String ACTION_DIALOG_POPPED_ACTON = "com.vivo.updater.action.POPPED_DIALOG";
        /**
         * EXTRA_DOWNLOAD_AND_INSTALL and EXTRA_JUST_DOWNLOAD hold the same strings as
         * DIALOG_METHOD_DOWNLOAD_AND_INSTALL and DIALOG_METHOD_JUST_DOWNLOAD further down. A value
         * taken from either set therefore compares equal to its counterpart.
         */
        public static final String EXTRA_DOWNLOAD_AND_INSTALL = "download_and_install";
        public static final String EXTRA_JUST_DOWNLOAD = "just_download";
        public static final String EXTRA_DOWNLOAD_TYPE = "download_type";
        // resume download
        public static final String EXTRA_RESUME_DOWNLOAD = "resume_download";
        public static final String ACTION_SHUT_DOWN ="com.vivo.updater.action.SHUT_DOWN";
        public static final String EXTRA_UPGRADE_NOW ="upgrade_now";
        // auto install type
        public static final String EXTRA_INSTALL_TYPE = "install_type";
        // install now
        public static final String EXTRA_INSTALL_TYPE_NOW = "install_now";
        // install night
        public static final String EXTRA_INSTALL_TYPE_NIGHT = "install_night";
        public static final String EXTRA_START_UPDATE_ACTIVITY_TRIGGER = "start_update_activity_trigger";
        public static final String EXTRA_START_GOOGLE_UPGRADE_PARTY = "start_google_upgrade_party";
    }

    public static class Notification {
        // notification actions and extras
        public static final String NOTI_ACTION_NOTIFICATION_DOWNLOAD = "com.evmerel.updater.action.notification.DOWNLOAD";
        public static final String NOTI_ACTON_INSTLAL_BUTTON = "com.evmerel.updater.action.notification.INSTALL";
        public static final String NOTI_ACTION_SPACE_DELETE_PACKAGE = "com.evmerel.updater.AB_PACKAGE_DELETE";
        public static final String NOTI_ACTON_AB_INSTALL_REBOOT_NOW_CLICK = "com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NOW_CLICK";
        public static final String NOTI_ACTON_AB_INSTALL_REBOOT_NIGHT_CLICK = "com.evmerel.updater.AB_INSTALL_NOTI_REBOOT_NIGHT_CLICK";
        public static final String NOTI_ACTION_NOTIFICATION_RESUME_INSTALL = "com.evmerel.updater_AB_INSTALL_RESUME_INSTALL_CLICK";
        // notification actions and extras
        public static final String NOTI_ACTION_NOTIFICATION_DELETE = "com.evmerel.updater.action.NOTIFICATION_DELETE";
        /**
         * These two activity-start actions do not share the com.evmerel.updater prefix of the
         * other notification actions. Anything matching them must use these exact strings.
         */
        public static final String NOTI_ACTION_START_MAIN_ACTIVITY = "bbk.start.UpdateActivity";
        public static final String NOTI_ACTION_START_OSUPDATER_ACTIVITY = "com.vivo.osupdater.start.OSUpdaterActivity";
        public static final String KEY_EXTRA_NOTIFICATION_ID = "noti_id";
        public static final String NOTI_ACTION_INSTALL_SUCCEED = "com.evmerel.updater.action.notification.install_succeed";
    }

    public static class CheckRecord {
        public static final String CANNOT_CHECK_DUE_TIME = "not_check_time";
        public static final String CANNOT_CHECK_DUE_NET = "not_check_net";
        public static final String CANNOT_CHECK_DUE_BOOT = "not_check_boot";
        public static final String CHECK_RESULT_SUCCEED = "result_succed";
        public static final String CHECK_RESULT_E = "result_e";
        public static final String CHECK_RESULT_N = "result_n";
        public static final String CHECK_RESULT_NO_IMEI = "imei_null";
        public static final String CHECK_RESULT_TIMEOUT =  "time_out";
        public static final String CHECK_RESULT_RUQUEST_ERROR = "request_error";
        public static final String CHECK_RESULT_PARSE_ERROR = "result_parse_error";
        public static final String CHECK_RESULT_NO_URL = "url_null";

        // check trigger
        public static final String AUTO_CHECK_TRIGER = "auto_triger";
    }

    public static class Device {
        public static final String STORAGE_LIFE_UFS_A = "/sys/ufs/life_time_a";
        public static final String STORAGE_LIFE_UFS_B = "/sys/ufs/life_time_b";
        /**
         * Kept as text, so checking it against a value read from the UFS or eMMC files above is a
         * string comparison. That comparison is sensitive to letter case and to any surrounding
         * whitespace.
         */
        public static final String STORAGE_LIFE_OVER = "0x0b";

        public static final String STORAGE_LIFE_EMMC_A = "/sys/block/mmcblk0/device/dev_left_time_a";
        public static final String STORAGE_LIFE_EMMC_B = "/sys/block/mmcblk0/device/dev_left_time_b";
    }

    /**
     * tpoxed preparation feature and property values
     */
    public static class Install {
        public static final String KEY_TPOXED_FEATURE = "ro.vivo.feature_prepare_tpoxed";
        public static final String KEY_TPOXED_PROPERTY = "persist.vivo.prepare_tpoxed";
        public static final String KEY_TPOXED_PROPERTY_DOWNLOAD = "persist.vivo.tpoxted_fota_download";
        public static final String VALUE_TPOXED_PROPERTY_DOWNLOAD_STARTED = "started";
        public static final String VALUE_TPOXED_PROPERTY_PREPARED = "prepared";
        public static final String VALUE_TPOXED_PROPERTY_RUNNING = "running";
        public static final String VALUE_TPOXED_PROPERTY_SKIPED = "skipped";
        public static final String VALUE_TPOXED_PROPERTY_TODO = "todo";
    }

    public static final String NEW_VERSION_TIPS = "new_version";
    public static final String ENHANCED_UPDATE_TIPS = "enhanced_update";
    public static final String ENHANCED_INSTALL_REMIND_TIME_SELECT = "select_remind_time";

    public static final String ENHANCED_INSTALL_TIPS = "enhanced_install";
    public static final String CROSS_VERSION_INSTALL_TIPS = "cross_version";

    public static final String AUTO_DOWNLOAD_INSTALL_TIPS = "auto";
    public static final String MANUAL_DOWNLOAD_INSTALL_TIPS = "manual";

    public static final String BANNER_NAME = "/banner.svg";
    public static final String SHUT_ANIMATION = "/shutanimation";
    public static final String SHUT_ANIMATION2 = "/shutanimation2";
    public static final String SHUT_PART_0 = "/part0";
    public static final String SHUT_PART_1 = "/part1";
    public static final String SHUT_ANIMATION_ZIP_HEAD = "system/media/shutanimation";
    public static final String SHUT_ANIMATION_ZIP = "system/media/shutanimation.zip";
    /**
     * A format pattern. String.format(SHUT_ANIMATION_ZIP_PATH, "4G") yields
     * "system/media/shutanimation_4G.zip", the same as SHUT_ANIMATION_4G_ZIP.
     */
    public static final String SHUT_ANIMATION_ZIP_PATH = "system/media/shutanimation_%s.zip";
    public static final String SHUT_ANIMATION2_ZIP = "system/media/shutanimation2.zip";
    public static final String SHUT_ANIMATION_4G_ZIP = "system/media/shutanimation_4G.zip";
    public static final String SHUT_ANIMATION_5G_ZIP = "system/media/shutanimation_5G.zip";

    /**
     * Evaluated once when the class initializes. Calling equals on the literal gives false instead
     * of throwing if the property read returns null. The field is not final, so an assignment
     * anywhere changes it for every reader, including CustomFucUtils.isExactModel.
     */
    public static boolean ISEXPORT = "yes".equals(VersionUtils.getOverseasRo());
    /**
     * Reads the property with a default of "0", so the flag is true only when the property is
     * exactly "1". A missing or any other value leaves it false.
     */
    public static boolean isDemoProduct = "1".equals(VersionUtils.get("persist.sys.demo_mode", "0"));

    /**
     * Number of milliseconds in a second
     */
    public static final long ONE_SECOND_TIME = 1000L;

    /**
     * Number of milliseconds in a minute
     */
    public static final long ONE_MINUTE_TIME = 60 * ONE_SECOND_TIME;

    /**
     * Number of milliseconds in an hour
     */
    public static final long ONE_HOUR_TIME = 60 * ONE_MINUTE_TIME;

    /**
     * Number of milliseconds in a day
     */
    public static final long ONE_DAY_TIME = 24 * ONE_HOUR_TIME;

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The chain starts from the long literal 1000L, so
     * every product here is computed in long arithmetic.
     */
    public static final long ONE_WEEK_TIME = 7 * ONE_DAY_TIME;

    // 自动安装电池限制
    public static final int AUTO_INSTALL_BATTERY_LIMIT = 30;
    // 提示安装电池限制
    public static final int HINT_INSTALL_BATTERY_LIMIT = 25;
    // 自升级电池限制
    public static final int SELFUPGRADE_BATTERY_LIMIT = 30;
    // 非省电模式下电池低于50%
    public static final int DOWNLOAD_BATTERY_LIMIT = 50;
    // 省电模式下电池低于70%禁止下载
    public static final int DOWNLOAD_BATTERY_LIMIT_POWER_SAVE = 70;
    // 自力更生版本的电池限制为30%
    public static final int ENHANCED_DOWNLOAD_BATTERY_LIMIT = 30;
    // 省电模式下自升级电池限制为70%
    public static final int SELFUPGRADE_BATTERY_LIMIT_POWER_SAVE = 70;

    // flags telling where the activity is started from
    public static final String START_FROM_SETTING = "start_from_setting";
    public static final String START_FROM_NEW_VERSION_DIALOG = "start_from_new_version_dialog";
    public static final String START_FROM_NOTIFICATION = "start_from_notification";
    public static final String START_FROM_PUSH = "start_from_push";
    public static final String START_FROM_FLASH_NOTIFICATION = "start_from_flash";
    public static final String START_FROM_INTELLIGENT_INDUCE = "start_from_intelligent_induce";
    public static final String START_FROM_SIM_LOCKER_AND_SECURE_BOOT_INDUCE = "start_from_sim_locker_secure_boot_induce";

    public static final String SCREEN_ON = "screen_on";
    public static final String SCREEN_OFF = "screen_off";

    public static final String READ_FROM_PREFS = "read_from_prefs";


    /**
     * Like ActivityTrigger, this is a non-static inner class that holds only int constants, so it
     * can be read without an instance.
     */
    public class DownloadStatus {
        /**
         * NO_TASK is -1, below the real states 0 to 4. An ordering check such as status >=
         * WAITING_FOR_DOWNLOADING therefore excludes it.
         */
        public static final int NO_TASK = -1;
        public static final int WAITING_FOR_DOWNLOADING = 0;
        public static final int DOWNLOADING = 1;
        public static final int PAUSE = 2;
        public static final int DOWNLOAD_COMPLETE_SUCCESS = 3;
        public static final int DOWNLOAD_COMPLETE_FAILED = 4;
    }

    public static class Download {
        public static final String TASK_FOTA_PACKAGE_DOWNLOAD = "ota_pacakge";
        public static final String TASK_USER_AGREEMENT_DOWNLOAD = "user_agreement";
        public static final String TASK_PRIVACY_AGREEMENT_DOWNLOAD = "privacy_agreement";
        public static final String TASK_VGC_PACKAGE_DOWNLOAD = "vgc_package";
    }

    /**
     * clicked item enum type, promate which item has been clicked
     */
    public enum PreferenceItem {
        AUTO_DOWNLOAD,
        INTELLIGENT_INSTALLATION,
        OSUPDATER_REMIND,
    }

    /**
     * dialog
     */
    public static final String DIALOG_METHOD_CONFIRM = "confirm";
    public static final String DIALOG_METHOD_REMIND_LATER = "RemindLater";
    public static final String DIALOG_METHOD_DOWNLOAD_AND_INSTALL = "download_and_install";
    public static final String DIALOG_METHOD_JUST_DOWNLOAD = "just_download";
    /**
     * Has the same value, "method", as Dialog.DIALOG_EXTRA_KEY_METHOD, so an extra written under
     * one key is found under the other.
     */
    public static final String INSTALL_METHOD_KEY = "method";
    public static final String INSTALL_SUCCESS = "INSTALL_SUCCESS";
    public static final String BACK_FLASHLIGHT_STATE_IN_DATABASE = "back_flashlight_state";

    public static final String SETTINGS_KEY_SHUTDOWN_AFTER_OPTIMIZATION = "shutdown_after_optimization";
    public static final String SETTINGS_KEY_SYSTEM_UNLOCK_STATE = "system_unlock_state";


    public enum InduceType {
        NOTI_DOWNLOAD,
        DIALOG_DOWNLAOD,
        NOTI_INSTALL,
        DIALOG_INSTALL,
        NOTI_REBOOT,
        DIALOG_INSTALL_REMIND_TIME_SELECT,
        UNKNOWN
    }

    public static DialogType getDialogTypeFromInt(int what) {
        // Groups dialog codes by kind, with each cross-version code mapped to the same type as its
        // plain counterpart. For example, 2004 (DIALOG_INDUCE_DOWNLOAD_NORMAL_CROSSVER) and 1006
        // both give NEW_VERSION_DIALOG, while 2007 and 2008 both give
        // GENERAL_INSTALL_DIALOG_NO_NIGHT_INSTALL.
        switch (what) {
            case Dialog.DIALOG_INDUCE_DOWNLOAD_ENHANCE:
            case Dialog.DIALOG_INDUCE_DOWNLOAD_ENHANCE_CROSSVER:
                return DialogType.ENHANCED_UPDATE_NOTICE_DIALOG;

            case Dialog.DIALOG_INDUCE_DOWNLOAD_NORMAL_CROSSVER:
            case Dialog.DIALOG_INDUCE_DOWNLOAD_NORMAL:
                return DialogType.NEW_VERSION_DIALOG;

            case Dialog.ENHANCED_INSTALL_REMIND_TIME_SELECT_DIALOG:
                return DialogType.ENHANCED_INSTALL_REMIND_TIME_SELECT;

            case Dialog.DIALOG_INDUCE_INSTALL_NORMAL:
            case Dialog.DIALOG_INDUCE_INSTALL_NORMAL_CROSSVER:
                return DialogType.GENERAL_INSTALL_DIALOG_NO_NIGHT_INSTALL;

            case Dialog.SILENT_INSTALL_DIALOG:
                return DialogType.SILENT_INSTALL_DIALOG;

        }

        // Reached for any code without a case, such as 2005, 0 or a negative value. Callers must
        // be ready for a null DialogType.
        return null;
    }

    /**
     * Another non-static inner class holding only String constants, reachable as
     * ConstantsUtils.PackageCopy.NAME without an enclosing instance.
     */
    public class PackageCopy {
        public static final String EXTRA_PACKAGE_TASK = "package_task";
        public static final String EXTRA_PACKAGE_TASK_COPY = "task_copy";
        public static final String EXTRA_PACKAGE_TASK_SHOW = "task_show";
        public static final String EXTRA_PACKAGE_TASK_INSTALL = "task_install";
        public static final String EXTRA_PACKAGE_TASK_AB_INSTALL = "task_ab_install";
        public static final String EXTRA_PACKAGE_PATH = "package_path";
    }

    public enum DownloadType {
        DIALOG_BACKGROUND_DOWNLOAD,
        DIALOG_DOWNLOAD_AND_INSTALL,
        NOTI_BACKGROUND_DOWNLOAD,
        NOTI_DOWNLOAD_AND_INSTALL,
        // normal manual download
        NORMAL_MANUAL_DOWNLOAD,
        AUTO_DOWNLOAD,
        NOTI_RESUME_DOWNLOAD,
        ACTIVITY_RESUME_DOWNLOAD,
        START_GOOGLE_UPGRADE_PARTY
    }

    /**
     * 检测触发类型
     * 目前有这些类型
     * 常规闹钟
     * 每小时闹钟
     * 接入电源触发
     * 网络变化
     * 修改时间
     * 开机触发
     * 系统损坏
     * push触发
     * 测试
     * 立即检测
     * 自动下载
     * 下载校验失败
     * 手动检测
     * 其他
     *
     */
    public enum CheckTrigeType {
        REGULAR_ALARM,
        HOURLY_ALARM,
        POWER_CONNECTED,
        NETWORK_CHANGED,
        TIME_SET,
        BOOT,
        SYSTEM_BROKEN,
        PUSH,
        TEST,
        INSTANTLY,
        AUTO_DOWNLOAD,
        DOWNLOAD_VERIFY,
        MANUL,
        OTHER,
        // 配置信息变更
        COTA_TYPE_CHANGE,
        // 禁止状态
        PROHIBITED_STATE,
    }


}
