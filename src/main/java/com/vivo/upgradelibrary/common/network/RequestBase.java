package com.vivo.upgradelibrary.common.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.PackageInfoManager;
import com.vivo.upgradelibrary.common.manager.api.DeviceInfoProvider;
import com.vivo.upgradelibrary.common.utils.SystemUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the SDK's server requests: the common parameters (device ids from the bridge's
 * identifier class, device and app versions), the check URL with its query and the form body of a
 * POST. A request that fetches something overrides requestInfo and parses the reply in
 * parseUpdateInfo.
 */
public abstract class RequestBase<T> {
    private static final String TAG = "RequestBase";

    /**
     * Flags of the running query (FlagUtils bits), set per query thread.
     */
    public static final ThreadLocal<Integer> flags = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            // A thread that never sets its flags reads 0, so no FlagUtils bit is set for it.
            return 0;
        }
    };

    /**
     * sha256 of the installed apk, computed once per process.
     */
    protected static String appSha256;

    /**
     * True when the reply comes encrypted and must go through the bridge's cipher first.
     */
    protected boolean needDecrypt = false;

    /**
     * Runs the request for the given info; a request that does not fetch anything returns null.
     */
    public Object requestInfo(Object info) {
        return null;
    }

    /**
     * Parses a reply into an info object; null when this request has no reply format.
     */
    public Object parseUpdateInfo(String response, Object info) {
        return null;
    }

    /**
     * Only forwards; a subclass parses by overriding parseUpdateInfo.
     */
    public Object parseResponse(String response, AppUpdateInfo info) {
        return parseUpdateInfo(response, info);
    }

    public Map<String, String> buildParams(AppUpdateInfo info) {
        Map<String, String> params = new HashMap<String, String>();
        // Identifiers go in first, so the common keys below replace any identifier entry with the
        // same name.
        ModuleBridgeManager.getInstance().createReporter().fillIdentifiers(params);
        params.put("model", SystemUtils.getDeviceModel());
        params.put("manufacturer", SystemUtils.getManufacturer());
        params.put("bbkVersion", SystemUtils.getBbkVersion());
        params.put("cpuAbi", SystemUtils.getCpuAbiList());
        params.put("androidVersion", Build.VERSION.RELEASE);
        // The long version code as decimal text, so codes beyond the int range are sent whole.
        params.put("appVersion", Long.toString(PackageInfoManager.getInstance().getVersionCodeLong()));
        params.put("appVersionName", PackageInfoManager.getInstance().getVersionName());
        params.put("sdkVersion", Integer.toString(ModuleBridgeManager.getInstance().getVersionCode()));
        return params;
    }

    /**
     * The check URL of the bridge's DeviceInfoProvider with the parameters (plus extra) as query.
     */
    public String buildUrl(AppUpdateInfo info, Map<String, String> extra) {
        DeviceInfoProvider provider = ModuleBridgeManager.getInstance().getDeviceInfoProvider();
        Context context = ModuleBridgeManager.getInstance().getContext();
        String url = provider == null ? "" : provider.getSelfUpgradeUrl(context);
        String query = buildRequestBody(info, extra);
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * The parameters (plus extra) form-encoded, e.g. "a=1&b=x%20y".
     */
    public String buildRequestBody(AppUpdateInfo info, Map<String, String> extra) {
        Map<String, String> params = buildParams(info);
        if (extra != null) {
            // extra is applied after the common parameters, so its keys override theirs.
            params.putAll(extra);
        }
        return encodeParams(params);
    }

    /**
     * Keys that are null or empty are skipped and a null value is sent empty, as "a="; pairs
     * follow the map's iteration order, which a HashMap does not fix.
     */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey())) {
                continue;
            }
            // "&" goes only between pairs, so an empty map gives "" and buildUrl returns the bare
            // URL.
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LogUtil.error(TAG, "encode error", e);
            }
        }
        return sb.toString();
    }
}
