/*
 * Builds and parses the update-check request. buildParams adds the installed apk's SHA-256 to the
 * inherited parameters, and parseUpdateInfo turns the reply into an AppUpdateInfo. The reply is
 * decrypted first when needDecrypt is set, then parsed field by field. The result then gets mode
 * flags and a decision on whether to hand the update to the app store. Parsing a successful reply
 * also rewrites HttpDnsUtils.httpDnsIps, which changes which DNS servers later resolutions
 * contact.
 */
package com.vivo.upgradelibrary.normal.request;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.core.install.helper.ManagerInstallHelper;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.FlagUtils;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.manager.api.CipherProvider;
import com.vivo.upgradelibrary.common.query.chain.AppInfoRequest;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.common.utils.FileHashUtils;
import com.vivo.upgradelibrary.common.utils.JsonUtils;
import com.vivo.upgradelibrary.normal.NormalHashArithmetic;
import com.vivo.upgradelibrary.normal.httpdns.HttpDnsUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateRequest extends AppInfoRequest {
    @Override
    public final Object parseUpdateInfo(String json, Object objappInfo) {
        return handleResponse(json, (AppUpdateInfo) objappInfo);
    }

    @Override
    public final Map<String, String> buildParams(AppUpdateInfo filter) {
        // appSha256 is computed only while empty, so later calls on the same instance reuse the
        // cached hash instead of hashing the apk again.
        Map<String, String> installInfo = super.buildParams(filter);
        if (TextUtils.isEmpty(appSha256)) {
            new NormalHashArithmetic();
            String apkDir = PackageInfoManager.getInstance().getSourceDir();
            // "000000" stands in when the installed apk path is unknown
            appSha256 = TextUtils.isEmpty(apkDir) ? "000000" : FileHashUtils.sha256OfPath(apkDir);
        }
        installInfo.put("appSha256", appSha256);
        return installInfo;
    }

    /**
     * If decryption throws, str stays as received and is parsed as is. A parse failure then yields
     * null, which is returned unchanged.
     */
    private AppUpdateInfo handleResponse(String str, AppUpdateInfo serverInfo) {
        if (needDecrypt) {
            try {
                CipherProvider cipher = ModuleBridgeManager.getInstance().getSecurityCipher();
                str = cipher.parseDecode(ModuleBridgeManager.getInstance().getContext(), str);
            } catch (Exception e) {
                LogUtil.error("NormalRequestApp", "parse decode error ", e);
            }
        }
        AppUpdateInfo updateInfo = parseAppUpdateInfo(str, serverInfo);
        if (updateInfo != null) {
            // userMode is one bit of the current flags, read with FlagUtils.getFlag, while
            // modeFlag keeps the whole flag value.
            updateInfo.userMode = FlagUtils.getFlag(this.flags.get(), Integer.valueOf(67108864));
            updateInfo.modeFlag = this.flags.get().intValue();
            boolean jumpToStore = false;
            // A store jump is only considered when the server asks for a store update and there
            // are no patch properties, so patch updates stay in-library.
            if (updateInfo.appstoreUpdate == 1 && updateInfo.patchProperties == null) {
                boolean isVivoDevice;
                // The manufacturer check lower-cases Build.MANUFACTURER and matches one substring
                // or one prefix. An empty value counts as no match.
                if (TextUtils.isEmpty(Build.MANUFACTURER)) {
                    LogUtil.debug("Device", "Build.MANUFACTURER is null");
                    isVivoDevice = false;
                } else if (Build.MANUFACTURER.toLowerCase().contains("bbk") || Build.MANUFACTURER.toLowerCase().startsWith("vivo")) {
                    isVivoDevice = true;
                } else {
                    isVivoDevice = false;
                }
                // the app store must be at least version 3100 to take over the update
                if (isVivoDevice && 3100 <= ManagerInstallHelper.getPackageVersion(ModuleBridgeManager.getInstance().getContext(), "com.evmerel.appstore")) {
                    jumpToStore = true;
                }
            }
            // The store jump needs the apkId query parameter from the download URL; if it is
            // missing or the URL cannot be parsed, jumpToStore turns false.
            if (jumpToStore) {
                try {
                    // Example: a durl ending in "?apkId=42" gives thParam
                    // {"self_update_apk_id":"42"}. A durl without apkId leaves thParam unset, and
                    // the check below then cancels the jump.
                    String query = Uri.parse(updateInfo.durl).getQueryParameter("apkId");
                    if (!TextUtils.isEmpty(query)) {
                        JSONObject thParam = new JSONObject();
                        thParam.put("self_update_apk_id", query);
                        updateInfo.setThParam(thParam.toString());
                    }
                } catch (Exception unused) {
                    // no usable apk id: the store jump is dropped below
                }
                if (TextUtils.isEmpty(updateInfo.getThParam())) {
                    jumpToStore = false;
                }
            } else {
                // Clearing thParam keeps a value left from an earlier response from travelling
                // with a non-store update.
                updateInfo.setThParam(null);
            }
            updateInfo.setJumpToStore(jumpToStore);
        }
        return updateInfo;
    }

    /**
     * Fills the passed info, or a fresh one from ModuleBridgeManager when it is null. Any
     * exception, including malformed JSON, returns null.
     */
    private static AppUpdateInfo parseAppUpdateInfo(String json, AppUpdateInfo info) {
        try {
            if (info == null) {
                info = ModuleBridgeManager.getInstance().createUpdateInfo();
            }
            JSONObject response = new JSONObject(json);
            info.stat = JsonUtils.getInt("retcode", response);
            info.msg = JsonUtils.getString("message", response);
            LogUtil.debug("NormalRequestApp", "praseAppUpdateInfo state>> " + info.stat);
            JSONObject data;
            // stat becomes 300 for a nonzero retcode, 210 for retcode 0 with a "data" object, and
            // 200 for retcode 0 without one. Only 210 later lets updateHttpDnsIp run.
            if (info.stat != 0) {
                info.stat = 300;
                LogUtil.debug("NormalRequestApp", "praseAppUpdateInfo server failed");
                data = null;
            } else {
                info.stat = 210;
                data = JsonUtils.getJSONObject("data", response);
                if (data == null) {
                    info.stat = 200;
                }
            }
            // The fields below are read from data even when it is null, as it is for 300 and 200.
            // What they then hold depends on JsonUtils.
            info.filename = JsonUtils.getString("pkgName", data);
            info.vercode = JsonUtils.getInt("versionCode", data);
            info.vername = JsonUtils.getString("versionName", data);
            info.durl = JsonUtils.getString("downloadUrl", data);
            info.patch = JsonUtils.getString("patch", data);
            // This runs after patch is set, because fillPatchProperties reads info.patch.
            fillPatchProperties(info);
            info.size = JsonUtils.getInt("apkSize", data);
            info.setSha256(JsonUtils.getString("apkSha256", data));
            info.patchSize = JsonUtils.getInt("patchSize", data);
            info.setPatchSha256(JsonUtils.getString("patchSha256", data));
            info.level = JsonUtils.getInt("level", data);
            // originalLevel keeps the server's level so that later code can change level and still
            // see the original.
            info.originalLevel = info.level;
            info.description = JsonUtils.getString("notifyContent", data);
            info.showSilentGuide = JsonUtils.getInt("showSilentGuide", data);
            info.showAppstoreGuide = JsonUtils.getInt("showAppstoreGuide", data);
            info.isInstallOptimal = JsonUtils.getInt("silentInstall", data) == 1;
            info.appstoreUpdate = JsonUtils.getInt("appstoreUpdate", data);
            info.allowSiUpdate = JsonUtils.getInt("allowSiUpdate", data);
            // A missing "sic" object still produces a config and assigns it, so info.sic is set
            // after a successful parse.
            parseSilentInstallConfig(info, JsonUtils.getJSONObject("sic", data));
            updateHttpDnsIp(info, data);
            return info;
        } catch (Exception e) {
            LogUtil.error("NormalRequestApp", "Exception:".concat(String.valueOf(e)), e);
            return null;
        }
    }

    private static void updateHttpDnsIp(AppUpdateInfo info, JSONObject data) {
        // Returns early for any parsed stat other than 210. A null info does not return early.
        if (info != null && info.stat != 210) {
            return;
        }
        try {
            JSONArray ipArray = JsonUtils.getJSONArray("httpDnsIp", data);
            // A missing or empty "httpDnsIp" array sets httpDnsIps to null, which disables HTTP
            // DNS rather than restoring the fallbacks.
            if (ipArray != null && ipArray.length() > 0) {
                List<String> validIps = new ArrayList<>();
                for (int i = 0; i < ipArray.length(); i++) {
                    String ip = ipArray.getString(i);
                    if (DeviceInfoUtils.isIpAddress(ip)) {
                        validIps.add(ip);
                    }
                }
                if (!validIps.isEmpty()) {
                    // The whole array text is stored, invalid entries included. getHttpDnsUrls
                    // filters them again when it builds URLs.
                    HttpDnsUtils.httpDnsIps = ipArray.toString();
                    return;
                }
                // If every entry fails isIpAddress, resolution is turned off rather than keeping
                // the previous servers.
                HttpDnsUtils.httpDnsIps = null;
                return;
            }
            HttpDnsUtils.httpDnsIps = null;
        } catch (Exception e) {
            LogUtil.error("NormalRequestApp", e.getMessage());
        }
    }

    /**
     * Returns nothing but always replaces info.sic, even when sic is null.
     */
    private static void parseSilentInstallConfig(AppUpdateInfo info, JSONObject sic) {
        AppUpdateInfo.SilentInstallConfig config = new AppUpdateInfo.SilentInstallConfig();
        config.condition = JsonUtils.getBoolean("condition", sic);
        config.regainCount = JsonUtils.getInt("regainCount", sic);
        config.regainTime = JsonUtils.getInt("regainTime", sic);
        JSONArray insTimes = JsonUtils.getJSONArray("insTime", sic);
        // When "insTime" is absent, config.insTime is not assigned here at all, so it is not set
        // to an empty list.
        if (insTimes != null) {
            List<AppUpdateInfo.SilentInstallConfig.InstallTime> list = new ArrayList<>();
            for (int i = 0; i < insTimes.length(); i++) {
                // An entry that is not a JSON object is logged and skipped, while the rest of the
                // list is still parsed.
                try {
                    JSONObject item = insTimes.getJSONObject(i);
                    AppUpdateInfo.SilentInstallConfig.InstallTime time = new AppUpdateInfo.SilentInstallConfig.InstallTime();
                    time.insTiming = JsonUtils.getInt("insTiming", item);
                    time.insExtra = JsonUtils.getInt("insExtra", item);
                    list.add(time);
                } catch (JSONException e) {
                    LogUtil.error("NormalRequestApp", "parse insTime error", e);
                }
            }
            config.insTime = list;
        }
        info.sic = config;
    }
}
