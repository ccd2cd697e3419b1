/*
 * Keeps the static fields of Configs in step with configuration content. Each nested class of
 * Configs names one config, and its parsed value lives in a static field of the same name. On
 * creation a worker thread first restores every config from JSON saved in preferences, then
 * re-reads each one from a configuration content provider. Later, update broadcasts name the
 * identifiers to re-read. A re-read value that parses and differs from the current field is saved
 * to preferences, written to the field, and posted on the RxBus as a two-element array of old and
 * new value.
 */
package com.evmerel.updater.config;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.ThreadPoolUtils;
import com.evmerel.updater.utils.UToolsUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.vivo.updaterbaseframe.rx.RxBus;

import java.io.File;
import java.lang.reflect.Array;

/**
 * 统一配置manager
 */

public class ConfigEngine {
    private static final String TAG = "Updater/ConfigEngine";
    private static ConfigEngine sConfigEngine;
    private static final String ACTION_CONFIG_CHANGE =
            "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_Updater";
    private static final String ACTION_CONFIG_CHANGE_SIMULATE = "com.evmerel.updater.unifiedconfig.update_finish_broadcast_Updater_simulate";


    /**
     * Both checks run inside the class lock, so only the first caller's context is used and later
     * contexts are ignored.
     */
    public static ConfigEngine getInstance(Context context) {
        synchronized (ConfigEngine.class) {
            if (sConfigEngine == null) {
                synchronized (ConfigEngine.class) {
                    sConfigEngine = new ConfigEngine(context);
                }
            }
            return sConfigEngine;
        }
    }

    public ConfigEngine(Context context) {
        init(context);
    }

    public void init(Context context) {
        // Only the application context is captured, so the worker holds no reference to a passed
        // Activity.
        final Context appContext = context.getApplicationContext();
        ThreadPoolUtils.submit(new Runnable() {
            @Override
            public void run() {
                // Preference restore runs first so the fields hold the last saved values before
                // provider reads are compared against them. A provider value equal to the restored
                // one then triggers no save and no event.
                initAllLocalConfigsFromSp(appContext);
                initAllLocalConfigsFromDaemonService(appContext);
            }
        });
    }

    /**
     * Every declared nested class, of any visibility, is treated as a config type. Its simple name
     * serves both as the identifier and as the static field name in Configs.
     */
    private Class[] getAllConfigStructures() {
        //Configs的内部类集合
        return Configs.class.getDeclaredClasses();
    }

    private Object getConfigValueByClass(Class mClass) {
        return ReflectUtils.getStaticField(Configs.class, mClass.getSimpleName());
    }

    private String getFileType(Class mClass) {
        // FILE_TYPE and CONFIG_COMMON_ENGINE_VERSION are read as static fields of the config class
        // itself and passed to the provider query.
        return (String) ReflectUtils.getStaticField(mClass, "FILE_TYPE");
    }

    private String getCommonEngineVersion(Class mClass) {
        return (String) ReflectUtils.getStaticField(mClass, "CONFIG_COMMON_ENGINE_VERSION");
    }

    /**
     * Linear search by simple name. It returns null for an identifier with no matching nested
     * class, which makes handleConfigChange ignore that identifier.
     */
    private Class getConfigClassByIdentify(String identify) {
        for (Class i : getAllConfigStructures()) {
            if (getIdentifier(i).equals(identify)) {
                return i;
            }
        }
        return null;
    }

    private String getIdentifier(Class mClass) {
        return mClass.getSimpleName();
    }

    private void initAllLocalConfigsFromDaemonService(Context context) {
        Class[] allConfigs = getAllConfigStructures();
        for (Class aClass : allConfigs) {
            handleConfigChange(context, aClass.getSimpleName());
        }
    }

    private void initAllLocalConfigsFromSp(Context context) {
        Class[] allConfigs = getAllConfigStructures();
        for (Class i : allConfigs) {
            String content = ConfigManagerUtils.getConfigContent(context, i.getSimpleName());
            // Empty saved content is skipped. Content that fails to parse is still passed on with
            // a null value, so setConfigValue re-saves the string but leaves the field alone.
            if (!TextUtils.isEmpty(content)) {
                Object conValue = parseContent(content, i);
                setConfigValue(context, i, content, conValue);
            }
        }
    }

    private Object parseContent(String content, Class mClass) {
        if (TextUtils.isEmpty(content)) {
            return null;
        } else {
            // Non-JSON text and syntax errors both yield null rather than throwing, and callers
            // treat null as no usable value.
            if (CommonUtils.isJsonStructure(content)) {
                try {
                    Gson gson = new Gson();
                    // Gson fills a new instance of the config class itself from the JSON.
                    return gson.fromJson(content, mClass);
                } catch (JsonSyntaxException e) {
                    LogUtils.e(TAG, "parseContent", e);
                    return null;
                }
            } else {
                LogUtils.e(TAG, "content is not json");
                return null;
            }
        }
    }

    public void onConfigBroadcastReceive(final Context context, final Intent intent) {
        // The broadcast is handled on a worker thread. The simulated and the real action take the
        // same path, and other actions are ignored.
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                switch (CommonUtils.getActionOfIntent(intent)) {
                    case ACTION_CONFIG_CHANGE_SIMULATE:
                    case ACTION_CONFIG_CHANGE:
                        handleConfigChange(context, intent);
                    default:
                        break;
                }
            }
        });
    }

    private void handleConfigChange(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return;
        }
        // The extra must be a String array. A null or empty array does nothing.
        String[] identifiers = (String[]) bundle.get("identifiers");
        if (null != identifiers && identifiers.length > 0) {
            for (String identify : identifiers) {
                handleConfigChange(context,identify);
            }
        }
    }

    private void handleConfigChange(Context context,String identify) {
        if (TextUtils.isEmpty(identify)){
            return;
        }
        Class mClass = getConfigClassByIdentify(identify);
        if (null == mClass) {
            return;
        }
        // An empty string from the provider parses to null and returns early, so a failed read
        // never clears a current value.
        String content = readConfigValue(context, mClass);
        Object newConValue = parseContent(content, mClass);
        Object oldConValue = getConfigValueByClass(mClass);
        if (newConValue == null)
            return;
        // Change detection uses the config class's equals. Without an override that compares
        // fields, every fresh parse is a different object and counts as changed. A null old value
        // also counts as a change.
        if (!newConValue.equals(oldConValue)) {
            setConfigValue(context, mClass, content, newConValue);
            onConfigChange(context, identify, oldConValue,newConValue);
        }
    }

    private void setConfigValue(Context context,Class mClass, String content, Object value) {
        // Content and value are handled independently: null content skips the preference write,
        // and null value skips the static field write.
        if (content != null) {
            ConfigManagerUtils.saveConfigContent(context, mClass.getSimpleName(), content);
        }
        if (value != null) {
            LogUtils.encryptStringLog(context, TAG, "conValue:", "class: " + mClass + ","
                    + "content: " + content);
            // The field in Configs is named after the class's simple name, matching
            // getConfigValueByClass.
            ReflectUtils.setStaticField(Configs.class, mClass.getSimpleName(), value);
        }
    }

    private void onConfigChange(Context context,String identifier, Object oldValue, Object newValue) {
        LogUtils.encryptStringLog(context, TAG, "onConfigChange",
                "newValue: " + newValue + "\noldValue: " + oldValue);
        Class hostClass = getConfigClassByIdentify(identifier);
        // The array's component type is the config class rather than Object. Index 0 holds the old
        // value, which is null when nothing was set before, and index 1 holds the new one.
        Object array = Array.newInstance(hostClass, 2);
        Array.set(array, 0, oldValue);
        Array.set(array, 1, newValue);
        RxBus.getInstance().post(array);
    }

    private String readConfigValue(Context context,Class mClass) {
        String uri = "";
        // The provider authority is chosen on every read, so it can switch if the result of
        // isAbeDone changes between reads.
        if (isAbeDone(context)) {
            uri = "content://com.vivo.abe.unifiedconfig.provider/configs";
        } else {
            uri = "content://com.vivo.daemonservice.unifiedconfigprovider/configs";
        }
        LogUtils.i(TAG, "uri : " + uri);

        return ConfigManagerUtils.getContentFromConfigCenter(context, uri,
                "Updater", getFileType(mClass),
                getCommonEngineVersion(mClass),
                getIdentifier(mClass));
    }

    //SDK大于27且com.vivo.abe版本不低于40700时使用abe的配置中心
    private boolean isAbeDone(Context paramContext) {
        int sdkInt = Build.VERSION.SDK_INT ;
        // Example: SDK level 28 with version code 40700 selects the first URI, while SDK 27 or
        // version code 40699 selects the second.
        return (sdkInt > 27) && (CommonUtils.getPackageVersionCode(paramContext,
                "com.vivo.abe") >= 40700);
    }

    /**
     * 统一配置中的manager内容
     */

    private static class ConfigManagerUtils {
        static String getContentFromConfigCenter(Context context, String uri, String identifier,
                                                 String fileType, String fileVersion,
                                                 String targetIdentifier) {
            // A local file named after the identifier plus ".json" under updater_config on
            // external storage overrides the provider. This happens only when both checks pass and
            // the file exists; otherwise the provider is queried.
            if (!RegionUtils.isDisabled() && UToolsUtils.isConfigDebug()) {
                String fileName = targetIdentifier + ".json";
                String targetFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/updater_config/" + fileName;
                File file = new File(targetFile);
                if (file.exists()) {
                    return IOUtils.readFile(targetFile);
                }
            }
            return getContentFromConfigCenterImpl(context, uri, identifier, fileType, fileVersion,
                    targetIdentifier);
        }

        //读取配置中心数据库内容
        private static String getContentFromConfigCenterImpl(Context context, String uri,
                                                             String identifier, String fileType,
                                                             String fileVersion,
                                                             String targetIdentifier) {
            // These defaults feed only the log line below. The returned value is solely the
            // concatenated content.
            int id = 0;
            String rowIdentifier = "";
            String rowFileVersion = "";
            StringBuilder result = new StringBuilder();
            ContentResolver resolver = context.getContentResolver();
            // The caller's name, file type and engine version go in as selection arguments with no
            // selection string, so the provider decides how to use them.
            String[] queryArgs = new String[]{identifier, fileType, fileVersion};
            Cursor cursor = null;
            ContentProviderClient client = null;
            try {
                // An unstable client is used, so a crash of the provider process surfaces as an
                // exception caught below instead of killing this process.
                client = resolver.acquireUnstableContentProviderClient(Uri.parse(uri));
                if (client == null) {
                    LogUtils.i(TAG, "client null");
                    return result.toString();
                }
                cursor = client.query(Uri.parse(uri), null, null,
                        queryArgs, null);
                LogUtils.i(TAG, "get cursor is : " + cursor);
                if (cursor == null) {
                    LogUtils.i(TAG, "cursor is null, lock failed, continue checking for update!");
                    id = 0;
                    rowFileVersion = "";
                } else {
                    // Every row is scanned, and rows whose identifier matches the target are
                    // appended in order, so several matching rows join into one string. The id and
                    // version logged come from the last row read, whatever its identifier.
                    while (cursor.moveToNext()) {
                        id = cursor.getInt(cursor.getColumnIndex("id"));
                        rowIdentifier = cursor.getString(cursor.getColumnIndex("identifier"));
                        rowFileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                        byte[] content = cursor.getBlob(cursor.getColumnIndex("filecontent"));
                        if (targetIdentifier.equals(rowIdentifier)) {
                            result.append(new String(content));
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "open database error! " + e);
            } finally {
                // Cursor and client are closed on every path, including the early return when the
                // client is null.
                if (cursor != null) {
                    cursor.close();
                }
                if (client != null) {
                    client.close();
                }
            }
            LogUtils.encryptStringLog(context, TAG, "configFromSp:", "id is : " + id
                    + " ; targetIdentifier is : " + rowIdentifier + " ; fileVersion is : "
                    + rowFileVersion + " ; content is : " + result.toString());
            return result.toString();
        }

        static void saveConfigContent(Context context, String key, String content) {
            // The content is stored under key "content", with the config's simple name as the last
            // PrefsUtils argument, so configs are kept apart by that name. getConfigContent reads
            // it back with an empty-string default.
            PrefsUtils.putString(context, "content", content ,key);
        }

        static String getConfigContent(Context context, String key) {
            return PrefsUtils.getString(context, "content", "" ,key);
        }
    }
}
