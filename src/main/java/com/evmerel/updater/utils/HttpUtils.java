/*
 * Builds the query strings, encrypted parameter blobs and server addresses that the updater sends
 * to its upgrade server, and performs the plain HTTP work: GET or POST requests, redirect and
 * header probes, and file downloads. Request builders layer on each other: getBaseCommonUrl
 * gathers device, SIM and version fields, getBaseUrl appends hardware, software and language, and
 * the update or download builders add their own keys before SecurityUtils encrypts the whole
 * string into a single jvq_param value. getResponse and the probe methods all open connections
 * through getURLConnection, which yields null on a bad URL. getResponse reports any failure by
 * returning the ERROR_CONNECT_TO_SERVER sentinel instead of throwing.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.countrycode.CountryCodeCheckUtils;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.server.UpgradeServerAddress;
import com.evmerel.updaterdsassistant.collect.DataCollectionUtils;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class HttpUtils {
    /**
     * Sentinel that getResponse returns for every failure, so callers must compare against it
     * before treating the result as a server reply.
     */
    public static final String ERROR_CONNECT_TO_SERVER = "no_connected";
    public static final String TAG = "Updater/utils/HttpUtils";
    public static final String DEGRADE_API = "degrade/updateEffectTime"; // 降级的接口
    public static final String AGREEMENT_ACTION = "data/agreeLogs.do"; // 上报用户同意情况
    private static final String SERVER_ADDRESS_EX_KEY = "Updater_ServerAddressEx_key";
    /**
     * Ends with "?" so a query string can follow the resolved address directly.
     */
    private static final String UPDATE_REQUEST_API = "vgc/v2/getVgcAndPatch.do?";
    private static final String UPDATE_REQUEST_PROTOCOL_VERSION = "1.0";
    public static final String METHOD_ENCODE = "UTF-8";
    /**
     * Read once when the class loads, so server host selection keeps that country even if
     * getCountryRegion later changes; the "cy" and "countrycode" parameters call getCountryRegion
     * afresh on each request.
     */
    public static final String COUNTRY_CODE = VersionUtils.getCountryRegion();

    public static class RequestType {
        public static final String REQUEST_TYPE_GET = "GET";
        public static final String REQUEST_TYPE_POST = "POST";
    }

    /**
     * Resolves the API host for the load-time country, then passes it with the action and
     * SERVER_ADDRESS_EX_KEY to UToolsUtils.getServerAddress for the final address; getResponse
     * calls this with an empty action to match server requests.
     */
    public static String getServerAddress(String action, Context mContext) {
        String serverAddress = UpgradeServerAddress.getApiHost(mContext, COUNTRY_CODE);
        return UToolsUtils.getServerAddress(serverAddress, action, SERVER_ADDRESS_EX_KEY);
    }

    public static String getBaseCommonUrl(Context appContext) {
        return getBaseCommonUrl(appContext, false);
    }

    /**
     * Collects the shared fields into a HashMap and joins them as key=value pairs, so the order of
     * pairs in the result is not fixed. When isDegrade is true, emmcid is left out. Fields that
     * are added only on condition (dModel, cuFlag, scy and the collection block) simply don't
     * appear when their check fails.
     */
    public static String getBaseCommonUrl(final Context appContext, boolean isDegrade) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("model", VersionUtils.getModelRo());
        String updateModel = VersionUtils.getUpdateModel();
        if (!TextUtils.isEmpty(updateModel)) {
            params.put("dModel", updateModel);
        }
        params.put("imei", VersionUtils.getIMEI(appContext));
        if (APIVersionUtils.isPad()) {
            // 平板用户上送snp，大小写需注意
            params.put("snp", VersionUtils.getSn());
        } else {
            // 保留机器序列号后5位
            params.put("s_n", VersionUtils.getSnLastFive());
        }
        params.put("dType", VersionUtils.getDeviceType());
        params.put("version", VersionUtils.composeVersionString());
        params.put("public_model", VersionUtils.getPublicModel());//手机机型标识
        params.put("cy", VersionUtils.getCountryRegion());//国家码
        params.put("cu", VersionUtils.getCustomizeComercial());//运营商客制化信息
        params.put("vgcSwVer", VersionUtils.getVgcSoftVersion()); //返回vgc软件版本号
        params.put("vgcCu", VersionUtils.getVgcOrDevicePolicyCustomize(appContext));
        params.put("hasVgc", VersionUtils.iSVgc() ? 1 : 0);
        int cuFlag = VersionUtils.getCuFlag();
        // -1 from getCuFlag means no flag, and then the key is omitted entirely.
        if (cuFlag != -1)
            params.put("cuFlag", cuFlag);
        params.put("elapsedtime", VersionUtils.getElapsedTime());
        params.put("st1", VersionUtils.getSim1InsertTime(appContext));
        params.put("st2", VersionUtils.getSim2InsertTime(appContext));

        if (!isDegrade) {
            params.put("emmcid", VersionUtils.getEmmcId());
        }
        params.put("fullVer", VersionUtils.getFullVersion());
        if (CountryCodeCheckUtils.isSalesModel()) { // 销售机型，加上存储的国家码
            params.put("scy", CountryCodeCheckUtils.getSavedCountryCode(appContext));
        }
        params.put("si", VersionUtils.getPropCountryRegionSim());
        params.put("ne", VersionUtils.getPropCountryRegionNet());
        params.put("ch", VersionUtils.getPropCountryRegionUserChoose());

        if (DataCollectionUtils.shouldExportCollection(appContext)) {
            params.put("oem", VersionUtils.getOEM());
            params.put("sdkVersion", Build.VERSION.SDK_INT);
            params.put("romVersion", VersionUtils.getROMVersion());
            params.put("oemProjects", VersionUtils.getOEMProjects());
            params.put("battery", CommonUtils.getElectricQuantity(appContext));
            params.put("isCharge", CommonUtils.isCharging(appContext));
            params.put("occurTime", CommonUtils.getCurrentTime());
            params.put("verName", CommonUtils.getPackageVersionName(appContext));
            params.put("verCode", CommonUtils.getPackageVersionCode(appContext));
        }
        params.put("sf", VersionUtils.getSimInsertNum(appContext));
        params.put("sn1", VersionUtils.getSim1OperatorName(appContext));
        params.put("sn2", VersionUtils.getSim2OperatorName(appContext));
        params.put("nt", VersionUtils.getConnectionType(appContext));
        params.put("sm1", VersionUtils.getSim1Type(appContext));
        params.put("sm2", VersionUtils.getSim2Type(appContext));
        params.put("srm1", VersionUtils.getSim1NetState(appContext));
        params.put("srm2", VersionUtils.getSim2NetState(appContext));
        params.put("gn", VersionUtils.getGN());

        // 校验包信息,透传给服务端
        params.put("newActiveVer", CommonUtils.getCheckedVersion(appContext, "ota_pacakge", true));
        params.put("newPassiveVer", CommonUtils.getCheckedVersion(appContext, "ota_pacakge", false));
        params.put("vgcNewActiveVer", CommonUtils.getCheckedVersion(appContext, "vgc_package", true));
        params.put("vgcNewPassiveVer", CommonUtils.getCheckedVersion(appContext, "vgc_package", false));

        // Every value is URL-encoded as UTF-8, and a null value is sent as the literal text
        // "null". Each pair is prefixed with "&", and substring(1) drops the first one, so the
        // result has no leading "&" (for example "model=X&imei=Y"). The map is never empty because
        // "model" is always put.
        Set<String> keys = params.keySet();
        StringBuilder paramsEncoder = new StringBuilder();
        try {
            for (String key : keys) {
                Object value = params.get(key);
                paramsEncoder.append("&").append(key).append("=");
                paramsEncoder.append(URLEncoder.encode(String.valueOf(value == null ? "null" : value), HttpUtils.METHOD_ENCODE));
            }
            String paramsString = paramsEncoder.substring(1);
            return paramsString;
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "get base common url excetpion " + e.getMessage());
            return null;
        }
    }

    public static String getBaseUrl(Context appContext) {
        return getBaseUrl(appContext, false);
    }

    /**
     * Works by simple concatenation: the common part has no leading "&" and each getEncoderString
     * piece begins with one, giving "model=...&hwVer=...&swVer=...&language=...". Builds where
     * ISEXPORT is false also get ms, mtype and radiotype.
     */
    public static String getBaseUrl(Context appContext, boolean isDegrade) {
        String baseUrl = getBaseCommonUrl(appContext, isDegrade) + getEncoderString("hwVer",
                VersionUtils.getHardwareVersion()) + getEncoderString("swVer", VersionUtils.getSoftVersion())
                + getEncoderString("language", CommonUtils.getLanguage());

        if (!ConstantsUtils.ISEXPORT) {
            // 国内版需要采集的信息
            baseUrl += getEncoderString("ms", VersionUtils.getDefaultDataPhoneId(appContext));
            baseUrl += getEncoderString("mtype", VersionUtils.getEntry());
            baseUrl += getEncoderString("radiotype", VersionUtils.getRadioType());

        }
        return baseUrl;
    }

    /**
     * Unlike getBaseCommonUrl, the key order here is fixed. If any step throws (for example
     * URLEncoder.encode rejecting a null value), appending stops and whatever was already built is
     * returned.
     */
    public static String getBetaBaseParams(Context context) {
        StringBuilder params = new StringBuilder();
        try {
            params.append("model=").append(URLEncoder.encode(VersionUtils.getModelRo(), HttpUtils.METHOD_ENCODE));
            params.append("&hwVer=").append(URLEncoder.encode(VersionUtils.getHardwareVersion(), HttpUtils.METHOD_ENCODE));
            params.append("&swVer=").append(URLEncoder.encode(VersionUtils.getSoftVersion(), HttpUtils.METHOD_ENCODE));
            params.append("&cy=").append(URLEncoder.encode(VersionUtils.getCountryRegion(), HttpUtils.METHOD_ENCODE));
            params.append("&cu=").append(URLEncoder.encode(VersionUtils.getCustomizeComercial(), HttpUtils.METHOD_ENCODE));
            params.append("&vgcCu=").append(
                    URLEncoder.encode(VersionUtils.getVgcOrDevicePolicyCustomize(context),
                            HttpUtils.METHOD_ENCODE));
            params.append("&imei=").append(URLEncoder.encode(VersionUtils.getIMEI(context), HttpUtils.METHOD_ENCODE));
        } catch (Exception e) {
            LogUtils.i(TAG, "getBetaBaseParams error. " + e.getMessage());
        }
        return params.toString();
    }

    /**
     * Encrypts the fixed-order beta parameters and sends them as the single jvq_param value.
     */
    public static String getDegradeParams(Context context) {
        return "jvq_param=" + SecurityUtils.encryptUrlParams(context, getBetaBaseParams(context));
    }

    /**
     * Appends "&key=encodedValue" to url; if encoding fails, url is returned unchanged.
     * String.valueOf turns a null value into "null" and booleans into "true" or "false".
     */
    public static String getEncoderString(String url, String key, Object value) {
        try {
            url += "&" + key + "=" + URLEncoder.encode(String.valueOf(value), HttpUtils.METHOD_ENCODE);
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "get encoder string exception " + e.getMessage());
        }
        return url;
    }

    /**
     * Yields a fragment with a leading "&", e.g. ("isFull", 1) gives "&isFull=1", ready to
     * concatenate onto an existing query.
     */
    public static String getEncoderString(String key, Object value) {
        return getEncoderString("", key, value);
    }

    /**
     * Encodes only the value, with no key or "&"; returns an empty string if encoding fails.
     */
    public static String getEncoderString(String value) {
        String params = "";
        try {
            params = URLEncoder.encode(String.valueOf(value), HttpUtils.METHOD_ENCODE);
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "get encoder string exception " + e.getMessage());
        }
        return params;
    }

    public static String getUpdateRequestUrl(Context mContext) {
        return getServerAddress(HttpUtils.UPDATE_REQUEST_API, mContext);
    }

    /**
     * isMan is 0 for a manual check and 1 otherwise. disDownable is sent only for a full update on
     * a virtual A/B device. checkTrige and isstlifeover are sent only when
     * RegionUtils.isDisabled() is false, and countrycode only on export builds. checkTrigeType is
     * sent in its String.valueOf form.
     */
    public static String getUpdateRequestParams(Context appContext,
                                                boolean isManualUpdate, boolean isFullUpdate, BaseFrameUtils.CheckTrigeType checkTrigeType, boolean disDownable) {
        String url = getBaseUrl(appContext);
        url += getEncoderString("isMan", String.valueOf(isManualUpdate ? 0 : 1));
        url += getEncoderString("isFull", isFullUpdate ? 1 : 0);
        url += getEncoderString("protocalversion", HttpUtils.UPDATE_REQUEST_PROTOCOL_VERSION);
        if (isFullUpdate) {
            if (InstallUtils.isVirtualAbEnabled()) {
                url += getEncoderString("disDownable", disDownable ? 1 : 0);
            }
        }
        if (!RegionUtils.isDisabled()) {
            url += getEncoderString("checkTrige", checkTrigeType);
            // 当前手机是否是ST 生命结束版本
            url += getEncoderString("isstlifeover", CommonUtils.isStLifeOver());
        }
        if (ConstantsUtils.ISEXPORT) {
            url += getEncoderString("countrycode", VersionUtils.getCountryRegion());
        }
        // 进行加密处理
        String encryptUrl = SecurityUtils.encryptUrlParams(appContext, url);
        // A null result or one containing "EncryptException" counts as an encryption failure. In
        // that case the unencrypted simple parameters (which start with "&") are returned,
        // followed by the encryption result text.
        if (encryptUrl != null && !encryptUrl.contains("EncryptException")) {
            return "jvq_param=" + encryptUrl;
        }
        return getSimpleParams(appContext) + encryptUrl;
    }

    /**
     * Extends the base query with the download context and the stored download_retry_times counter
     * (0 if unset), then encrypts it the same way as getUpdateRequestParams, with the same
     * fallback.
     */
    public static String getDlRequestParams(Context appContext, String url,
                                            String vgcOrPatchVer, boolean isVgc, String downloadType,
                                            boolean isPacakgeActive, long timeToUptouch, boolean isUseNewLibPatchTool) {
        String baseUrl = getBaseUrl(appContext);
        if (url != null && url.contains("?")) {
            int start = url.indexOf("?");
            if (start > 0 && start < url.length()) {
                baseUrl += "&" + url.substring(start + 1);
            }
        }
        baseUrl += getEncoderString("upversion", vgcOrPatchVer);
        baseUrl += getEncoderString("dlrequest", isVgc ? "1" : "0");
        baseUrl += getEncoderString("downloadType", downloadType);
        baseUrl += getEncoderString("isPacakgeActive", isPacakgeActive ? "1" : "0");
        baseUrl += getEncoderString("timeToUptouch", timeToUptouch);
        baseUrl += getEncoderString("httpsSupport", 1); // 用于客户端https支持情况
        baseUrl += getEncoderString("isTrialVersion", isUseNewLibPatchTool);
        baseUrl += getEncoderString("retry", PrefsUtils.getInt(appContext, "download_retry_times", 0));
        if (ConstantsUtils.ISEXPORT) {
            baseUrl += getEncoderString("countrycode", VersionUtils.getCountryRegion());
        }
        // 进行加密处理
        String encryptUrl = SecurityUtils.encryptUrlParams(appContext, baseUrl);
        if (encryptUrl == null || encryptUrl.contains("EncryptException")) {
            return getSimpleParams(appContext) + encryptUrl;
        }
        return "jvq_param=" + encryptUrl;
    }

    /**
     * The whole URL is encrypted first; on export builds "&countrycode=..." is then appended
     * outside the encrypted part.
     */
    public static String getEncryptUrl(Context mContext, String dlUrl) {
        dlUrl = SecurityUtils.encryptUrl(mContext, dlUrl);
        if (ConstantsUtils.ISEXPORT) {
            return getEncoderString(dlUrl, "countrycode", VersionUtils.getCountryRegion());
        }
        return dlUrl;
    }

    public static String getResponse(Context context, String request) {
        return getResponse(context, request, null, RequestType.REQUEST_TYPE_GET);
    }

    /**
     * Returns the response body, or ERROR_CONNECT_TO_SERVER if the URL can't be opened, the method
     * name is rejected, or any I/O step fails. A type other than GET or POST sets neither doOutput
     * nor doInput and relies on setRequestMethod to accept it.
     */
    public static String getResponse(Context context, String request, String params, String type) {
        StringBuffer responseBuffer = new StringBuffer();
        HttpURLConnection connection = getURLConnection(request);
        if (connection == null) {
            return ERROR_CONNECT_TO_SERVER;
        }
        if (RequestType.REQUEST_TYPE_POST.equals(type)) {
            connection.setDoOutput(true);
        } else if (RequestType.REQUEST_TYPE_GET.equals(type)) {
            connection.setDoInput(true);
        }

        try {
            connection.setRequestMethod(type);
        } catch (Exception e) {
            LogUtils.e(TAG, "getResponse error 1: " + e.getMessage());
            return ERROR_CONNECT_TO_SERVER;
        }
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Content-Type", "text/plain");
        connection.setRequestProperty("accept", "*/*");
        connection.setRequestProperty("Connection", "close");
        // 连接超时
        connection.setConnectTimeout(6 * 1000);
        // 读取超时
        connection.setReadTimeout(20 * 1000);
        // All streams start as null so the finally block can close whichever ones were actually
        // opened before a failure.
        DataOutputStream dos = null;
        InputStream inStrm = null;
        InputStreamReader inStrmRdr = null;
        BufferedReader bufRdr = null;
        try {
            // A body is written only for POST with non-empty params. writeBytes keeps only the low
            // byte of each char, so params should already be ASCII, for example URL-encoded or
            // encrypted text.
            if (!TextUtils.isEmpty(params) && RequestType.REQUEST_TYPE_POST.equals(type)) {
                dos = new DataOutputStream(connection.getOutputStream());
                dos.writeBytes(params);
                dos.flush();
                dos.close();
            }
            inStrm = connection.getInputStream();
            inStrmRdr = new InputStreamReader(inStrm);
            bufRdr = new BufferedReader(inStrmRdr);
            String tmpStr;
            // readLine strips line terminators, so a multi-line body comes back joined with no
            // newlines.
            while ((tmpStr = bufRdr.readLine()) != null) {
                responseBuffer.append(tmpStr);
            }
            return responseBuffer.toString();
        } catch (Exception e) {
            LogUtils.e(TAG, "getResponse error 2: " + e.getMessage());
            // Only timeouts on requests to the updater's own server address increase the
            // dc_check_result_time_out counter; timeouts against other hosts are just logged.
            if (e instanceof SocketTimeoutException && request.contains(getServerAddress("", context))) {
                LogUtils.i(TAG, "SocketTimeoutException");
                DataCollectionUtils.incrementPrefCounter(context,
                        "dc_check_result_time_out");
            }
        } finally {
            CommonUtils.closeStream(dos);
            CommonUtils.closeStream(inStrm);
            connection.disconnect();
            CommonUtils.closeStream(inStrmRdr);
            CommonUtils.closeStream(bufRdr);
        }
        return ERROR_CONNECT_TO_SERVER;
    }

    /**
     * openConnection does not contact the server, so a non-null result only means the URL parsed
     * and produced an HTTP connection. A malformed URL, or one that yields a non-HTTP connection
     * (the cast failure is caught), returns null.
     */
    public static HttpURLConnection getURLConnection(String url) {
        HttpURLConnection connection = null;
        try {
            URL east_url = new URL(url);
            try {
                connection = (HttpURLConnection) east_url.openConnection();
            } catch (Exception e) {
                LogUtils.e(TAG, "getResponse error 4: " + e.getMessage());
                return connection;
            }
        } catch (MalformedURLException e) {
            LogUtils.e(TAG, "getResponse error 3: " + e.getMessage());
            return connection;
        }
        return connection;
    }

    /**
     * getResponseCode sends the request itself, using default settings and no timeouts set here.
     * -1 means no connection object or a failed request.
     */
    public static int getURLResponseCode(String url) {
        int responseCode = -1; // -1:未获取到响应码
        HttpURLConnection connection = getURLConnection(url);
        if (connection != null) {
            try {
                responseCode = connection.getResponseCode();
            } catch (Exception e) {
                LogUtils.e(TAG, "get url response code exception " + e.getMessage());
            }
        }
        return responseCode;
    }

    // 获取301/302重定向之后的URL
    public static String getRealUrlIfRedirect(String url) {
        HttpURLConnection connection = getURLConnection(url);
        if (connection == null) {
            return url;
        }
        // Redirects must be turned off before getHeaderField, which sends the request; otherwise
        // the 301 or 302 would be followed and its Location header would never be seen. If there
        // is no Location header, the input URL is returned unchanged.
        connection.setInstanceFollowRedirects(false);// 禁止重定向
        String location = connection.getHeaderField("Location");
        connection.getHeaderField("");
        if (location != null) {
            return location;
        }
        return url;
    }

    /**
     * Reading the header sends a request with default settings. An empty string means no
     * connection or no v_server header.
     */
    public static String getUrlHostIP(String url) {
        HttpURLConnection connection = getURLConnection(url);
        if (connection == null) {
            return "";
        }
        String host = connection.getHeaderField("v_server");
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return "";
    }

    /**
     * Resolves the URL's host through DNS and returns its address text; any parse or lookup
     * failure gives an empty string.
     */
    public static String getUrlIPaddress(String url) {
        String ip = "";
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            ip = Inet4Address.getByName(host).getHostAddress();
        } catch (Exception e) {
            LogUtils.e(TAG, "getUrlIPaddress exception:" + e.getMessage());
        }
        return ip;
    }

    /**
     * Plain-text fallback used when encryption fails: model, app version name and version string,
     * each encoded and each starting with "&".
     */
    public static String getSimpleParams(Context appContext) {
        String params = "";
        params += getEncoderString("model", VersionUtils.getModelRo());
        params += getEncoderString("verName", CommonUtils.getPackageVersionName(appContext));
        params += getEncoderString("version", VersionUtils.composeVersionString());
        return params;
    }

    public static String getUrlFromGet(String getUrl) {
        if (getUrl != null && getUrl.contains("/pk/redir")) {
            int start = getUrl.indexOf("/pk/redir");
            if (start > 0) {
                return getUrl.substring(0, start) + "/pk/redirPost.do";
            }
        }
        return null;
    }

    /**
     * Decrypts the server reply and returns its "data" field as a string. Returns null if
     * decryption gives an empty result, the key is absent or the JSON fails to parse.
     */
    public static String getDlRedir(Context mContext, String response) {
        String dlRedir = null;
        String result = SecurityUtils.decryptResponse(mContext, response);
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                if (object.has("data")) {
                    dlRedir = object.getString("data");
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "getDlRedi exception " + e.getMessage());
            }
        }
        return dlRedir;
    }

    /**
     * Does nothing if either the URL or the target path is empty. Otherwise it deletes any
     * existing target first so a new copy is never appended to old content, then streams the body
     * in 1 KB chunks with the same timeouts as getResponse. Failures are only logged: the method
     * returns nothing, and bytes written before the error remain in the target file.
     */
    public static void downloadFile(String fileUrl, String targetPath, String name) {
        if (!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(targetPath)) {
            LogUtils.i(TAG, name + Thread.currentThread());
            LogUtils.i(TAG, name + " fileUrl:" + fileUrl + ", targetPath:" + targetPath);
            File targetFile = new File(targetPath);
            IOUtils.deleteFileImpl(targetFile); // 先尝试删除
            InputStream inStrm = null;
            FileOutputStream output = null;
            try {
                URL url = new URL(fileUrl);
                URLConnection conn = url.openConnection();
                // 连接超时
                conn.setConnectTimeout(6 * 1000);
                // 读取超时
                conn.setReadTimeout(20 * 1000);
                inStrm = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                output = new FileOutputStream(targetPath);
                while ((len = inStrm.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                LogUtils.i(TAG, name + " finished");
            } catch (Exception e) {
                LogUtils.e(TAG, name + " download:" + fileUrl + "\n" + e.getMessage());
            } finally {
                CommonUtils.closeStream(output);
                CommonUtils.closeStream(inStrm);
            }
        }
    }
}
