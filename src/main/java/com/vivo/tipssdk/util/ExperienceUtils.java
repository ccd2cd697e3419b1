/*
 * Turns a JSON payload string into a ContentInfo with an optional IntentInfo (jump target) and
 * RecallInfo (install source), then checks, opens or installs that target. Each public entry point
 * reparses the string and acts only when the parsed type and id equal the caller's. Checks and
 * launchers branch on the jump-type string "0" to "3": activity, broadcast, service or card. Each
 * branch tries, in order, an intent parsed from the URI, then an action-based intent, then a
 * package/component intent. Show and install outcomes go to StatisticsReporter; the class holds no
 * state and relies on the TipsSdk, FileCacheManager and StatisticsReporter singletons.
 */
package com.vivo.tipssdk.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.vivo.tipssdk.ResIds;
import com.vivo.tipssdk.TipsSdk;
import com.vivo.tipssdk.cache.FileCacheManager;
import com.vivo.tipssdk.data.bean.ContentInfo;
import com.vivo.tipssdk.data.bean.IntentInfo;
import com.vivo.tipssdk.data.bean.RecallInfo;
import com.vivo.tipssdk.statistics.StatisticsReporter;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExperienceUtils {
    private static final String TAG = "ExperienceUtils";

    /**
     * Jump-type codes compared against IntentInfo.getType(), which convertToContentInfo fills with
     * String.valueOf(optInt("jumpType")). A missing jumpType therefore becomes "0" and is handled
     * as an activity jump.
     */
    private static final String JUMP_TYPE_ACTIVITY = "0";
    private static final String JUMP_TYPE_BROADCAST = "1";
    private static final String JUMP_TYPE_SERVICE = "2";
    private static final String JUMP_TYPE_HIBOARD = "3";

    /**
     * When an activity jump has this action together with the package in GALLERY_PACKAGE_NAME, it
     * is routed to image editing of a cached file rather than a normal activity start.
     */
    private static final String TIPS_EDIT_ACTION = "com.vivo.Tips.EDIT";
    private static final String GALLERY_PACKAGE_NAME = "com.vivo.gallery";

    /**
     * Returns 0, 1 or 2. It returns 1 when the jump target is usable. It returns 2 when the target
     * is not usable, showInstall is true and isAppUninstalled says the recall app is missing but
     * can be installed. It returns 0 in every other case, including unparsable data or a type/id
     * mismatch. Statistics are reported whatever the outcome.
     */
    public static int showExperienceType(int type, int id, String data, boolean showInstall, boolean shouldDownload) {
        int showType = 0;
        ContentInfo contentInfo = convertToContentInfo(data);
        if (contentInfo != null && contentInfo.getType() == type && contentInfo.getId() == id) {
            LogUtil.info(TAG, "showExperienceType contentInfo type:" + type + "  id:" + id);
            // openExperience only checks availability here; it launches nothing. For the
            // gallery-edit case it also has FileCacheManager prepare the template file, passing
            // shouldDownload through.
            if (contentInfo.getIntentInfo() != null &&
                    openExperience(TipsSdk.getInstance().getAppContext(), contentInfo.getIntentInfo(),
                            contentInfo.getIntentInfo().getType(), shouldDownload)) {
                showType = 1;
            } else {
                // 当前可跳转设置不可用，检查是否可以安装
                if (showInstall && contentInfo.getRecallInfo() != null &&
                        isAppUninstalled(TipsSdk.getInstance().getAppContext(), contentInfo.getRecallInfo().getThirdAppId(),
                                contentInfo.getRecallInfo().getAppPackage(), contentInfo.getRecallInfo().getRecallFlag(),
                                AppInfoHelper.getApkPath(contentInfo.getRecallInfo().getAppPackage()))) {
                    showType = 2;
                }
            }
        }
        // Runs even when contentInfo is null or mismatched; title and id are then reported as
        // empty strings.
        reportShowStatistics(type, id, showType, contentInfo);
        LogUtil.info(TAG, "showExperienceType:" + showType);
        return showType;
    }

    /**
     * Returns null for empty input or malformed JSON. Absent fields fall back to the opt*
     * defaults, 0 for ints and "" for strings. So a payload with no "id" key only matches a caller
     * id of 0. The intent and recall objects are set only when their JSON objects are present.
     */
    private static ContentInfo convertToContentInfo(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(data);
            ContentInfo contentInfo = new ContentInfo();
            int id = object.optInt("id");
            int type = object.optInt("type");
            contentInfo.setId(id);
            contentInfo.setType(type);
            contentInfo.setTitle(object.optString("title"));
            contentInfo.setBaseUrl(object.optString("baseUrl"));
            JSONObject intentObject = object.optJSONObject("intentInfo");
            if (intentObject != null) {
                IntentInfo intentInfo = new IntentInfo();
                intentInfo.setAction(intentObject.optString("intentAction"));
                intentInfo.setCategory(intentObject.optString("intentCategory"));
                intentInfo.setPackageName(intentObject.optString("jumpPackage"));
                intentInfo.setComponentName(intentObject.optString("jumpPage"));
                intentInfo.setPermission(intentObject.optString("jumpPermission"));
                intentInfo.setIntentUri(intentObject.optString("intentExtra"));
                // Only a jumpApp value of exactly 1 marks the target available. The
                // isIntentAvailable, isServiceIntentAvailable and isBroadcastAvailable checks
                // return false without it. The start/send launchers do not consult this flag.
                intentInfo.setAvailable(intentObject.optInt("jumpApp") == 1);
                intentInfo.setType(String.valueOf(intentObject.optInt("jumpType")));
                // The template picture URI is stored already joined to baseUrl by
                // TipsUtil2.joinUrl. The gallery-edit path later uses it as the FileCacheManager
                // key.
                intentInfo.setFileUri(TipsUtil2.joinUrl(contentInfo.getBaseUrl(),
                        (intentObject.optString("templatePicUri"))));
                intentInfo.setsDataFilled(true);
                contentInfo.setIntentInfo(intentInfo);
            }
            JSONObject downloadObject = object.optJSONObject("recallInfo");
            if (downloadObject != null) {
                RecallInfo recallInfo = new RecallInfo();
                recallInfo.setRecallFlag(downloadObject.optInt("recallFlag"));
                recallInfo.setAppPackage(downloadObject.optString("appPackage"));
                recallInfo.setThirdAppId(downloadObject.optString("thirdAppId"));
                recallInfo.setThirdParam(downloadObject.optString("thirdParam"));
                contentInfo.setRecallInfo(recallInfo);
            }
            LogUtil.info(TAG, "convertData2ContentInfo type:" + type + " id:" + id);
            return contentInfo;
        } catch (JSONException e) {
            LogUtil.info(TAG, "convertData2ContentInfo error:" + e.toString());
        }
        return null;
    }

    /**
     * The recall package takes priority over the intent's package. If a RecallInfo exists with an
     * empty appPackage, the result is "" and the intent package is not used. A mismatch or parse
     * failure also yields "".
     */
    public static String pickUpPackageName(int type, int id, String data) {
        String packageName = "";
        ContentInfo contentInfo = convertToContentInfo(data);
        if (contentInfo != null && contentInfo.getType() == type && contentInfo.getId() == id) {
            LogUtil.info(TAG, "pickUpPackageName contentInfo type:" + type + "  id:" + id);
            RecallInfo downloadInfo = contentInfo.getRecallInfo();
            if (downloadInfo != null) {
                packageName = downloadInfo.getAppPackage();
            } else {
                IntentInfo intentInfo = contentInfo.getIntentInfo();
                if (intentInfo != null) {
                    packageName = intentInfo.getPackageName();
                }
            }
        }
        LogUtil.info(TAG, "pickUpPackageName packageName:" + packageName);
        return packageName;
    }

    /**
     * Adds a flag pair derived from showType. For example, showType 2 gives has_sufbtn "0" and
     * install_button_is_show "1". Only type 1 also records jmp_pkg, chosen with the same
     * recall-first rule as pickUpPackageName. Types other than 1 and 2 build the map but report
     * nothing.
     */
    private static void reportShowStatistics(int type, int id, int showType, ContentInfo contentInfo) {
        Map<String, String> stats = new HashMap<>();
        stats.put("title", contentInfo != null ? contentInfo.getTitle() : "");
        stats.put("id", contentInfo != null ? String.valueOf(contentInfo.getId()) : "");
        stats.put("has_sufbtn",
                String.valueOf(showType == 1 ? 1 : 0));
        stats.put("install_button_is_show",
                String.valueOf(showType == 2 ? 1 : 0));
        stats.put("e_from", TipsUtil.getPackageName());
        String packageName = "";
        if (contentInfo != null && contentInfo.getType() == type && contentInfo.getId() == id) {
            LogUtil.info(TAG, "pickUpPackageName contentInfo type:" + type + "  id:" + id);
            RecallInfo downloadInfo = contentInfo.getRecallInfo();
            if (downloadInfo != null) {
                packageName = downloadInfo.getAppPackage();
            } else {
                IntentInfo intentInfo = contentInfo.getIntentInfo();
                if (intentInfo != null) {
                    packageName = intentInfo.getPackageName();
                }
            }
        }
        switch (type) {
            case 1:
                stats.put("jmp_pkg", packageName);
                StatisticsReporter.getInstance().report("S714|2|1|7",
                        1, stats);
                break;
            case 2:
                StatisticsReporter.getInstance().report("S714|1|1|7",
                        1, stats);
                break;
        }
    }

    /**
     * pkgInstallType is -1 for the availability/launch path, 0 for the app-store path and 1 for
     * the local-APK path. The recall package is recorded only for 0 or 1, and the intent package
     * only for -1. For example, a call with -1 and a RecallInfo present skips the first branch and
     * records the intent's package. Unlike the show report, jmp_pkg is set for every type.
     */
    private static void reportInstallStatistics(int type, int id, boolean installed, ContentInfo contentInfo,
                                                int pkgInstallType) {
        Map<String, String> stats = new HashMap<>();
        stats.put("title", contentInfo != null ? contentInfo.getTitle() : "");
        stats.put("id", contentInfo != null ? String.valueOf(contentInfo.getId()) : "");
        stats.put("status", String.valueOf(installed ? 1 : 0));
        stats.put("pkg_install_type", String.valueOf(pkgInstallType));
        stats.put("e_from", TipsUtil.getPackageName());
        String packageName = "";
        if (contentInfo != null && contentInfo.getType() == type && contentInfo.getId() == id) {
            LogUtil.info(TAG, "pickUpPackageName contentInfo type:" + type + "  id:" + id);
            RecallInfo downloadInfo = contentInfo.getRecallInfo();
            if (downloadInfo != null && (pkgInstallType == 0 || pkgInstallType == 1)) {
                packageName = downloadInfo.getAppPackage();
            } else {
                IntentInfo intentInfo = contentInfo.getIntentInfo();
                if (intentInfo != null && pkgInstallType == -1) {
                    packageName = intentInfo.getPackageName();
                }
            }
        }
        stats.put("jmp_pkg", packageName);
        switch (type) {
            case 1:
                StatisticsReporter.getInstance().report("S714|2|2|122",
                        1, stats);
                break;
            case 2:
                StatisticsReporter.getInstance()
                        .report("S714|1|1|122", 1, stats);
                break;
        }
    }

    /**
     * Looks up rows in the card content provider whose type column equals cardId; any row counts
     * as present. Any exception, such as a missing provider or a denied query, yields false. The
     * finally block closes the cursor on every path.
     */
    private static boolean isHiboardCardExist(Context ctx, int cardId) {
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = Uri.parse("content://com.vivo.hiboard/cards");
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = cr.query(uri, null, "type=?", new String[]{String.valueOf(cardId)}, null);
            result = cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            LogUtil.error(TAG, "e = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtil.verbose(TAG, "isHiboardCardIsExist = " + result);
        return result;
    }

    /**
     * Callers pass only non-empty strings, since trim() on null would throw. The selector is
     * dropped and all URI-grant flags are masked out. As a result, an intent built from payload
     * text resolves only on its own fields and carries no URI permission grants when launched.
     */
    private static Intent parseIntentUri(String intentUri) throws URISyntaxException {
        Intent intent = Intent.parseUri(intentUri.trim(), 0);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }

    /**
     * Despite its name, this launches the target through openByIntentType and returns whether the
     * launch succeeded. It returns false when there is no IntentInfo or the type/id do not match.
     * The result is reported as an install statistic with pkgInstallType -1.
     */
    public static boolean isExperienceAvailable(Context context, int type, int id, String vivoJGData) {
        ContentInfo contentInfo = convertToContentInfo(vivoJGData);
        boolean available = false;
        if (contentInfo != null && contentInfo.getId() == id && contentInfo.getType() == type) {
            if (contentInfo.getIntentInfo() != null) {
                available = openByIntentType(context, contentInfo.getIntentInfo(), contentInfo.getIntentInfo().getType());
            }
        }
        reportInstallStatistics(type, id, available, contentInfo, -1);

        return available;
    }

    /**
     * Returns true at the first of three intents that resolves: the parsed URI intent, then an
     * intent carrying action, category and package, then a package/component intent. A malformed
     * URI is logged and the next stage is tried.
     */
    public static boolean isIntentAvailable(Context context, IntentInfo intentInfo) {
        if (intentInfo == null) {
            return false;
        }
        if (!intentInfo.isAvailable()) {
            return false;
        }
        String action = intentInfo.getAction();
        String category = intentInfo.getCategory();
        String packageName = intentInfo.getPackageName();
        String className = intentInfo.getComponentName();
        String intentUri = intentInfo.getIntentUri();
        if (intentUri != null && !intentUri.equals("")) {
            try {
                Intent intentForUri = parseIntentUri(intentUri);
                if (intentForUri != null && IntentUtils.isIntentAvailable(context, intentForUri)) {
                    LogUtil.verbose(TAG, "intentForUri is Avaliable");
                    return true;
                }
            } catch (URISyntaxException e) {
                LogUtil.error(TAG, "e = " + e.getMessage());
            }
        }
        Intent intentForAction = new Intent();
        if (action != null && !action.equals("")) {
            intentForAction.setAction(action);
        }
        if (category != null && !category.equals("")) {
            intentForAction.addCategory(category);
        }
        if (packageName != null && !packageName.equals("")) {
            intentForAction.setPackage(packageName);
        }
        // An empty action skips the action check entirely, because an intent restricted only by
        // package would otherwise count as available. The component is set only when both package
        // and class are non-empty; with a class but no package, the last intent is empty.
        if (action == null || action.equals("") || !IntentUtils.isIntentAvailable(context, intentForAction)) {
            Intent intentForComponent = new Intent();
            if (packageName != null && !packageName.equals("")) {
                intentForComponent.setPackage(packageName);
            }
            if (className != null && !className.equals("")) {
                if (packageName != null && !packageName.equals("")) {
                    ComponentName componentName = new ComponentName(packageName, className);
                    intentForComponent.setComponent(componentName);
                }
            }
            if (IntentUtils.isIntentAvailable(context, intentForComponent)) {
                LogUtil.verbose(TAG, "intentForComponent is Avaliable");
                return true;
            }
            return false;
        }
        LogUtil.verbose(TAG, "intentForAction is Avaliable");
        return true;
    }

    /**
     * Performs the launch, unlike openExperience, which only checks. A type outside "0" to "3"
     * falls through the switch and returns false. The gallery-edit pair is routed to
     * editImageInGallery before any generic activity start.
     */
    public static boolean openByIntentType(Context context, IntentInfo intentInfo, String type) {
        boolean available = false;
        switch (type) {
            case JUMP_TYPE_ACTIVITY:
                if (TextUtils.equals(intentInfo.getAction(), TIPS_EDIT_ACTION)
                        && TextUtils.equals(intentInfo.getPackageName(), GALLERY_PACKAGE_NAME)) {
                    available = editImageInGallery(context, intentInfo.getFileUri());
                } else {
                    available = startActivityIntent(context, intentInfo);
                }
                break;
            case JUMP_TYPE_BROADCAST:
                available = sendBroadcastIntent(context, intentInfo);
                break;
            case JUMP_TYPE_SERVICE:
                available = startServiceIntent(context, intentInfo);
                break;
            case JUMP_TYPE_HIBOARD:
                available = launchHiboardCard(context, intentInfo);
                break;
        }
        return available;
    }

    /**
     * The permission named in the payload is checked with IntentUtils.hasPermission before any
     * branch, and a failure returns false. For the card type only host support is checked; whether
     * the specific card exists is not. In the gallery-edit case, the file must be in the cache and
     * shareable.
     */
    public static boolean openExperience(Context context, IntentInfo intentInfo, String type, boolean shouldDownload) {
        if (intentInfo == null || context == null) {
            return false;
        }
        if (!IntentUtils.hasPermission(intentInfo.getPermission())) {
            return false;
        }
        boolean available = false;
        switch (type) {
            case JUMP_TYPE_ACTIVITY:
                if (TextUtils.equals(intentInfo.getAction(), TIPS_EDIT_ACTION) &&
                        TextUtils.equals(intentInfo.getPackageName(), GALLERY_PACKAGE_NAME)) {
                    FileCacheManager.getInstance().prepareFile(intentInfo.getFileUri(), shouldDownload);
                    available = canShareFile(context, intentInfo.getFileUri());
                } else {
                    available = isIntentAvailable(context, intentInfo);
                }
                break;
            case JUMP_TYPE_BROADCAST:
                available = isBroadcastAvailable(context, intentInfo);
                break;
            case JUMP_TYPE_SERVICE:
                available = isServiceIntentAvailable(context, intentInfo);
                break;
            case JUMP_TYPE_HIBOARD:
                available = IntentUtils.isHiboardSupported(context);
                break;
        }
        return available;
    }

    /**
     * From API 24 (N) the file is exposed through FileProvider with authority "<host app
     * package>.sdk.FileProvider" and a read grant. That authority must match the provider declared
     * for the app. Older releases get a plain file URI. NEW_TASK is set because the context need
     * not be an Activity.
     */
    public static boolean installApk(Context context, String apkFilePath) {
        File file = new File(apkFilePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context, TipsSdk.getInstance().getAppContext().getPackageName() + ".sdk.FileProvider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        return IntentUtils.launchIntentSafely(context, intent);
    }

    /**
     * getPackageInfo throws when the package is not installed; the exception is caught, so a null
     * packageInfo means "not installed". The method returns true only for a missing package with
     * either recallFlag 2 and a non-empty apkPath, or recallFlag 1 with non-empty thirdAppId and
     * packageName. For example, flag 1 with an empty thirdAppId gives false. Other flag values
     * always give false.
     */
    public static boolean isAppUninstalled(Context context, String thirdAppId, String packageName, int recallFlag,
                                           String apkPath) {
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            LogUtil.error(TAG, "e = " + e.getMessage());
        }
        if (packageInfo == null && recallFlag == 2 && !TextUtils.isEmpty(apkPath)) {
            return true;
        }
        return packageInfo == null && recallFlag == 1 && !TextUtils.isEmpty(thirdAppId) && !TextUtils.isEmpty(packageName);
    }

    /**
     * Builds a market details URI with id equal to the package and pins the intent to one store
     * package. The map is cast to HashMap so putExtra picks the Serializable overload. The extra
     * carries the app id, auto-download request, caller name and version, and thirdParam.
     */
    public static boolean jumpToAppStore(Context context, String thirdAppId, String packageName, String thirdParam) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = new Uri.Builder()
                .scheme("market")
                .authority("details")
                .appendQueryParameter("id", packageName)
                .build();
        intent.setPackage("com.evmerel.appstore");
        intent.setData(uri);
        Map<String, String> clicks = new HashMap<>();
        clicks.put("id", thirdAppId);
        clicks.put("is_auto_down", "true");
        clicks.put("th_name", "com.vivo.Tips");
        clicks.put("th_version", String.valueOf(TipsUtil2.getTipsVersionName(context)));
        clicks.put("third_param", thirdParam);
        intent.putExtra("param", (HashMap<String, String>) clicks);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return IntentUtils.launchIntentSafely(context, intent);
    }

    /**
     * The card id is appended to the details URI, so card 5 ends in "/details/5". A missing
     * card_type extra arrives here as -1 and produces "/-1". A parse failure returns false.
     */
    private static boolean openHiboardCard(Context context, int cardId) {
        String openAction = "vivocard://details/";
        openAction = openAction + cardId;
        try {
            Intent intent = Intent.parseUri(openAction, 0);
            intent.setPackage("com.vivo.hiboard");
            intent.putExtra("come_from", "com.vivo.Tips");
            return IntentUtils.launchIntentSafely(context, intent);
        } catch (URISyntaxException e) {
            // do nothing
        }
        return false;
    }

    /**
     * Requires a matching type/id and a RecallInfo. With no local APK path it opens the app store
     * and records pkgInstallType 0; otherwise it installs the APK and records 1. On a mismatch
     * nothing launches, the result stays false and pkgInstallType stays -1.
     */
    public static boolean installExperience(Context context, int type, int id, String vivoJGData) {
        boolean result = false;
        int pkgInstallType = -1;
        ContentInfo contentInfo = convertToContentInfo(vivoJGData);
        if (contentInfo != null && contentInfo.getType() == type && contentInfo.getId() == id &&
                contentInfo.getRecallInfo() != null) {
            LogUtil.info(TAG, "toInstallExperience type_id:" + contentInfo.getType() + "_"
                    + contentInfo.getId());
            String apkPath = AppInfoHelper.getApkPath(contentInfo.getRecallInfo().getAppPackage());
            String thirdAppId = contentInfo.getRecallInfo().getThirdAppId();
            String appPackage = contentInfo.getRecallInfo().getAppPackage();
            String thirdParam = contentInfo.getRecallInfo().getThirdParam();
            if (TextUtils.isEmpty(apkPath)) {
                pkgInstallType = 0;
                result = jumpToAppStore(context, thirdAppId, appPackage, thirdParam);
            } else {
                pkgInstallType = 1;
                result = installApk(context, apkPath);
            }
        }
        reportInstallStatistics(type, id, result, contentInfo, pkgInstallType);
        LogUtil.info(TAG, "toInstallExperience:" + result);
        return result;
    }



    /**
     * Mirrors isIntentAvailable, but resolves against services and never adds a category. The
     * action intent counts only when the action is non-empty. Otherwise, or if the action intent
     * does not resolve, the package/component intent decides.
     */
    public static boolean isServiceIntentAvailable(Context context, IntentInfo intentInfo) {
        if (intentInfo == null) {
            return false;
        }
        if(!intentInfo.isAvailable()){
            return false;
        }
        String action = intentInfo.getAction();
        String packageName = intentInfo.getPackageName();
        String className = intentInfo.getComponentName();
        String intentUri = intentInfo.getIntentUri();
        if(intentUri != null && !intentUri.equals("")) {
            try {
                Intent intentForUri = parseIntentUri(intentUri);
                if(intentForUri!=null && IntentUtils.isIntentServiceAvailable(context,intentForUri)){
                    LogUtil.verbose(TAG, "intentServiceForUri is Avaliable");
                    return true;
                }
            } catch (URISyntaxException e) {
                LogUtil.error(TAG, "e = " + e.getMessage());
            }
        }
        Intent intentForAction = new Intent();
        if(action != null && !action.equals("")){
            intentForAction.setAction(action);
        }
        if(packageName != null && !packageName.equals("")){
            intentForAction.setPackage(packageName);
        }
        if (action != null && !action.equals("") && IntentUtils.isIntentServiceAvailable(context,intentForAction)) {
            LogUtil.verbose(TAG, "intentServiceForAction is Avaliable");
            return true;
        } else {
            Intent intentForComponent = new Intent();
            if (packageName != null && !packageName.equals("")) {
                intentForComponent.setPackage(packageName);
            }
            if (className != null && !className.equals("")) {
                if (packageName != null && !packageName.equals("")) {
                    ComponentName componentName = new ComponentName(packageName,className);
                    intentForComponent.setComponent(componentName);
                }
            }

            if (IntentUtils.isIntentServiceAvailable(context, intentForComponent)) {
                LogUtil.verbose(TAG, "intentServiceForComponent is Avaliable");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Needs the template already in FileCacheManager; a missing file returns false without
     * downloading. The save path comes from the SDK string resources.
     */
    private static boolean editImageInGallery(Context context, String fileUri) {
        if (TextUtils.isEmpty(fileUri)) {
            return false;
        }
        File file = FileCacheManager.getInstance().getCachedFile(fileUri);
        if (!file.exists()) {
            return false;
        }
        String savepath = context.getResources().getString(ResIds.StringRes.tips_sdk_alums_save_path);
        Uri contentUri = FileProvider.getUriForFile(context, TipsSdk.getInstance().getAppContext().getPackageName() + ".sdk.FileProvider", file);
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setPackage(GALLERY_PACKAGE_NAME);
        intent.putExtra("fromPackage", "com.vivo.Tips");
        intent.putExtra("savepath", savepath);
        // setFlags replaces every flag, so the read grant has to be added afterwards with addFlags
        // on the next line. Swapping the two steps would drop the grant and the gallery could not
        // read the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(contentUri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (IntentUtils.launchIntentSafely(context, intent)) {
            return true;
        }
        return false;
    }


    /**
     * Has no component stage, unlike the activity and service checks; only the URI intent and a
     * non-empty action are tried. A target package equal to "com.vivo.Tips" returns true even when
     * no receiver resolves.
     */
    public static boolean isBroadcastAvailable(Context context, IntentInfo intentInfo) {
        if (intentInfo == null) {
            return false;
        }
        if(!intentInfo.isAvailable()){
            return false;
        }
        String action = intentInfo.getAction();
        String packageName = intentInfo.getPackageName();
        String className = intentInfo.getComponentName();
        String intentUri = intentInfo.getIntentUri();
        if(intentUri != null && !intentUri.equals("")) {
            try {
                Intent intentForUri = parseIntentUri(intentUri);
                if(intentForUri!=null && IntentUtils.isIntentBroadcastAvailable(context,intentForUri)){
                    LogUtil.verbose(TAG, "Uri is Avaliable");
                    return true;
                }
            } catch (URISyntaxException e) {
                LogUtil.error(TAG, "e = " + e.getMessage());
            }
        }
        Intent intentForAction = new Intent();
        if(action != null && !action.equals("")){
            intentForAction.setAction(action);
        }
        if(packageName != null && !packageName.equals("")){
            intentForAction.setPackage(packageName);
        }
        if(action != null && !action.equals("") && IntentUtils.isIntentBroadcastAvailable(context,intentForAction)){
            LogUtil.verbose(TAG, "Action is Avaliable");
            return true;
        }
        if (TextUtils.equals("com.vivo.Tips", packageName)) {
            return true;
        }
        return false;
    }


    /**
     * Succeeds only if the cached file exists and FileProvider can map it to a content URI.
     * getUriForFile throws when the file lies outside the provider's configured paths, and that is
     * caught and returns false.
     */
    private static boolean canShareFile(Context context, String fileUri) {
        if (TextUtils.isEmpty(fileUri)) {
            return false;
        }
        File file = FileCacheManager.getInstance().getCachedFile(fileUri);
        if (!file.exists()) {
            return false;
        }
        LogUtil.verbose(TAG, "file = " + file.getAbsolutePath());
        try {
            FileProvider.getUriForFile(context, TipsSdk.getInstance().getAppContext().getPackageName() + ".sdk.FileProvider", file);
            return true;
        } catch (Exception e) {
            LogUtil.errorWithDetails(TAG, "e = " + e.getMessage(), e);
        }
        return false;
    }


    /**
     * Works only from the URI intent, whose int extra "card_type" gives the card id (default -1).
     * If the card provider already has that card, the parsed intent itself is broadcast; otherwise
     * the card's details page is opened. With no or unparsable URI it returns false.
     */
    public static boolean launchHiboardCard(Context context, IntentInfo intentInfo) {
        Intent intentForExtra = null;
        String intentUri = intentInfo.getIntentUri();
        try {
            if (!TextUtils.isEmpty(intentUri)) {
                intentForExtra = parseIntentUri(intentUri);
            }
        } catch (URISyntaxException e) {
            LogUtil.error(TAG, "e = " + e.getMessage());
        }
        if (intentForExtra != null) {
            int cardId = intentForExtra.getIntExtra("card_type", -1);
            LogUtil.verbose(TAG, "card id = " + cardId);
            if (isHiboardCardExist(context, cardId)) {
                context.sendBroadcast(intentForExtra);
                return true;
            } else {
                return openHiboardCard(context, cardId);
            }
        }
        return false;
    }


    /**
     * The URI intent is used if it resolves, and the configured package then overrides its own.
     * Otherwise a resolvable action intent is used. The final package/component intent is launched
     * without a resolution check, so launchIntentSafely's result decides. Every variant carries
     * the "fromPkg" extra, and any exception returns false.
     */
    public static boolean startActivityIntent(Context context, IntentInfo intentInfo) {
        if (intentInfo == null) {
            return false;
        }
        String action = intentInfo.getAction();
        String category = intentInfo.getCategory();
        String packageName = intentInfo.getPackageName();
        String className = intentInfo.getComponentName();
        String intentUri = intentInfo.getIntentUri();
        // On tablets NEW_TASK is not added, so there the launch depends on the context passed in
        // being able to start activities in its own task.
        boolean isPad = TipsUtil2.isTablet();
        Intent intentForExtra = null;
        try {
            if (!TextUtils.isEmpty(intentUri)) {
                intentForExtra = parseIntentUri(intentUri);
            }
        } catch (URISyntaxException e) {
            LogUtil.error(TAG, "e = " + e.getMessage());
        }
        try {
            Intent intentForAction = new Intent();
            if (action != null && !action.equals("")) {
                intentForAction.setAction(action);
            }
            if (category != null && !category.equals("")) {
                intentForAction.addCategory(category);
            }
            if (packageName != null && !packageName.equals("")) {
                intentForAction.setPackage(packageName);
            }
            if (intentForExtra != null && IntentUtils.isIntentAvailable(context, intentForExtra)) {
                intentForExtra.putExtra("fromPkg", "com.vivo.Tips");
                if (packageName != null && !packageName.equals("")) {
                    intentForExtra.setPackage(packageName);
                }

                if (!isPad) {
                    intentForExtra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                LogUtil.verbose(TAG, "startActivity with intentForExtra");
                return IntentUtils.launchIntentSafely(context, intentForExtra);

            } else if (IntentUtils.isIntentAvailable(context, intentForAction) && action != null && !action.equals("")) {
                intentForAction.putExtra("fromPkg", "com.vivo.Tips");
                if (!isPad) {
                    intentForAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                LogUtil.verbose(TAG, "startActivity with intentForAction");
                return IntentUtils.launchIntentSafely(context, intentForAction);
            } else {
                Intent intentForComponent = new Intent();
                if (packageName != null && !packageName.equals("")) {
                    intentForComponent.setPackage(packageName);
                }
                if (className != null && !className.equals("")) {
                    if (packageName != null && !packageName.equals("")) {
                        ComponentName componentName = new ComponentName(packageName, className);
                        intentForComponent.setComponent(componentName);
                    }
                }
                intentForComponent.putExtra("fromPkg", "com.vivo.Tips");
                if (!isPad) {
                    intentForComponent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                LogUtil.verbose(TAG, "startActivity with intentForComponent");
                return IntentUtils.launchIntentSafely(context, intentForComponent);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "e = " + e.getMessage());
        }
        return false;
    }

    /**
     * Follows the same three stages as startActivityIntent but tags intents with "from", not
     * "fromPkg", and adds no category. The component intent is started without a resolution check.
     * startService failures, such as SecurityException or the IllegalStateException newer Android
     * raises for background starts, are logged and give false.
     */
    public static boolean startServiceIntent(Context context, IntentInfo intentInfo) {
        if (intentInfo == null) {
            return false;
        }
        String action = intentInfo.getAction();
        String packageName = intentInfo.getPackageName();
        String className = intentInfo.getComponentName();
        String intentUri = intentInfo.getIntentUri();
        Intent intentForExtra = null;
        try {
            if (!TextUtils.isEmpty(intentUri)) {
                intentForExtra = parseIntentUri(intentUri);
            }
        } catch (URISyntaxException e) {
            LogUtil.error(TAG, "e = " + e.getMessage());
        }
        try {
            Intent intentForAction = new Intent();
            if (action != null && !action.equals("")) {
                intentForAction.setAction(action);
            }
            if (packageName != null && !packageName.equals("")) {
                intentForAction.setPackage(packageName);
            }
            if (intentForExtra != null && IntentUtils.isIntentServiceAvailable(context, intentForExtra)) {
                intentForExtra.putExtra("from", "com.vivo.Tips");
                if (packageName != null && !packageName.equals("")) {
                    intentForExtra.setPackage(packageName);
                }
                context.startService(intentForExtra);
                LogUtil.verbose(TAG, "startService with intentForExtra");
                return true;
            } else if (IntentUtils.isIntentServiceAvailable(context,intentForAction)&& action != null && !action.equals("")) {
                intentForAction.putExtra("from", "com.vivo.Tips");
                context.startService(intentForAction);
                LogUtil.verbose(TAG, "startService with intentForAction");
                return true;
            } else {
                Intent intentForComponent = new Intent();
                if (packageName != null && !packageName.equals("")) {
                    intentForComponent.setPackage(packageName);
                }
                if (className != null && !className.equals("")) {
                    if (packageName != null && !packageName.equals("")) {
                        ComponentName componentName = new ComponentName(packageName, className);
                        intentForComponent.setComponent(componentName);
                    }
                }
                intentForComponent.putExtra("from", "com.vivo.Tips");
                context.startService(intentForComponent);
                LogUtil.verbose(TAG, "startService with intentForComponent");
                return true;
            }
        } catch (SecurityException se) {
            LogUtil.error(TAG, "e = " + se.getMessage());

        } catch (Exception e) {
            LogUtil.error(TAG, "e = " + e.getMessage());
        }
        return false;
    }

    /**
     * Only two stages: the URI intent, then a non-empty action. Neither stage has a component
     * fallback. Both tag the intent with "from". A target package equal to "com.vivo.Tips" skips
     * the receiver-resolution check, so the broadcast is sent anyway.
     */
    public static boolean sendBroadcastIntent(Context context, IntentInfo intentInfo) {
        if (intentInfo == null) {
            return false;
        }
        String action = intentInfo.getAction();
        String packageName = intentInfo.getPackageName();
        String className = intentInfo.getComponentName();
        String intentUri = intentInfo.getIntentUri();
        Intent intentForExtra = null;
        try {
            if (!TextUtils.isEmpty(intentUri)) {
                intentForExtra = parseIntentUri(intentUri);
            }
        } catch (URISyntaxException e) {
            LogUtil.error(TAG, "e = " + e.getMessage());
        }

        try {
            Intent intentForAction = new Intent();
            if (action != null && !action.equals("")) {
                intentForAction.setAction(action);
            }
            if (packageName != null && !packageName.equals("")) {
                intentForAction.setPackage(packageName);
            }
            // The configured package replaces any package from the URI before sending, so the
            // broadcast reaches only that package's receivers.
            if (intentForExtra != null
                    && (IntentUtils.isIntentBroadcastAvailable(context, intentForExtra)||
                    TextUtils.equals("com.vivo.Tips", packageName))) {
                intentForExtra.putExtra("from", "com.vivo.Tips");
                if (packageName != null && !packageName.equals("")) {
                    intentForExtra.setPackage(packageName);
                }

                context.sendBroadcast(intentForExtra);
                LogUtil.verbose(TAG, "intentForExtra");
                return true;

            } else if ((IntentUtils.isIntentBroadcastAvailable(context,intentForAction)||
                    TextUtils.equals("com.vivo.Tips", packageName)) && action != null && !action.equals("")) {
                intentForAction.putExtra("from", "com.vivo.Tips");
                context.sendBroadcast(intentForAction);
                LogUtil.verbose(TAG, " intentForAction");
                return true;
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "e = " + e.getMessage());
            return false;
        }
        return true;
    }

}
