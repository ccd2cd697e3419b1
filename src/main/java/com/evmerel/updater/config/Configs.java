/*
 * Holds the updater's process-wide settings, with one nested class per feature, each carrying
 * in-code defaults, and one shared static instance of each at the bottom. Several getters check
 * the stored value against a range and replace it with a default when it falls outside, so a read
 * can change state. UpdateCheckConfig decides whether a check time falls near a listed clock time.
 * IncompatibleAppsConfig matches its package entries against installed non-system packages.
 * InduceConfig turns comma-separated number strings into a count plus per-step intervals.
 */
package com.evmerel.updater.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evmerel.updater.config.bean.AppInfo;
import com.evmerel.updater.config.bean.IncompatibleAppsBean;
import com.evmerel.updater.smartinstall.IdleTime;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Configs {
    private static final String TAG = "Updater/service/Configs";

    /**
     * Numeric settings for automatic installation; each range-checking getter calls restore() on a
     * bad value, and restore() resets every field, not only the one being read.
     */
    public static class SmartInstallConfig {
        public static final String FILE_TYPE = "1";
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        private boolean smartInstallSwitch = true;
        private int screenOffTimeInSec = 30 * 60;
        private float powerThreshold = 30;
        private int checkFreqInSec = 30 * 60;
        private long netUsageThreshold = 150 * 1024;
        /**
         * Three comma-separated parts: two millisecond values (3,600,000 and 18,000,000 by
         * default) and a third integer, -2 by default; getNightInstallPeriod checks this layout.
         */
        private String nightInstallPeriod = 3600 * 1000 + "," + 5 * 3600 * 1000 + "," + -2;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SmartInstallConfig that = (SmartInstallConfig) o;

            if (smartInstallSwitch != that.smartInstallSwitch) return false;
            if (screenOffTimeInSec != that.screenOffTimeInSec) return false;
            if (powerThreshold != that.powerThreshold) return false;
            if (checkFreqInSec != that.checkFreqInSec) return false;
            if (!nightInstallPeriod.equals(that.nightInstallPeriod)) return false;
            return netUsageThreshold == that.netUsageThreshold;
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
            return smartInstallSwitch;
        }

        public int getScreenOffTimeInSec() {
            // Accepted range is 60 to 86,400 seconds; a stored 30 triggers restore(), so this call
            // returns 1800 and also resets the other five fields.
            if (screenOffTimeInSec < 60 || screenOffTimeInSec > 24 * 3600) {
                restore();
            }
            return screenOffTimeInSec;
        }

        public float getPowerThreshold() {
            // Valid range is 20 to 100 inclusive; a stored 10 resets the whole object and 30 is
            // returned.
            if (powerThreshold < 20 || powerThreshold > 100) {
                restore();
            }
            return powerThreshold;
        }

        public int getCheckFreqInSec() {
            // Valid range is 60 to 3600 seconds; restore() sets this field to 900 seconds, so an
            // out-of-range value such as 30 is read back as 900.
            if (checkFreqInSec < 60 || checkFreqInSec > 3600) {
                restore();
            }
            return checkFreqInSec;
        }

        public long getNetUsageThreshold() {
            // Bounds are 1,024 to 10,485,760 inclusive; restore() puts the field back to 153,600.
            if (netUsageThreshold < 1 * 1024 || netUsageThreshold > 10 * 1024 * 1024) {
                restore();
            }
            return netUsageThreshold;
        }

        public IdleTime getNightInstallPeriod() {//3600 * 1000, 5 * 3600 * 1000, -2
            long from = 3600 * 1000;
            long to = 5 * 3600 * 1000;
            int weekDay = -2;
            // Exactly three comma-separated parts are required; any other count resets all fields
            // and returns the default period.
            String[] fTW = nightInstallPeriod.split(",");
            if (fTW.length != 3) {
                restore();
                return new IdleTime(from, to, weekDay);
            }
            try {
                // parsed values are only validated here; the defaults are returned on failure
                long parsedFrom = Long.parseLong(fTW[0]);
                long parsedTo = Long.parseLong(fTW[1]);
                // The third part is parsed only so that a non-integer reaches the catch below.
                Integer.parseInt(fTW[2]);
                // Both times must lie within 0 to 86,400,000 ms, which is one day, and must
                // differ; for example "3600000,3600000,-2" fails because start equals end.
                if (parsedFrom < 0 || parsedFrom > 3600 * 1000 * 24 || parsedTo < 0 || parsedTo > 3600 * 1000 * 24
                        || parsedFrom == parsedTo) {
                    restore();
                    return new IdleTime(from, to, weekDay);
                }
            } catch (NumberFormatException e) {
                LogUtils.i(TAG, "NumberFormatException! Content : " + nightInstallPeriod);
                restore();
                return new IdleTime(from, to, weekDay);
            }
            // The string reaches IdleTime.parse only after the checks above; a null result again
            // means the defaults.
            IdleTime it = IdleTime.parse(nightInstallPeriod);
            if (it == null) {
                restore();
                return new IdleTime(from, to, weekDay);
            } else {
                return it;
            }
        }

        /**
         * Resets all six fields together; every failed check above goes through here, so one bad
         * value discards every other setting.
         */
        private void restore() {
            smartInstallSwitch = true;
            screenOffTimeInSec = 30 * 60;
            powerThreshold = 30;
            checkFreqInSec = 15 * 60;
            netUsageThreshold = 150 * 1024;
            nightInstallPeriod = 3600 * 1000 + "," + 5 * 3600 * 1000 + "," + -2;
        }
    }

    /**
     * Plain flags and a string with no range checks; the getters return stored values unchanged.
     */
    public static class DataUploadConfig {
        public static final String FILE_TYPE = "1";
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        private boolean isUploadDataAllowed = true;
        private boolean isUseMobileAllowed = true;
        private String disAllowedActionList = "";

        public boolean isUploadDataAllowed() {
            return isUploadDataAllowed;
        }

        public String getDisAllowedActionList() {
            return disAllowedActionList;
        }

        public boolean isUseMobileAllowed() {
            return isUseMobileAllowed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DataUploadConfig that = (DataUploadConfig) o;

            if (isUploadDataAllowed != that.isUploadDataAllowed) return false;
            if (isUseMobileAllowed != that.isUseMobileAllowed) return false;
            return disAllowedActionList.equals(that.disAllowedActionList);
        }

        @Override
        public String toString() {
            return "DataUploadConfig{" +
                    "isAllowedUploadData=" + isUploadDataAllowed +
                    "isUseMobileAllowed=" + isUseMobileAllowed +
                    "disAllowedActionList=" + disAllowedActionList +
                    '}';
        }
    }

    public static class SecureUpdateConfig {
        public static final String FILE_TYPE = "1";
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        /**
         * Off by default, while the other boolean flags in this file start true or depend on build
         * checks.
         */
        private boolean isSecureUpdateAllowed = false;

        public boolean isSecureUpdateAllowed() {
            return isSecureUpdateAllowed;
        }

        public void setSecureUpdateAllowed(boolean secureUpdateAllowed) {
            isSecureUpdateAllowed = secureUpdateAllowed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SecureUpdateConfig that = (SecureUpdateConfig) o;

            return isSecureUpdateAllowed == that.isSecureUpdateAllowed;
        }

        @Override
        public String toString() {
            return "SecureUpdateConfig{" +
                    "isSecureUpdateAllowed=" + isSecureUpdateAllowed +
                    '}';
        }
    }

    public static class DemoUpdateConfig {
        public static final String FILE_TYPE = "1";
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        private boolean isDemoUpdateAllowed = true;

        public boolean isDemoUpdateAllowed() {
            return isDemoUpdateAllowed;
        }

        public void setDemoUpdateAllowed(boolean demoUpdateAllowed) {
            isDemoUpdateAllowed = demoUpdateAllowed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DemoUpdateConfig that = (DemoUpdateConfig) o;

            return isDemoUpdateAllowed == that.isDemoUpdateAllowed;
        }

        @Override
        public String toString() {
            return "DemoUpdateConfig{" +
                    "isDemoUpdateAllowed=" + isDemoUpdateAllowed +
                    '}';
        }
    }

    public static class RecoveryLocalInstallConfig {
        public static final String FILE_TYPE = "1";
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        /**
         * Allowed by default when APIVersionUtils.isOverAndroidQ() is false or
         * ConstantsUtils.ISEXPORT is true; the value is evaluated once, when each instance is
         * created.
         */
        private boolean isRecoveryLocalInstallAllowed
                = (!APIVersionUtils.isOverAndroidQ() || ConstantsUtils.ISEXPORT);

        public boolean isRecoveryLocalInstallAllowed() {
            return isRecoveryLocalInstallAllowed;
        }

        public void setRecoveryLocalInstallAllowed(boolean isRecoveryLocalInstallAllowed) {
            this.isRecoveryLocalInstallAllowed = isRecoveryLocalInstallAllowed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RecoveryLocalInstallConfig that = (RecoveryLocalInstallConfig) o;
            return isRecoveryLocalInstallAllowed == that.isRecoveryLocalInstallAllowed;
        }

        @Override
        public String toString() {
            return "RecoveryLocalInstallConfig{" +
                    "isRecoveryLocalInstallAllowed=" + isRecoveryLocalInstallAllowed +
                    '}';
        }
    }

    public static class UpdateCheckConfig {
        public static final String FILE_TYPE = "1";
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        /**
         * Comma-separated clock times in H:MM form; each entry must match checkFormat exactly, so
         * in "6:30, 7:00" the second entry, with its leading space, is skipped.
         */
        private String mTimeList = "6:30,7:00,7:30";
        /**
         * Seconds on either side of each listed time; isDelayUpdateCheck multiplies this by 1000.
         */
        private long mOffsetTime = 3 * 60L;
        private long mBlockTime = 512L;

        public String getTimeList() {
            // An empty list is replaced in the field itself by the single time 6:30.
            if (TextUtils.isEmpty(mTimeList)) {
                mTimeList = "6:30";
            }
            return mTimeList;
        }

        public long getBlockTime() {
            // Valid values are 1 to 10,799 seconds; zero, negative values and 10,800 or more are
            // overwritten with 512.
            if (mBlockTime <= 0 || mBlockTime >= 3 * 3600) {
               mBlockTime = 512L;
            }
            return mBlockTime;
        }

        public long getmOffsetTime() {
            // Accepts 0 to 10,800 seconds; any other value sets the field back to 180 seconds.
            if (mOffsetTime < 0 || mOffsetTime > 3 * 3600) {
                mOffsetTime = 3 * 60L;
            }
            return mOffsetTime;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UpdateCheckConfig that = (UpdateCheckConfig) o;
            // Equality uses the time list and the offset only; mBlockTime takes no part.
            if (!mTimeList.equals(that.mTimeList)) {
                return false;
            }
            return mOffsetTime == that.mOffsetTime;
        }

        @Override
        public String toString() {
            return "UpdateCheckConfig{" +
                    "mTimeList='" + mTimeList + '\'' +
                    ", mOffsetTime=" + mOffsetTime +
                    ", mBlockTime=" + mBlockTime +
                    '}';
        }

        /**
         * checkTime must be wall-clock epoch milliseconds, because Calendar.getInstance() places
         * each listed time on the current day in the default time zone.
         */
        public boolean isDelayUpdateCheck(long checkTime) {

            try {
                // mTimeList is read directly rather than through getTimeList; an empty list yields
                // one blank entry that fails the format check, and a null list throws into the
                // catch below, so both end in false.
                String[] Time = mTimeList.split(",");
                LogUtils.i(TAG, toString());
                for (int i = 0; i < Time.length; i++) {
                    if (checkFormat(Time[i])) {
                        String hourAndMinute[] = Time[i].split(":");
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourAndMinute[0]));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(hourAndMinute[1]));
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // For example "6:30" becomes today at 06:30:00.000.
                        long configCheckTime = calendar.getTimeInMillis();
                        long offsetTime = getmOffsetTime();
                        long result = Math.abs(checkTime - configCheckTime);
                        LogUtils.i(TAG, "currentTime: " + checkTime + " ,configTime: " + configCheckTime +
                                " ,mOffsetTime: " + mOffsetTime + " ,result: " + result);

                        // The comparison is strict: with the default 180 s offset, a check at
                        // 06:32:59 (179,000 ms away) delays, while one at 06:33:00 (180,000 ms
                        // away) does not. Math.abs makes the window cover both sides, and the
                        // first matching entry returns.
                        if (result < (offsetTime * 1000)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "isCancelUpdateCheck exception: " + e.toString());
            }
            return false;
        }

        private boolean checkFormat(String appointHour) {
            // Hour 0 to 23 and minute 0 to 59, each with an optional leading digit, so "7:5" and
            // "07:05" pass while "24:00" and "6:60" fail; matches() requires the whole string to
            // fit.
            Pattern r = Pattern.compile("([01]?[0-9]|2[0-3]):[0-5]?[0-9]");
            String input = appointHour;
            Matcher m = r.matcher(input);
            return m.matches();
        }
    }

    public static class AbInstallSPaceConfig {
        public static final String FILE_TYPE = "1";
        public static final String CONFIG_COMMON_ENGINE_VERSION ="1.0";
        /**
         * No range check is applied; whatever is set is returned as it is.
         */
        private long spaceThreshold = 6500L;

        public AbInstallSPaceConfig(){

        }

        public long getSpaceThreshold() {
            return spaceThreshold;
        }

        public void setSpaceThreshold(long spaceThreshold) {
            this.spaceThreshold = spaceThreshold;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AbInstallSPaceConfig that = (AbInstallSPaceConfig) o;
            return spaceThreshold == that.spaceThreshold;
        }

        @Override
        public String toString() {
            return "AbInstallSPaceConfig{" +
                    "spaceThreshold=" + spaceThreshold +
                    '}';
        }
    }

    public static class IncompatibleAppsConfig {
        public static final String FILE_TYPE = "1";
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";

        private String configVersion="";
        /**
         * Stays null until set; getIncompatibleAppList treats null or empty as nothing to match.
         */
        private List<IncompatibleAppsBean> configList;

        public IncompatibleAppsConfig() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass())
                return false;
            IncompatibleAppsConfig that = (IncompatibleAppsConfig) o;
            if (!configVersion.equals(that.configVersion)) return false;
            // Two configs count as equal when their versions match and both lists exist with the
            // same size; entry contents are not compared, and a null list on either side makes
            // them unequal.
            if (configList == null || that.configList == null) return false;
            return configList.size() == that.configList.size();
        }

        public List<IncompatibleAppsBean> getConfigList() {
            return configList;
        }

        public void setConfigList(List<IncompatibleAppsBean> configList) {
            this.configList = configList;
        }

        public String getConfigVersion() {
            return configVersion;
        }

        public void setConfigVersion(String configVersion) {
            this.configVersion = configVersion;
        }

        @Override
        public String toString() {
            return "IncompatibleAppsConfig{" +
                    "configVersion=" + configVersion +
                    ", IncompatibleApps=" + configList +
                    '}';
        }

        public List<AppInfo> getIncompatibleAppList(Context context, String adrVer, boolean collectAll) {
            // A startTime of 0 turns off the time limit in parseConfigAndFilter.
            return getIncompatibleAppList(context, adrVer, 0, collectAll);
        }

        public List<AppInfo> getIncompatibleAppList(Context context, String adrVer, long startTime) {
            // Collects every match, subject to the time limit measured from startTime.
            return getIncompatibleAppList(context, adrVer, startTime, true);
        }

        /**
         * Returns null, not an empty list, when there is no config, adrVer is empty, or parsing
         * throws; an exception discards matches already found. A non-null result may still be
         * empty.
         */
        public List<AppInfo> getIncompatibleAppList(Context context, String adrVer, long startTime, boolean collectAll) {
            List<AppInfo> incompatibleAppList = null;
            if (configList != null && configList.size() >= 1 && !TextUtils.isEmpty(adrVer)) {
                try {
                    incompatibleAppList = parseConfigAndFilter(context, adrVer, startTime, collectAll);
                } catch (Exception e) {
                    LogUtils.e(TAG, "<getIncompatibleAppList> parseConfigAndFilter exception:" + e.getMessage());
                }
            } else {
                LogUtils.i(TAG, "<getIncompatibleAppList> configList is empty");
            }
            return incompatibleAppList;
        }

        private List<AppInfo> parseConfigAndFilter(Context context, String adrVer, long startTime, boolean collectAll) throws Exception {
            LogUtils.debug(TAG, "configList=" + configList + ", adrVer=" + adrVer);
            // Installed non-system packages are fetched once and then looked up by name for each
            // config entry.
            LinkedHashMap<String, PackageInfo> thirdApps = getThirdApps(context);
            List<AppInfo> resultConfigList = new ArrayList<>();
            AppInfo appInfo = null;
            PackageManager pm = context.getPackageManager();
            for (int i = 0; i < configList.size(); i++) {

                // Every tenth entry (indexes 0, 10, 20 and so on) checks elapsed time against
                // startTime, which must come from SystemClock.elapsedRealtime(); if 2,600 ms have
                // passed when i reaches 10, the matches from entries 0 to 9 are returned.
                if (startTime != 0 && i % 10 == 0) {
                    long timestamp = SystemClock.elapsedRealtime() - startTime;
                    if (timestamp > 2500) {
                        LogUtils.d(TAG, "Timeout mechanism takes effect:" + timestamp);
                        return resultConfigList;
                    }
                }

                IncompatibleAppsBean incompatibleAppsBean = configList.get(i);

                String pkName = incompatibleAppsBean.getPkName();
                // Skips entries with no package name, and entries whose getArdVer() is not matched
                // to adrVer by StringUtils.isMathEquals.
                if (TextUtils.isEmpty(pkName)
                        || !StringUtils.isMathEquals(incompatibleAppsBean.getArdVer(), adrVer)) continue;
                PackageInfo pi = thirdApps.get(pkName);
                if (pi == null) continue;

                int version = incompatibleAppsBean.getVersion();
                int versionCodeFromInstall = pi.versionCode;
                // The listed version is the highest one affected: with version 100, an installed
                // code of 100 is reported and 101 is not.
                if (versionCodeFromInstall > version) continue;
                ApplicationInfo applicationInfo = pi.applicationInfo;

                appInfo = new AppInfo();
                appInfo.setIcon(pm.getApplicationIcon(applicationInfo));
                appInfo.setLabel((String) pm.getApplicationLabel(applicationInfo));
                appInfo.setPkgName(pkName);
                // The order field records the entry's index in configList, so results keep config
                // order.
                appInfo.setOrder(i);
                appInfo.setReason(incompatibleAppsBean.getReason());
                appInfo.setVersionCode(version);
                appInfo.setVersionCodeInstall(versionCodeFromInstall);
                resultConfigList.add(appInfo);

                // With collectAll false the loop stops at the first match, giving at most one
                // entry.
                if (!collectAll) {
                    break;
                }
            }
            return resultConfigList;
        }

        private LinkedHashMap<String, PackageInfo> getThirdApps(Context context) {
            LinkedHashMap<String, PackageInfo> thirdApps = new LinkedHashMap<>();
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_CONFIGURATIONS);
            for (PackageInfo pi : packageInfos) {
                ApplicationInfo applicationInfo = pi.applicationInfo;
                // The flags are tested bit by bit, so packages with either of these bits set are
                // excluded.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    continue;
                }
                String pkName = pi.packageName;
                // Keeps the first PackageInfo per package name and skips unnamed ones; the
                // LinkedHashMap keeps the order in which getInstalledPackages returned them.
                if (TextUtils.isEmpty(pkName) || thirdApps.containsKey(pkName)) continue;
                thirdApps.put(pkName, pi);
            }
            return thirdApps;
        }
    }

    /**
     * Each interval string holds comma-separated non-negative integers; queries turn it into a
     * count plus the values, and return -1 when the string gives no usable number.
     */
    public static class InduceConfig {
        public static final String FILE_TYPE = "1";
        public static final String CONFIG_COMMON_ENGINE_VERSION = "1.0";
        /**
         * Marks "not configured"; parsed counts are at least 1 and intervals are never negative,
         * so this value cannot collide with a real result.
         */
        private static final int sDefaultValue = -1;

        public enum InduceState {
            SMART_INSTALL, NOT_SMART_INSTALL, MANUAL_DOWNLOAD
        }

        private enum ObtainType {
            TIMES, INTERVAL
        }

        /**
         * When ConstantsUtils.ISEXPORT is true all three strings start null, so every query
         * returns -1 and isInduceInstallConfig() returns false.
         */
        private String mInstallIntervalsWithoutSmart = !ConstantsUtils.ISEXPORT? "0,24,48,72,168" : null;
        private String mInstallIntervalsWithSmart = !ConstantsUtils.ISEXPORT? "72,72" : null;
        private String mDownloadIntervals = !ConstantsUtils.ISEXPORT? "24,24" : null;


        public int getInduceTimes(InduceState state) {
            return getInduceTimesOrInterval(state, ObtainType.TIMES, sDefaultValue);
        }

        /**
         * times selects a zero-based interval: for "0,24,48,72,168", times 2 returns 48, and any
         * times of 5 or more returns Integer.MAX_VALUE.
         */
        public int getInduceInterval(InduceState state, int times) {
            return getInduceTimesOrInterval(state, ObtainType.INTERVAL, times);
        }

        public boolean isInduceInstallConfig() {
            return isConfig(InduceState.NOT_SMART_INSTALL) || isConfig(InduceState.SMART_INSTALL);
        }

        public boolean isConfig(InduceState state) {
            // A parsed list always has a count of at least 1, so this is true exactly when the
            // state's string holds one or more usable numbers.
            return getInduceTimes(state) != sDefaultValue;
        }

        private int getInduceTimesOrInterval(InduceState state, ObtainType type, int times) {
            int result = sDefaultValue;
            List<Integer> resultList = null;

            switch (state) {
                case MANUAL_DOWNLOAD:
                    resultList = obtainTimesAndIntervals(mDownloadIntervals);
                    break;
                case NOT_SMART_INSTALL:
                    resultList = obtainTimesAndIntervals(mInstallIntervalsWithoutSmart);
                    break;
                case SMART_INSTALL:
                    resultList = obtainTimesAndIntervals(mInstallIntervalsWithSmart);
                    break;
                default:
                    break;
            }

            if (resultList != null) {
                if (type == ObtainType.TIMES) {
                    // Index 0 holds the count that obtainTimesAndIntervals prepended.
                    result = resultList.get(0);
                } else {
                    // Intervals start at index 1, hence times + 1; running past the end gives
                    // Integer.MAX_VALUE rather than the -1 default.
                    if (resultList.size() > times + 1) {
                        result = resultList.get(times + 1);
                    } else {
                        result = Integer.MAX_VALUE;
                    }
                }
            }
            return result;
        }

        /**
         * Parses each part with Integer.parseInt, drops negative and unparsable parts (including
         * ones with spaces), then inserts the number kept at index 0: "0,24,-3,x" gives [2, 0,
         * 24].
         */
        private List<Integer> obtainTimesAndIntervals(String str) {
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            String[] values = str.split(",");
            if (values == null) {
                return null;
            }
            List<Integer> result = new ArrayList<>();
            for (String value : values) {
                try {
                    int interval = Integer.parseInt(value);
                    if (interval >= 0) {
                        result.add(interval);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "InduceConfig: Exception e = " + e.getMessage());
                }
            }
            // No usable number is treated like a missing string, so callers get -1.
            if (result.size() == 0) {
                return null;
            }
            result.add(0, result.size());
            return result;
        }

        @Override
        public String toString() {
            return "InduceConfig{" +
                    "mInstallIntervalsWithoutSmart='" + mInstallIntervalsWithoutSmart + '\'' +
                    ", mInstallIntervalsWithSmart='" + mInstallIntervalsWithSmart + '\'' +
                    ", mDownloadIntervals='" + mDownloadIntervals + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            InduceConfig that = (InduceConfig) o;
            if (!TextUtils.equals(mInstallIntervalsWithoutSmart, that.mInstallIntervalsWithoutSmart)) {
                return false;
            }
            if (!TextUtils.equals( mInstallIntervalsWithSmart, that.mInstallIntervalsWithSmart)) {
                return false;
            }
            return TextUtils.equals(mDownloadIntervals, that.mDownloadIntervals);
        }
    }

    /**
     * Package-private module name and content URIs for the configuration providers.
     */
    static final String CONFIG_MODULE_NAME = "Updater";
    static final String CONFIG_CENTER_URI = "content://com.vivo.daemonservice.unifiedconfigprovider/configs";
    static final String CONFIG_CENTER_URI_ABE = "content://com.vivo.abe.unifiedconfig.provider/configs";

    /**
     * Shared, public and reassignable instances with no locking; in an expression,
     * Configs.SmartInstallConfig denotes this field rather than the nested class, because Java
     * prefers a variable when a name could mean either.
     */
    public static SmartInstallConfig SmartInstallConfig = new SmartInstallConfig();
    public static DataUploadConfig DataUploadConfig = new DataUploadConfig();
    public static SecureUpdateConfig SecureUpdateConfig = new SecureUpdateConfig();
    public static DemoUpdateConfig DemoUpdateConfig = new DemoUpdateConfig();
    public static RecoveryLocalInstallConfig RecoveryLocalInstallConfig = new RecoveryLocalInstallConfig();
    public static UpdateCheckConfig UpdateCheckConfig = new UpdateCheckConfig();
    public static AbInstallSPaceConfig AbInstallSPaceConfig = new AbInstallSPaceConfig();
    public static IncompatibleAppsConfig IncompatibleAppsConfig = new IncompatibleAppsConfig();
    /**
     * The induce settings live under the name InduceConfig_2.
     */
    public static InduceConfig InduceConfig_2 = new InduceConfig();
}
