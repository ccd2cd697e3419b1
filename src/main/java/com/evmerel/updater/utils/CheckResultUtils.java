/*
 * Turns the update server's check-response JSON into bean objects and answers simple questions
 * about the parsed result. getCheckResultInfoFromJson reads retcode and message, then hands the
 * data object to a parser that builds the ext settings first, then the FOTA patch info from them,
 * then the VGC info from both. Ext thresholds and the package type are copied into each package
 * bean, and the VGC bean inherits the patch's install way. Enhanced-install parsing reads and
 * writes a cached tips page through PrefsUtils, fetching it over HTTP when needed. parseJSONObject
 * is a separate Gson helper.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.bean.UpdateExtInfo;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.vivo.updaterassistant.AssistantUtils;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckResultUtils {
    private static final String TAG = "Updater/CheckResultUtils";

    public static final String PACKAGE_FOTA = "ota_pacakge";
    public static final String PACKAGE_VGC = "vgc_package";
    /**
     * The package type comes from ext isFull: 1 gives PACKAGE_TYPE_FULL, and any other value,
     * including a missing field read as 0, gives this increment type.
     */
    public static final String PACKAGE_TYPE_INCREASE = "incre";
    public static final String PACKAGE_TYPE_FULL = "full";
    // Return values for checking result information
    public static final int CHECK_RESULT_CODE_ALREAD_NEWEST = 210;
    public static final int CHECK_RESULT_CODE_CHECK_NEW_INFO = 0;
    public static final int CHECK_RESULT_CODE_SUCCEED = 200;

    /**
     * Check the check result
     *
     * @return If check succeed, return newest information or already newest,
     * return <code>true</code>, else return <code>false</code>.
     */
    public static boolean isCheckSucceed(final UpdateCheckResultInfo retuInfo) {
        // Both 210 and 0 count as success, so an "already newest" result passes here but fails
        // isNewInfoChecked.
        return retuInfo != null
                && (retuInfo.getRetcode() == CHECK_RESULT_CODE_ALREAD_NEWEST ||
                retuInfo.getRetcode() == CHECK_RESULT_CODE_CHECK_NEW_INFO);
    }

    /**
     * True only for retcode 0 with a parsed data bean; data stays null when the response had no
     * "data" field or an empty one.
     */
    public static boolean isNewInfoChecked(final UpdateCheckResultInfo retuInfo) {
        return retuInfo != null
                && retuInfo.getRetcode() == CHECK_RESULT_CODE_CHECK_NEW_INFO
                && retuInfo.getData() != null;
    }

    public static boolean isPackageActive(final UpdateInfo2 updateInfo) {
        return updateInfo != null && updateInfo.isActivePackage();
    }

    public static boolean isFullUpgrade(final UpdateInfo2 updateInfo) {
        // A null type or any type other than exactly PACKAGE_TYPE_FULL counts as not full.
        return updateInfo != null && PACKAGE_TYPE_FULL.equals(updateInfo.getType());
    }

    public static UpdateCheckResultInfo getCheckResultInfoFromJson(final Context context,
                                                                   final String resultJSON) {
        UpdateCheckResultInfo checkResultInfo = null;
        // A malformed top-level string or a malformed "data" object throws JSONException, which
        // reaches the Exception catch and discards the whole result. The ext, patch and vgc
        // parsers catch their own parse errors, so a bad section only leaves that field null.
        try {
            final JSONObject jsonObject = new JSONObject(resultJSON);
            checkResultInfo = new UpdateCheckResultInfo();
            checkResultInfo.setRetcode(jsonObject.optInt("retcode"));
            checkResultInfo.setMessage(jsonObject.optString("message"));
            final String resultDataStr = jsonObject.optString("data");
            if (!TextUtils.isEmpty(resultDataStr)) {
                checkResultInfo.setData(getCheckResultDataFromJsonStr(context, resultDataStr));
            }
            return checkResultInfo;
        } catch (Exception e) {
            LogUtils.e(TAG, "parse result info exception: " + e);
            return null;
        } catch (Throwable t) {
            return checkResultInfo;
        }
    }

    /**
     * Order matters: ext is parsed first because both package parsers copy thresholds from it, and
     * the patch is parsed before vgc because the VGC parser takes its install way and enhanced
     * policy from the patch bean. A missing section fails to parse inside its own parser, leaving
     * that field null.
     */
    private static UpdateCheckResultInfo.DataBean getCheckResultDataFromJsonStr(final Context context, final String checkResultDataStr) throws JSONException {
        final JSONObject dataObject = new JSONObject(checkResultDataStr);
        final UpdateCheckResultInfo.DataBean dataBean = new UpdateCheckResultInfo.DataBean();
        final UpdateExtInfo updateExtInfo =
                CheckResultUtils.getUpdateExtInfoFromJsonStr(dataObject.optString("ext"));
        dataBean.setExt(updateExtInfo);
        dataBean.setPacth(CheckResultUtils.getFotaUpdateInfoJsonStr(context, dataObject.optString("patch"), updateExtInfo));
        dataBean.setVgc(CheckResultUtils.getVgcUpdateInfoFromJsonStr(context, dataObject.optString("vgc"), dataBean.getPacth(), updateExtInfo));
        return dataBean;
    }


    public static UpdateExtInfo getUpdateExtInfoFromJsonStr(final String jsonStr) {
        UpdateExtInfo extInfo = null;
        try {
            final JSONObject jsonObject = new JSONObject(jsonStr);
            extInfo = new UpdateExtInfo();
            extInfo.setNetSpeedThreshold(jsonObject.optLong("netSpeedThreshold"));
            // isFull defaults to 0, which later maps to the increment package type.
            extInfo.setIsFull(jsonObject.optInt("isFull", 0));
            // Each temperature threshold is read with its default, then passed through the
            // matching UToolsUtils converter before being stored.
            extInfo.setT1(UToolsUtils.getAbInstallT1(jsonObject.optInt("t1", 38)));
            int defaultAutoInstallTemp = 46;
            // Model PD2256 gets a different default for t2 and for manualInstallTemp.
            if (CustomFucUtils.isModels("PD2256")) {
                defaultAutoInstallTemp = 47;
            }
            extInfo.setT2(UToolsUtils.getAbInstallT2(jsonObject.optInt("t2", defaultAutoInstallTemp)));
            extInfo.setT3(UToolsUtils.getAbInstallT3(jsonObject.optInt("t3", 53)));
            extInfo.setManualInstallTemp(UToolsUtils.getAbInstallT4(jsonObject.optInt("manualInstallTemp",
                    CustomFucUtils.isModels("PD2256") ? 51 : extInfo.getT2())));
            // The manual install threshold never stays below T2: for example, with T2 at 46 and a
            // converted manualInstallTemp of 44, the 44 is raised to 46.
            if (extInfo.getManualInstallTemp() < extInfo.getT2()) {
                extInfo.setManualInstallTemp(extInfo.getT2());
            }
            extInfo.setStorage(jsonObject.optLong("storage", 300));
            // Export builds read only areaCy, and other builds read only the banner and text
            // colour, so the fields of the other branch keep whatever UpdateExtInfo starts with.
            if (ConstantsUtils.ISEXPORT) {
                extInfo.setAreaCy(jsonObject.optString("areaCy", ""));
            } else {
                extInfo.setBannerUrl(jsonObject.optString("bannerPic", ""));
                extInfo.setTextColor(jsonObject.optString("textColor", ""));
            }
            extInfo.setBindChargeDay(jsonObject.optInt("bindChargeDay", 0));
        } catch (JSONException e) {
            // A malformed ext string returns null rather than a default-filled object, and both
            // package parsers then skip copying ext values.
            LogUtils.e(TAG, "get ext info exception: " + e);
            return null;
        }
        return extInfo;
    }

    public static UpdateInfo getFotaUpdateInfoJsonStr(Context context, final String jsonStr, final UpdateExtInfo extInfo) {
        UpdateInfo updateInfo = null;
        try {
            final JSONObject jsonObject = new JSONObject(jsonStr);
            updateInfo = new UpdateInfo();
            updateInfo.setArdVer(jsonObject.optString("ardVer"));
            updateInfo.setVersion(jsonObject.optString("version"));
            updateInfo.setCrossVersion(jsonObject.optString("crossVersion"));
            updateInfo.setDownloadURL(jsonObject.optString("pk"));
            updateInfo.setMd5(jsonObject.optString("pkMd5"));
            updateInfo.setSha256(jsonObject.optString("pkSha256"));
            updateInfo.setFileLength(jsonObject.optLong("pkLen"));
            updateInfo.setLogZip(jsonObject.optString("h5Zip"));
            updateInfo.setLogZipMd5(jsonObject.optString("h5ZipMd5"));
            updateInfo.setLogZipSha256(jsonObject.optString("h5ZipSha256"));
            updateInfo.setLogUrl(jsonObject.optString("h5Url"));
            updateInfo.setOtaType(jsonObject.optString("otaType"));
            updateInfo.setGgBug(jsonObject.optInt("ggBug"));
            updateInfo.setLogVer(jsonObject.optInt("logVer"));
            updateInfo.setGgInvite(jsonObject.optInt("ggInvite", 0) == 1);

            // The degrade check overrides the server's way with 0, so the package becomes inactive
            // whatever the response said; the VGC parser inherits this way and turns inactive too.
            int way = jsonObject.optInt("way");
            if (CommonUtils.checkDegradeInfo(context)) {
                way = 0;
            }
            updateInfo.setWay(way);
            // Way 0 leaves the package inactive; unknown ways fall back to way 1.
            switch (way) {
                case 0:
                    updateInfo.setActivePackage(false);
                    break;
                // In this switch, way 2 is the only case that enables smart install, which is what
                // later lets handleBindChargeDay store the bind charge day.
                case 2:
                    updateInfo.setActivePackage(true);
                    updateInfo.setSmartEnable(true);
                    break;
                case 4:
                    updateInfo.setActivePackage(true);
                    updateInfo.setAssistantBean(
                            AssistantUtils.parseSilenceInstallBean(jsonObject.optString("waySetting")));
                    break;
                case 5:
                    updateInfo.setActivePackage(true);
                    final UpdateInfo2.EnhancedPolicy enhancedBean =
                            CheckResultUtils.getEnhancedInstallBean(context, jsonObject.optString("waySetting"), false);
                    updateInfo.setEnhancedInstall(enhancedBean);
                    break;
                // Way 1 and any unknown value are stored as 1, but the local way keeps the raw
                // value, and that raw value is what handleBindChargeDay receives.
                default:
                    updateInfo.setWay(1);
                    updateInfo.setActivePackage(true);
                    break;
            }
            // Without ext info, the package type, thresholds, storage and banner fields are left
            // unset.
            if (extInfo != null) {
                updateInfo.setType(extInfo.getIsFull() == 1 ?
                        CheckResultUtils.PACKAGE_TYPE_FULL : CheckResultUtils.PACKAGE_TYPE_INCREASE);
                updateInfo.setNetSpeedThreshold(extInfo.getNetSpeedThreshold());
                updateInfo.setInduceTemp(extInfo.getT1());
                updateInfo.setAuotInstallTemp(extInfo.getT2());
                updateInfo.setUrgentTemp(extInfo.getT3());
                updateInfo.setManualInstallTemp(extInfo.getManualInstallTemp());
                updateInfo.setReservedStorage(extInfo.getStorage());
                updateInfo.setStyleColor(extInfo.getTextColor());
                updateInfo.setBannerPath(extInfo.getBannerUrl());
                handleBindChargeDay(updateInfo, extInfo.getBindChargeDay(), way);
            }
            updateInfo.setFileName(jsonObject.optString("pkName"));
            final String fotaDownloadURL = updateInfo.getDownloadURL();
            if (TextUtils.isEmpty(updateInfo.getFileName()) && !TextUtils.isEmpty(fotaDownloadURL)
                    && fotaDownloadURL.indexOf("zip") + 3 >= fotaDownloadURL.indexOf("name=") + 5) {
                // The name runs from just after the first "name=" to the end of the first "zip".
                // If the markers do not give a valid range, the file name is left empty.
                // For example, "...?name=a.zip&x" gives "a.zip".
                updateInfo.setFileName(fotaDownloadURL.substring(fotaDownloadURL.indexOf("name=")
                        + 5, fotaDownloadURL.indexOf("zip") + 3));
            }

        } catch (JSONException e) {
            // updateInfo is assigned only after the constructor succeeds, so a malformed patch
            // string returns null.
            LogUtils.e(TAG, "get fota update info exception: " + e);
        }
        return updateInfo;
    }

    /**
     * Bind charge day
     *
     * @param updateInfo Update info
     * @param bindDay    Bind charge day
     * @param way        Install way
     */
    private static void handleBindChargeDay(final UpdateInfo2 updateInfo, int bindDay, int way) {
        // Ways 4 and 5 return before anything is set, so the assistant and enhanced paths never
        // get a bind charge day from ext. For other ways, the day is stored only when smart
        // install is enabled, and the instanceof checks route it to the FOTA or VGC bean's own
        // setter.
        final boolean onlyForAssistant = way == 4 || way == 5;
        if (onlyForAssistant) {
            return;
        }
        if (updateInfo.isSmartEnable()) {
            if (updateInfo instanceof UpdateInfo) {
                ((UpdateInfo) updateInfo).setBindChargeDay(bindDay);
            }
            if (updateInfo instanceof VgcUpdateInfo) {
                ((VgcUpdateInfo) updateInfo).setBindChargeDay(bindDay);
            }
        }
    }

    public static VgcUpdateInfo getVgcUpdateInfoFromJsonStr(Context context, final String jsonStr,
                                                            final UpdateInfo fotaInfo,
                                                            final UpdateExtInfo extInfo) {
        VgcUpdateInfo vgcInfo = null;
        try {
            final JSONObject jsonObject = new JSONObject(jsonStr);
            vgcInfo = new VgcUpdateInfo();

            vgcInfo.setArdVer(jsonObject.optString("ardVer"));
            vgcInfo.setVersion(jsonObject.optString("version"));
            vgcInfo.setDownloadURL(jsonObject.optString("pk"));
            vgcInfo.setMd5(jsonObject.optString("pkMd5"));
            vgcInfo.setSha256(jsonObject.optString("pkSha256"));
            vgcInfo.setFileLength(jsonObject.optLong("pkLen"));
            vgcInfo.setLogZip(jsonObject.optString("h5Zip"));
            vgcInfo.setLogZipMd5(jsonObject.optString("h5ZipMd5"));
            vgcInfo.setLogZipSha256(jsonObject.optString("h5ZipSha256"));
            vgcInfo.setLogUrl(jsonObject.optString("h5Url"));
            vgcInfo.setH5Link(jsonObject.optString("h5Link"));
            vgcInfo.setVersionShow(jsonObject.optString("versionShow"));
            vgcInfo.setLogVer(jsonObject.optInt("logVer"));
            vgcInfo.setOtaType(jsonObject.optString("otaType"));

            // VGC follows the patch's way whenever the patch parsed, including the degrade
            // override and the remap of unknown ways to 1; its own "way" is read only when the
            // patch info is null.
            int way = fotaInfo != null ? fotaInfo.getWay() : jsonObject.optInt("way");
            vgcInfo.setWay(way);
            // Way 0 leaves the package inactive; ways 2 and 4 both mean smart install here.
            switch (way) {
                case 0:
                    vgcInfo.setActivePackage(false);
                    break;
                // Unlike FOTA, way 4 here enables smart install instead of parsing an assistant
                // bean, but handleBindChargeDay still returns early for way 4.
                case 2:
                case 4:
                    vgcInfo.setActivePackage(true);
                    vgcInfo.setSmartEnable(true);
                    break;
                case 5:
                    vgcInfo.setActivePackage(true);
                    // When the way came from the patch, this check always holds, so the patch's
                    // policy is reused and the tips page is not fetched a second time; the VGC
                    // waySetting is parsed only when the patch info is missing.
                    if (fotaInfo != null && way == fotaInfo.getWay()) {
                        vgcInfo.setEnhancedInstall(fotaInfo.getEnhancedInstall());
                    } else {
                        final UpdateInfo2.EnhancedPolicy enhancedPolicy =
                                CheckResultUtils.getEnhancedInstallBean(context,
                                        jsonObject.optString("waySetting"), true);
                        vgcInfo.setEnhancedInstall(enhancedPolicy);
                    }
                    break;
                default:
                    vgcInfo.setWay(1);
                    vgcInfo.setActivePackage(true);
                    break;
            }
            // Unlike the patch, VGC takes no storage, text colour or banner from ext.
            if (extInfo != null) {
                vgcInfo.setType(extInfo.getIsFull() == 1 ?
                        CheckResultUtils.PACKAGE_TYPE_FULL : CheckResultUtils.PACKAGE_TYPE_INCREASE);
                vgcInfo.setNetSpeedThreshold(extInfo.getNetSpeedThreshold());
                vgcInfo.setInduceTemp(extInfo.getT1());
                vgcInfo.setAuotInstallTemp(extInfo.getT2());
                vgcInfo.setUrgentTemp(extInfo.getT3());
                vgcInfo.setManualInstallTemp(extInfo.getManualInstallTemp());
                handleBindChargeDay(vgcInfo, extInfo.getBindChargeDay(), way);
            }
            vgcInfo.setFileName(jsonObject.optString("pkName"));
            final String vgcDownloadURL = vgcInfo.getDownloadURL();
            if (TextUtils.isEmpty(vgcInfo.getFileName()) && !TextUtils.isEmpty(vgcDownloadURL)
                    && vgcDownloadURL.indexOf("zip") + 3 >= vgcDownloadURL.indexOf("name=") + 5) {
                // This uses the same "name=" to "zip" slicing as the FOTA parser, with the same
                // range check before slicing.
                vgcInfo.setFileName(vgcDownloadURL.substring(vgcDownloadURL.indexOf("name=")
                        + 5, vgcDownloadURL.indexOf("zip") + 3));
            }

        } catch (JSONException e) {
            LogUtils.e(TAG, "get vgc info exception: " + e);
        }
        return vgcInfo;
    }

    /**
     * Parse an enhanced install policy from JSON.
     *
     * @param context    Context.
     * @param jsonString The JSON string containing the policy description.
     * @param isVgc      Fota if false(default)
     * @return The parsed policy.
     */
    private static UpdateInfo2.EnhancedPolicy getEnhancedInstallBean(final Context context, final String jsonString,
                                                                     boolean isVgc) {
        // The policy is enabled before parsing, so even a malformed waySetting yields an enabled
        // policy with no label or day values set.
        UpdateInfo2.EnhancedPolicy enhancedPolicy = new UpdateInfo2.EnhancedPolicy();
        enhancedPolicy.setEnabled(true);

        try {
            final JSONObject jsonObject = new JSONObject(jsonString);

            // Cache the remote tips page shown on the dialog.
            String remindAddress = jsonObject.optString("remind");
            // An empty remind address clears both the cached page and its saved address.
            if (TextUtils.isEmpty(remindAddress)) {
                LogUtils.i(TAG, "remindAddress null");
                // Both branches of isVgc use the same keys, so FOTA and VGC share one cached tips
                // page.
                if (isVgc) {
                    PrefsUtils.removePrefs(context, "address_of_tips_on_dialog");
                    PrefsUtils.removePrefs(context, "tips_on_dialog");
                } else {
                    PrefsUtils.removePrefs(context, "address_of_tips_on_dialog");
                    PrefsUtils.removePrefs(context, "tips_on_dialog");
                }
            } else {
                String savedAddress;
                String savedTips;
                if (isVgc) {
                    savedAddress = PrefsUtils.getString(context,
                            "address_of_tips_on_dialog", "");
                    savedTips = PrefsUtils.getString(context, "tips_on_dialog", "");
                } else {
                    savedAddress = PrefsUtils.getString(context,
                            "address_of_tips_on_dialog", "");
                    savedTips = PrefsUtils.getString(context, "tips_on_dialog", "");
                }

                // Rely on the address to decide whether to update the cached content.
                if (!savedAddress.equals(remindAddress) || TextUtils.isEmpty(savedTips)) {
                    // The page is refetched when the address differs or no tips are cached. The
                    // response is saved with its address, so an empty response leaves the cached
                    // text empty and triggers another fetch next time.
                    final String response = HttpUtils.getResponse(context, remindAddress);
                    LogUtils.debug(TAG, "response:" + response);

                    if (isVgc) {
                        PrefsUtils.putString(context, "address_of_tips_on_dialog", remindAddress);
                        PrefsUtils.putString(context, "tips_on_dialog", response);
                    } else {
                        PrefsUtils.putString(context, "address_of_tips_on_dialog", remindAddress);
                        PrefsUtils.putString(context, "tips_on_dialog", response);
                    }
                }
            }
            // The label carries the remind address, which may be empty.
            enhancedPolicy.setLabel(remindAddress);

            // The download and install day counts default to 0 when rfrqcy or irfrqcy is absent.
            int down = jsonObject.optInt("rfrqcy", 0);
            enhancedPolicy.setDownloadDays(down);
            int install = jsonObject.optInt("irfrqcy", 0);
            enhancedPolicy.setInstallDays(install);
            LogUtils.i(TAG, "down:" + down + ", install:" + install + ", remind:" + remindAddress);
        } catch (JSONException e) {
            LogUtils.e(TAG, "get f bean info exception: " + e);
        }
        return enhancedPolicy;
    }


    public static <T> T parseJSONObject(final String jsonString, final Class<T> classOfT) throws JsonSyntaxException {
        // Null or empty input returns null instead of reaching Gson; malformed JSON throws
        // JsonSyntaxException to the caller.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        // The cast to Type selects Gson's Type overload, and a new Gson instance is built for each
        // call.
        return new Gson().fromJson(jsonString, (Type) classOfT);
    }

}
