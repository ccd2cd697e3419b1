/*
 * Shared preference keys for silent-install state, plus battery thresholds for downloads.
 */
package com.evmerel.updaterassistant.constant;

public class ConstantValues {

    public static class AssistantInstall{
        public static final String KEY_BEFORE_REMIND_VERSIONS = "silent_install_remind_versions";
        public static final String KEY_FAILED_VERSION = "silent_install_failed_version";
        public static final String KEY_REMIND_AFTER_TITLE = "silent_install_remind_after_title";
        public static final String KEY_REMIND_AFTER_CONTENT = "silent_install_remind_after_content";
    }
    public static final int ASSISTANT_4_DOWNLOAD_BATTERY_LIMIT = 30;
    //省电模式
    public static final int ASSISTANT_4_DOWNLOAD_BATTERY_LIMIT_POWER_SAVE = 50;
}
