/*
 * Shared constants for the silent-install assistant: a battery limit for downloads, plus the
 * preference keys that store failed versions, already-reminded versions, and the after-install
 * reminder title and content.
 */
package com.vivo.updaterassistant.constant;

public class ConstantValues {

    public static final int ASSISTANT_4_DOWNLOAD_BATTERY_LIMIT = 30;

    public static class AssistantInstall {
        public static final String KEY_ASSISANT_FAILED_VERSION = "silent_install_failed_version";
        public static final String KEY_BEFORE_REMIND_VERSIONS = "silent_install_remind_versions";
        public static final String KEY_REMIND_AFTER_TITLE = "silent_install_remind_after_title";
        public static final String KEY_REMIND_AFTER_CONTENT = "silent_install_remind_after_content";

    }
}
