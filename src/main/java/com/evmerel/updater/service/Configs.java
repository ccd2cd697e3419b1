/*
 * Holds the updater's remotely adjustable settings as five shared, mutable static instances, one
 * for each feature: smart install, data upload, secure update, demo-device update and recovery
 * local install. Each nested class starts with built-in defaults, counts as equal only when all of
 * its fields match, and prints those fields in toString. SmartInstallConfig alone checks its
 * values as they are read. When a getter finds its own field out of range, or the night period
 * string fails to parse, it calls restore, which resets every field of that instance to defaults
 * before the value is returned.
 */
package com.evmerel.updater.service;

import com.evmerel.updater.h.NightInstallPeriod;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;

/**
 * 配置
 */
public class Configs {

    private static final String TAG = "Updater/service/Configs";

    /**
     * Package-private content URIs of two configuration providers, declared beside the module name
     * CONFIG_MODULE_NAME.
     */
    static final String CONFIG_CENTER_URI = "content://com.vivo.daemonservice.unifiedconfigprovider/configs";
    static final String CONFIG_CENTER_URI_ABE = "content://com.vivo.abe.unifiedconfig.provider/configs";

    static final String CONFIG_MODULE_NAME = "Updater";

    /**
     * 智能安装
     */
    public static SmartInstallConfig SmartInstallConfig = new SmartInstallConfig();

    /**
     * 上传策略
     */
    public static DataUploadConfig DataUploadConfig = new DataUploadConfig();

    /**
     * 安全更新
     */
    public static SecureUpdateConfig SecureUpdateConfig = new SecureUpdateConfig();

    /**
     * 演示机更新
     */
    public static DemoUpdateConfig DemoUpdateConfig = new DemoUpdateConfig();

    /**
     * 本地安装
     */
    public static RecoveryLocalInstallConfig RecoveryLocalInstallConfig = new RecoveryLocalInstallConfig();

    /**
     * 智能安装配置
     */
    public static class SmartInstallConfig {
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        public static final String FILE_TYPE = "1";
        private boolean smartInstallSwitch = true;
        /**
         * The default of 2700 s is 45 minutes of screen-off time, the same value restore writes as
         * 45 * 60.
         */
        private int screenOffTimeInSec = 2700;
        private float powerThreshold = 30;
        /**
         * Starts at 1800 s (30 minutes), but restore sets it to 15 * 60 = 900 s, so after any
         * reset a read returns 900.
         */
        private int checkFreqInSec = 1800;
        /**
         * 150 * 1024 = 153600 bytes, which is also the value restore writes.
         */
        private long netUsageThreshold = 150 * 1024;
        /**
         * The night window is held as "start,end,weekday". The fallback built by
         * getNightInstallPeriod is NightInstallPeriod(1 * 60 * 60 * 1000, 5 * 60 * 60 * 1000, -2),
         * so the first two parts here are 3600000 and 18000000 ms, which is 1 h and 5 h.
         */
        private String nightInstallPeriod = "3600000,18000000,-2";

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            SmartInstallConfig other = (SmartInstallConfig) o;
            if (smartInstallSwitch != other.smartInstallSwitch) {
                return false;
            }
            if (screenOffTimeInSec != other.screenOffTimeInSec) {
                return false;
            }
            if (powerThreshold != other.powerThreshold) {
                return false;
            }
            if (checkFreqInSec != other.checkFreqInSec) {
                return false;
            }
            if (!nightInstallPeriod.equals(other.nightInstallPeriod)) {
                return false;
            }
            if (netUsageThreshold != other.netUsageThreshold) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "SmartInstallConfig{" +
                    "smartInstallSwitch=" + smartInstallSwitch +
                    ", screenOffTimeInSec=" + screenOffTimeInSec +
                    ", powerThreshold=" + powerThreshold +
                    ", checkFreqInSec=" + checkFreqInSec +
                    ", netUsageThreshold=" + netUsageThreshold +
                    ", nightInstallPeriod=" + nightInstallPeriod +
                    '}';
        }

        public boolean getSmartInstallSwitch() {
            return this.smartInstallSwitch;
        }

        /**
         * A value below 60 s or above 86400 s (24 h) triggers restore. Restore resets all six
         * fields, so one bad value also discards the valid ones. For example, 30 comes back as
         * 2700.
         */
        public int getScreenOffTimeInSec() {
            if (this.screenOffTimeInSec < 60 || this.screenOffTimeInSec > 24 * 60 * 60) {
                restore();
            }
            return this.screenOffTimeInSec;
        }

        /**
         * Accepts 20 to 100 inclusive. A value of 15 restores every field and returns 30.
         */
        public float getPowerThreshold() {
            if (this.powerThreshold < 20 || this.powerThreshold > 100) {
                restore();
            }
            return this.powerThreshold;
        }

        /**
         * Accepts 60 to 3600 s inclusive. A value of 7200 restores every field and returns 900,
         * not the initial 1800.
         */
        public int getCheckFreqInSec() {
            if (this.checkFreqInSec < 60 || this.checkFreqInSec > 60 * 60) {
                restore();
            }
            return this.checkFreqInSec;
        }

        /**
         * Accepts 1024 to 10485760 bytes. A value of 512 restores every field and returns 153600.
         */
        public long getNetUsageThreshold() {
            if (this.netUsageThreshold < 1 * 1024 || this.netUsageThreshold > 10 * 1024 * 1024) {
                // 1KB - 10MB
                restore();
            }
            return this.netUsageThreshold;
        }

        /**
         * The string must have exactly three comma-separated parts, all numeric, with start and
         * end each within 0 to 86400000 ms and not equal. Any failure, or a null from
         * NightInstallPeriod.parse, calls restore and returns a fresh 1 h to 5 h period with -2.
         * The third part is not range-checked, and start may exceed end, so "79200000,3600000,-2"
         * passes.
         */
        public NightInstallPeriod getNightInstallPeriod() {
            // String.split drops trailing empty parts, so "1,2," yields two parts and fails the
            // length check.
            String[] nightInstallPeriodParamArray = nightInstallPeriod.split(",");
            if (nightInstallPeriodParamArray.length != 3) {
                restore();
                return new NightInstallPeriod(1 * 60 * 60 * 1000, 5 * 60 * 60 * 1000, -2);
            }

            try {
                long startTimeOfNightPeriod = Long.parseLong(nightInstallPeriodParamArray[0]);
                long endTimeOfNightPeriod = Long.parseLong(nightInstallPeriodParamArray[1]);
                int weekDayToExcept = Integer.parseInt(nightInstallPeriodParamArray[2]);
                // 参数合法性检查
                if (startTimeOfNightPeriod < 0 || startTimeOfNightPeriod > 24 * 60 * 60 * 1000
                        || endTimeOfNightPeriod < 0 || endTimeOfNightPeriod > 24 * 60 * 60 * 1000 ||
                        startTimeOfNightPeriod == endTimeOfNightPeriod) {
                    // 24小时：24*60*60*1000 =86400000
                    restore();
                    return new NightInstallPeriod(1 * 60 * 60 * 1000, 5 * 60 * 60 * 1000, -2);
                }
            } catch (NumberFormatException e) {
                LogUtils.i(TAG, "NumberFormatException! Content : " + nightInstallPeriod);
                restore();
                return new NightInstallPeriod(1 * 60 * 60 * 1000, 5 * 60 * 60 * 1000, -2);
            }

            // The checks above only decide whether parsing is attempted; parse reads the whole
            // string again on its own.
            NightInstallPeriod nightInstallPeriodResult = NightInstallPeriod.parse(nightInstallPeriod);
            if (nightInstallPeriodResult != null) {
                return nightInstallPeriodResult;
            }

            restore();
            return new NightInstallPeriod(1 * 60 * 60 * 1000, 5 * 60 * 60 * 1000, -2);
        }

        /**
         * Resets every field at once, including smartInstallSwitch. A single invalid read
         * therefore also replaces any other values the instance held.
         */
        private void restore() {
            this.smartInstallSwitch = true;
            this.screenOffTimeInSec = 45 * 60;
            this.powerThreshold = 30f;
            this.checkFreqInSec = 15 * 60;
            this.netUsageThreshold = 150 * 1024;
            this.nightInstallPeriod = "3600000,18000000,-2";
        }

    }

    /**
     * 上传策略
     */
    public static class DataUploadConfig {
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        public static final String FILE_TYPE = "1";
        /**
         * By default, uploads and mobile data are allowed and the disallowed action list is empty.
         * The getters return these three fields without any range check.
         */
        private boolean isUploadDataAllowed = true;
        private boolean isUseMobileAllowed = true;
        private String disAllowedActionList = "";

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            DataUploadConfig other = (DataUploadConfig) o;

            if (isUploadDataAllowed != other.isUploadDataAllowed) {
                return false;
            } else if (isUseMobileAllowed != other.isUseMobileAllowed) {
                return false;
            } else if (!disAllowedActionList.equals(other.disAllowedActionList)) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return "DataUploadConfig{" +
                    "isAllowedUploadData=" + isUploadDataAllowed + "" +
                    "isUseMobileAllowed=" + isUseMobileAllowed + "" +
                    "disAllowedActionList=" + disAllowedActionList +
                    "}";
        }

        public boolean isUploadDataAllowed() {
            return this.isUploadDataAllowed;
        }

        public String getDisAllowedActionList() {
            return this.disAllowedActionList;
        }

        public boolean isUseMobileAllowed() {
            return this.isUseMobileAllowed;
        }

    }

    public static class SecureUpdateConfig {
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        public static final String FILE_TYPE = "1";

        /**
         * Off by default, unlike the demo switch, which starts on. setSecureUpdateAllowed
         * overwrites it directly.
         */
        private boolean isSecureUpdateAllowed = false;

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            SecureUpdateConfig other = (SecureUpdateConfig) obj;

            if (this.isSecureUpdateAllowed != other.isSecureUpdateAllowed) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return "SecureUpdateConfig{" +
                    "isSecureUpdateAllowed=" + isSecureUpdateAllowed + "}";
        }

        public boolean isSecureUpdateAllowed() {
            return this.isSecureUpdateAllowed;
        }

        public void setSecureUpdateAllowed(boolean isAllowed) {
            this.isSecureUpdateAllowed = isAllowed;
        }

    }

    /**
     * 演示机更新
     */
    public static class DemoUpdateConfig {
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        public static final String FILE_TYPE = "1";

        private boolean isDemoUpdateAllowed = true;

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;

            if (obj == null || getClass() != obj.getClass())
                return false;

            DemoUpdateConfig other = (DemoUpdateConfig) obj;

            if (this.isDemoUpdateAllowed != other.isDemoUpdateAllowed) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return "DemoUpdateConfig{" +
                    "isDemoUpdateAllowed=" + isDemoUpdateAllowed + "}";
        }

        public boolean isDemoUpdateAllowed() {
            return this.isDemoUpdateAllowed;
        }

        public void setDemoUpdateAllowed(boolean isAllowed) {
            this.isDemoUpdateAllowed = isAllowed;
        }

    }

    /**
     * 本地安装
     */
    public static class RecoveryLocalInstallConfig {
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        public static final String FILE_TYPE = "1";

        /**
         * Starts true when APIVersionUtils.isOverAndroidQ() returns false, and whenever
         * ConstantsUtils.ISEXPORT is set, whatever the version. It is computed once, when the
         * instance is created.
         */
        private boolean isRecoveryLocalInstallAllowed = !APIVersionUtils.isOverAndroidQ() || ConstantsUtils.ISEXPORT;

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;

            if (obj == null || getClass() != obj.getClass())
                return false;

            RecoveryLocalInstallConfig other = (RecoveryLocalInstallConfig) obj;

            if (this.isRecoveryLocalInstallAllowed != other.isRecoveryLocalInstallAllowed) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return "RecoveryLocalInstallConfig{" +
                    "isRecoveryLocalInstallAllowed=" + isRecoveryLocalInstallAllowed + "}";
        }

        public boolean isRecoveryLocalInstallAllowed() {
            return this.isRecoveryLocalInstallAllowed;
        }

        public void setRecoveryLocalInstallAllowed(boolean isAllowed) {
            this.isRecoveryLocalInstallAllowed = isAllowed;
        }

    }

}
