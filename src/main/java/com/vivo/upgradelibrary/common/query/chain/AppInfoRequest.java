/*
 * Sends the update query for one package and turns the HTTP reply into an AppUpdateInfo.
 * requestInfo hands the input to fetchUpdateInfo. That method builds the URL with buildUrl, tries
 * up to three connections and falls back to HttpDnsConnector when the host cannot be resolved. It
 * then parses the body with parseResponse and reports any error to the download listener.
 * buildParams adds package, patch support, manual mode, locale, network and build fields to the
 * base parameters, reading bits of the shared flags value. fillPatchProperties decodes the patch
 * string into a PatchProperty.
 */
package com.vivo.upgradelibrary.common.query.chain;

import android.content.ContentResolver;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.ui.UpgradeUiCallback;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.FlagUtils;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.manager.api.DeviceInfoProvider;
import com.vivo.upgradelibrary.common.network.HttpDnsConnector;
import com.vivo.upgradelibrary.common.network.HttpUtils2;
import com.vivo.upgradelibrary.common.network.RequestBase;
import com.vivo.upgradelibrary.common.patch.PatchManager;
import com.vivo.upgradelibrary.common.utils.DeviceIdUtils;
import com.vivo.upgradelibrary.common.utils.NetworkUtils;
import com.vivo.upgradelibrary.common.utils.SettingsUtils;
import com.vivo.upgradelibrary.common.utils.SystemUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AppInfoRequest extends RequestBase<AppUpdateInfo> {
    /**
     * Leaves patchProperties null when the patch string is empty or fails to parse, so a non-null
     * value always carries all five fields.
     */
    protected static void fillPatchProperties(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(appUpdateInfo.patch)) {
            appUpdateInfo.patchProperties = null;
            return;
        }
        long[] arrayOfLong = parsePatchVersions(appUpdateInfo.patch);
        if (arrayOfLong == null) {
            appUpdateInfo.patchProperties = null;
            return;
        }
        appUpdateInfo.patchProperties = new AppUpdateInfo.PatchProperty();
        // The two version codes are narrowed to int; the size and both hash fields keep the full
        // long.
        appUpdateInfo.patchProperties.newVersionCode = (int)arrayOfLong[0];
        appUpdateInfo.patchProperties.oldVersionCode = (int)arrayOfLong[1];
        appUpdateInfo.patchProperties.patchSize = arrayOfLong[2];
        appUpdateInfo.patchProperties.patchSha256 = arrayOfLong[3];
        appUpdateInfo.patchProperties.oldSha256 = arrayOfLong[4];
    }

    /**
     * Accepts only strings of the form v2_A_B:C:D:E with decimal fields. For example,
     * "v2_12_10:2048:77:88" is stripped to "12_10:2048:77:88", and the loop reads 12, 10, 2048 and
     * 77. The remaining "88" becomes the fifth value. A non-matching string, or a field too large
     * for parseLong, returns null.
     */
    private static long[] parsePatchVersions(String s) {
        long[] arrayOfLong;
        boolean matchResult = s != null && s.matches("v2_[0-9]+_[0-9]+:[0-9]+:[0-9]+:[0-9]+");
        arrayOfLong = null;
        if (matchResult) {
            // The pattern allows only digits and separators after the prefix, so this removes
            // exactly the leading v2_.
            s = s.replaceAll("v2_", "");
            // Separators in reading order: the first field ends at an underscore and the next
            // three at colons; the fifth field is whatever remains after the loop.
            char[] arrayOfChar = new char[] {'_', ':', ':', ':'};
            arrayOfLong = new long[5];
            try {
                int i = 0;
                int j;
                while (s.length() > 0 && i < 4) {
                    j = s.indexOf(arrayOfChar[i]);
                    arrayOfLong[i] = Long.parseLong(s.substring(0, j));
                    s = s.substring(j + 1);
                    i++;
                }
                if (s.length() > 0) {
                    arrayOfLong[4] = Long.parseLong(s);
                }
            } catch (Exception e) {
                arrayOfLong = null;
            }
        }
        return arrayOfLong;
    }

    @Override
    public final Object requestInfo(Object o) {
        return fetchUpdateInfo((AppUpdateInfo) o);
    }

    /**
     * 请求更新参数
     */
    @Override
    public Map<String, String> buildParams(AppUpdateInfo result) {
        // When result is null or has no package name, the host package name from
        // PackageInfoManager is sent instead.
        Map<String, String> paramsMap = super.buildParams(result);

        ModuleBridgeManager moduleManager = ModuleBridgeManager.getInstance();
        ContentResolver contentResolver = moduleManager.
                getContext().getContentResolver();
        String deviceId1 = SettingsUtils.getSystemString(contentResolver, "sn1");
        String deviceId2 = SettingsUtils.getSystemString(contentResolver, "sn2");
        // A device id is generated before the request only when neither the sn1 nor the sn2 system
        // setting returns a value.
        if (deviceId1 == null && deviceId2 == null) {
            DeviceIdUtils.generateDeviceId(moduleManager.getContext());
        }

        paramsMap.put("pkgName", result == null || TextUtils.isEmpty(result.getPkgName())
                ? PackageInfoManager.getInstance().getPackageName() : result.getPkgName() );
        paramsMap.put("origin", Integer.toString(1));
        //支持差分包
        paramsMap.put("supPatch", FlagUtils.hasFlag(flags.get(), 2)
                ? PatchManager.getInstance().getPatcher().getVersion() : "0");

        // manual is "1" when flag value 4 or 67108864 is set. The supPatch field above sends the
        // patcher version only when flag value 2 is set, otherwise "0".
        paramsMap.put("manual", FlagUtils.hasFlag(flags.get(), 4) ||
                FlagUtils.hasFlag(flags.get(), 67108864) ? "1" : "0");
        paramsMap.put("locale", Locale.getDefault().getLanguage());
        paramsMap.put("country", Locale.getDefault().getCountry());

        // Milliseconds since boot, counting deep sleep, as SystemClock.elapsedRealtime defines it.
        paramsMap.put("elapsedtime", Long.toString(SystemClock.elapsedRealtime()));

        paramsMap.put("nt", NetworkUtils.getNetworkTypeName(moduleManager.getContext()));

        paramsMap.put("build_number", SystemUtils.getBuildNumber());
        return paramsMap;
    }

    /**
     * Returns the parsed info, or null when every attempt fails or the body does not parse. A stat
     * of 300 or 303 still returns the parsed object, but also records an error message.
     */
    private AppUpdateInfo fetchUpdateInfo(AppUpdateInfo updateInfo) {
        String pkgName = updateInfo == null ? PackageInfoManager.getInstance().
                getPackageName() : updateInfo.getPkgName();
        // Before any network call, the download listener receives the package name and the patch
        // version, or "0" without flag value 2.
        ModuleBridgeManager.getInstance().getDownloadListener().showToast(pkgName,
                FlagUtils.hasFlag(flags.get(), 2) ?
                        PatchManager.getInstance().getPatcher().getVersion() : "0");
        AppUpdateInfo uinfo = null;
        int retry = 0;
        int retryFlag = 3;
        String errorMsg = "";
        String result = null;
        int responseCode = -1;
        boolean isContinueRetry = true;
        String url = buildUrl(updateInfo, null);
        HttpURLConnection conn = null;
        // Makes at most three attempts. The loop ends once a body is read or when shouldRetry
        // rejects a non-200 code; exceptions leave isContinueRetry true. For example, an exception
        // on the first try followed by a 200 ends after two attempts with result set.
        while (isContinueRetry && retry < retryFlag) {
            if (result != null) {
                break;
            }
            retry++;
            try {
                try {
                    conn = HttpUtils2.openConnection(ModuleBridgeManager.getInstance().getDeviceId(), url);
                } catch (UnknownHostException unknownHostException) {
                    LogUtil.debug("RequestApp", "unknown host and try request http dns!");
                    DeviceInfoProvider deviceInfoProvider = ModuleBridgeManager.getInstance().getDeviceInfoProvider();
                    if (deviceInfoProvider == null) {
                        throw unknownHostException;
                    }
                    List<String> hosts = deviceInfoProvider.getDomainWhiteList();
                    if (hosts == null || hosts.isEmpty()) {
                        throw unknownHostException;
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                    conn = HttpDnsConnector.connect(hosts, url, null);
                    if (conn == null) {
                        throw unknownHostException;
                    }
                }
                if (conn != null) {
                    responseCode = conn.getResponseCode();
                    LogUtil.info("RequestApp", "doHttpGetRequest responseCode = " +
                            responseCode + " thread id:" + Thread.currentThread().getId());
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        result = HttpUtils2.readResponse(conn);
                    } else {
                        isContinueRetry = HttpUtils2.shouldRetry(responseCode);
                        result = null;
                        // Non-200 codes keep the code as the error message and leave result null,
                        // so the loop tries again only if shouldRetry allowed it.
                        errorMsg = String.valueOf(responseCode);
                        LogUtil.info("RequestApp", "doHttpGetRequest response code not ok, return null");
                    }
                }
            } catch (Exception e) {
                LogUtil.error("RequestApp", "request error " + e);
                // errorMsg keeps the last failure and is not reset when a later attempt succeeds.
                errorMsg = e.getMessage();
            } finally {
                // Each attempt's connection is disconnected here, whether it returned a body, a
                // bad code or threw.
                if (conn != null) {
                    conn.disconnect();
                }
            }

        }
        // A body that parses to null, or a reply with stat 300 or 303, turns into an error message
        // that includes the raw body.
        if (result != null) {
            uinfo = (AppUpdateInfo) parseResponse(result, updateInfo);
            if (uinfo == null) {
                errorMsg = "parse error " + result;
            } else if (uinfo.stat == 300) {
                errorMsg = "SERVER_FAILED " + result;
            } else if (uinfo.stat == 303) {
                errorMsg = "QUERY_FAILED " + result;
            }
        }
        // Any non-empty message, even one left from an earlier failed attempt, is reported to
        // showDownloadDialog. The report carries the package, the possibly null info, the message,
        // and the device id joined to the URL.
        if (!TextUtils.isEmpty(errorMsg)){
            if (FlagUtils.hasFlag(flags.get(), 2)) {
                PatchManager.getInstance().getPatcher().getVersion();
            }
            UpgradeUiCallback uiCallback = ModuleBridgeManager.getInstance().getDownloadListener();
            Integer.toString(responseCode);
            uiCallback.showDownloadDialog(pkgName, uinfo, errorMsg, ModuleBridgeManager.getInstance()
                    .getDeviceId() + " " + url);
        }
        return uinfo;
    }

}
