/*
 * Lets debug devices replace values the updater would otherwise compute, such as server address,
 * versions, identifiers, switches and install timings, with system properties read through
 * VersionUtils.get. Every public getter hands a property key and the normal value to one of three
 * getProxyValue overloads. An override applies only when checkDeMode() is true and the property is
 * non-empty; otherwise the normal value is returned. checkDeMode requires RegionUtils not to be
 * disabled, and either an eng build or persist.sys.u.debug set to "true".
 */
package com.evmerel.updater.utils;

import android.os.Build;
import android.text.TextUtils;

import com.evmerel.updater.RegionUtils;
import com.vivo.updaterbaseframe.host.HostResolver;

/**
 * @Description
 * <p>专家模式下（eng版本，或 adb shell setprop persist.sys.u.debug true），通过adb命令修改以下系统属性来替换获取到的值<p/>
 *
 * 1、服务器地址
 *    persist.sys.u.server.addr
 *
 * 2、检测软件版本号
 *    persist.sys.u.version
 *
 * 3、时间设置监听开关
 *    persist.sys.u.timeset.switch
 *    默认为 <false>
 *
 * 4、imei号
 *    persist.sys.u.imei
 *
 * 5、emmc值
 *    persist.sys.u.emmcid
 *
 * 6、下载地址
 *    persist.sys.u.dl.fail
 *
 * 7、硬件版本号
 *    persist.sys.u.hardware.version
 *
 * 8、强制开启OTA数据上报统计
 *    persist.sys.u.data.statistics
 *    默认为 <false>
 *
 * 9、persist.sys.u.full.upgrade
 *    默认为 <true>
 *
 * 10、合成版本
 *    persist.sys.u.full.version
 *
 * 11、模拟本地配置
 *     persist.sys.u.config.simulate  true/false
 */
public class UToolsUtils {
    /**
     * Build.TYPE is read once when the class loads.
     */
    private static final boolean IS_ENG = android.os.Build.TYPE.equals("eng");

    private static final String PROP_DEBUG = "persist.sys.u.debug";
    private static final String PROP_DEBUG_SERVER_ADDRESS = "persist.sys.u.server.addr";
    private static final String PROP_DEBUG_TIME_SET_LISTENER_SWITCH = "persist.sys.u.timeset.switch";
    private static final String PROP_DEBUG_VERSION = "persist.sys.u.version";
    private static final String PROP_DEBUG_IMEI = "persist.sys.u.imei";
    private static final String PROP_DEBUG_EMMCID = "persist.sys.u.emmcid";
    private static final String PROP_DEBUG_DATA_STATISTICS = "persist.sys.u.data.statistics";
    private static final String PROP_DEBUG_HARDWARE_VERSION = "persist.sys.u.hardware.version";
    private static final String PROP_DEBUG_DOWNLOAD_FAIL_URL = "persist.sys.u.dl.fail";
    private static final String PROP_DEBUG_ALLOW_FULL_UPGRADE = "persist.sys.u.full.upgrade";
    private static final String PROP_DEBUG_COMPOSE_VERSION = "persist.sys.u.full.version";
    private static final String PROP_DEBUG_CONFIG_SIMULATE = "persist.sys.u.config.simulate";
    private static final String PROP_DEBUG_CONFIG_SIMULATE_URI = "persist.sys.u.config.simulate_uri";

    private static final String PROP_DEBUG_MODEL = "persist.sys.u.model";

    /**
     * 通用代理获取
     */
    private static String getProxyValue(String key, String default_value){
        String value = VersionUtils.get(key);
        if(checkDeMode() && !TextUtils.isEmpty(value)){
            return value;
        }
        return default_value;
    }

    /**
     * 通用代理获取
     */
    private static int getProxyValue(String key, int default_value){
        String value = VersionUtils.get(key);
        // A non-numeric property such as "abc" makes Integer.valueOf throw NumberFormatException
        // out to the caller.
        if(checkDeMode() && !TextUtils.isEmpty(value)){
            return Integer.valueOf(value);
        }
        return default_value;
    }

    /**
     * 通用代理获取
     */
    private static boolean getProxyValue(String key, boolean default_value){
        String value = VersionUtils.get(key);
        // Boolean.valueOf is true only for "true" in any case, so a non-empty value like "1"
        // overrides to false.
        if(checkDeMode() && !TextUtils.isEmpty(value)){
            return Boolean.valueOf(value);
        }
        return default_value;
    }

    public static boolean checkDeMode() {
        // This runs on every getter call, so changing the debug property takes effect without a
        // restart.
        return !RegionUtils.isDisabled() && (IS_ENG || "true".equals(VersionUtils.get(PROP_DEBUG, "false")));
    }


    // 加入Https 服务器地址代理
    public static String getServerAddress(String key, String orServer, String Host) {
        String address = "https://" + HostResolver.getInstance().resolve(Host, key) + "/";
        return getProxyValue(PROP_DEBUG_SERVER_ADDRESS, address) + orServer;
    }

    public static boolean timeSetOnCheck() {
        return getProxyValue(PROP_DEBUG_TIME_SET_LISTENER_SWITCH, false);
    }

    public static String getSoftVersion(String defSoftVersion) {
        return getProxyValue(PROP_DEBUG_VERSION, defSoftVersion);
    }

    public static String getImeiValue(String importedImei,String defImeiValue,boolean debugOpen) {
        if(!debugOpen){
            // A non-empty importedImei wins over the default. The property override applies only
            // when debugOpen is also true.
            return TextUtils.isEmpty(importedImei) ? defImeiValue : importedImei;
        }
        return getProxyValue(PROP_DEBUG_IMEI, TextUtils.isEmpty(importedImei) ? defImeiValue : importedImei);
    }

    public static String getSnValue(String defValue) {
        // This reads the same IMEI property as getImeiValue, so one override feeds both.
        return getProxyValue(PROP_DEBUG_IMEI, defValue);
    }

    public static String getDownloadUrl(String url) {
        return getProxyValue(PROP_DEBUG_DOWNLOAD_FAIL_URL, url);
    }

    public static String getComposeVersion(String defaultValue) {
        return getProxyValue(PROP_DEBUG_COMPOSE_VERSION, defaultValue);
    }

    public static boolean checkSystemBroken(boolean importedValue) {
        // Without an override this returns importedValue. In debug mode, any non-empty property
        // other than "true" forces false.
        return getProxyValue(PROP_DEBUG_ALLOW_FULL_UPGRADE, true) && importedValue;
    }

    public static String getEmmcidValue(String emmcidValue) {
        return getProxyValue(PROP_DEBUG_EMMCID, emmcidValue);
    }

    public static boolean getDsData() {
        return getProxyValue(PROP_DEBUG_DATA_STATISTICS, false);
    }

    public static boolean isConfigDebug() {
        return getProxyValue(PROP_DEBUG_CONFIG_SIMULATE, false);
    }

    public static String getHardVersion(String defaultValue) {
        return getProxyValue(PROP_DEBUG_HARDWARE_VERSION, defaultValue);
    }

    public static String getModeRoValue(String defaultModel) {
        return getProxyValue(PROP_DEBUG_MODEL, defaultModel);
    }

    /**
     * These keys use the persist.u. prefix rather than persist.sys.u.
     */
    private static final String PROP_DEBUG_VGC_ACTIVE = "persist.u.vgc.active";
    private static final String PROP_DEBUG_VGC_VERSION = "persist.u.vgc.version";
    private static final String PROP_DEBUG_VGC_CUSTOMIZE = "persist.u.vgc.customize";

    public static String checkVgcActive(String defValue) {
        return getProxyValue(PROP_DEBUG_VGC_ACTIVE, defValue);
    }

    public static String getVgcSoftVersion(String defValue) {
        return getProxyValue(PROP_DEBUG_VGC_VERSION, defValue);
    }

    public static String getVgcCustomize(String defValue) {
        return getProxyValue(PROP_DEBUG_VGC_CUSTOMIZE, defValue);
    }

    /**
     *  用于安装策略设置的本地代理
     */
    private static final String PROP_DEBUG_INSTALL_AB_T1 = "persist.u.abinstall.t1";
    private static final String PROP_DEBUG_INSTALL_AB_T2 = "persist.u.abinstall.t2";
    private static final String PROP_DEBUG_INSTALL_AB_T3 = "persist.u.abinstall.t3";
    private static final String PROP_DEBUG_INSTALL_AB_T4 = "persist.u.abinstall.t4";

    public static int getAbInstallT1(int defValueT1) {

        // Each T getter maps to its own abinstall property; a non-numeric value throws
        // NumberFormatException, as in the int overload.
        return getProxyValue(PROP_DEBUG_INSTALL_AB_T1, defValueT1);
    }

    public static int getAbInstallT2(int defValueT2) {

        return getProxyValue(PROP_DEBUG_INSTALL_AB_T2, defValueT2);
    }

    public static int getAbInstallT3(int defValueT3) {

        return getProxyValue(PROP_DEBUG_INSTALL_AB_T3, defValueT3);
    }

    public static int getAbInstallT4(int defValueT4) {

        return getProxyValue(PROP_DEBUG_INSTALL_AB_T4, defValueT4);
    }

}
