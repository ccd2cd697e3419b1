/*
 * Keeps the static fields of Configs filled with parsed configuration, one field for each nested
 * class of Configs, named after that class's simple name. init first loads content saved in shared
 * preferences on the calling thread, then starts a thread that queries the config content provider
 * for every kind. Later broadcasts list the identifiers to re-read. A newly read value that parses
 * and differs from the current one is saved to preferences, written into Configs by reflection,
 * and posted on RxBus with the old value. Each nested class must declare static String fields
 * FILE_TYPE and CONFIG_COMMON_ENGINE_VERSION, which form the provider query.
 */
package com.evmerel.updater.service;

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

import com.evmerel.updater.b_2;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.UToolsUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.lang.reflect.Array;

public class ConfigEngine {
    private static final String TAG = "Updater/ConfigEngine";
    private static final String ACTION_CONFIG_CHANGE = "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_Updater";
    private static final String ACTION_CONFIG_CHANGE_SIMULATE = "com.evmerel.updater.unifiedconfig.update_finish_broadcast_Updater_simulate";

    private static ConfigEngine sConfigEngine;

    /**
     * Creates and initialises the single instance on the first call only; later calls ignore their
     * context and return the same object.
     */
    public static synchronized ConfigEngine getInstance(Context context) {
        if (sConfigEngine == null) {
            synchronized (ConfigEngine.class) {
                sConfigEngine = new ConfigEngine();
                sConfigEngine.init(context);
            }
        }
        return sConfigEngine;
    }

    /**
     * The preference pass runs before the thread starts, so callers see saved values at once; the
     * provider pass may replace them later from another thread.
     */
    public void init(final Context context) {
        final Context appContext = context.getApplicationContext();
        // get configs from sp first
        initAllLocalConfigsFromSp(appContext);
        // then get configs from ConfigProvider
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                initAllLocalConfigsFromDaemonService(appContext);
            }
        });
        thread.start();
    }

    private Class[] getAllConfigStructures() {
        return Configs.class.getDeclaredClasses();
    }

    private Object getConfigValueByClass(Class clazz) {
        return ReflectUtils.getStaticField(Configs.class, getIdentifier(clazz));
    }

    private String getFileType(Class clazz) {
        return (String) ReflectUtils.getStaticField(clazz, "FILE_TYPE");
    }

    private String getCommonEngineVersion(Class clazz) {
        return (String) ReflectUtils.getStaticField(clazz, "CONFIG_COMMON_ENGINE_VERSION");
    }

    /**
     * Searches the nested classes in order by simple name and returns null when none matches,
     * which makes handleConfigChange ignore the identifier.
     */
    private Class getConfigClassByIdentify(String identify) {
        Class[] kings = getAllConfigStructures();
        for (Class kind : kings) {
            if (getIdentifier(kind).equals(identify))
                return kind;
        }
        return null;
    }

    private String getIdentifier(Class clazz) {
        return clazz.getSimpleName();
    }

    private void initAllLocalConfigsFromDaemonService(Context context) {
        for (Class config : getAllConfigStructures()) {
            handleConfigChange(context, config.getSimpleName());
        }
    }

    /**
     * The raw content is passed on even when it fails to parse; setConfigValue then saves the same
     * text again and leaves the static field as it was.
     */
    private void initAllLocalConfigsFromSp(Context context) {
        for (Class config : getAllConfigStructures()) {
            String content = ConfigManagerUtils.getConfigContent(context, config.getSimpleName());
            if (!TextUtils.isEmpty(content))
                setConfigValue(context, config, content, parseContent(content, config));
        }
    }

    /**
     * Returns null for empty text, for text that CommonUtils does not treat as JSON, or for JSON
     * that Gson cannot map onto clazz; otherwise it returns a new instance of clazz.
     */
    private Object parseContent(String content, Class clazz) {
        if (TextUtils.isEmpty(content))
            return null;
        if (CommonUtils.isJsonStructure(content)) {
            try {
                return new Gson().fromJson(content, clazz);
            } catch (JsonSyntaxException e) {
                LogUtils.e(TAG, "parseContent", e);
            }
        } else {
            LogUtils.e(TAG, "content is not json");
        }
        return null;
    }

    /**
     * Both actions get the same handling, and the work runs through
     * SimpleScheduler.runOnWorkerThread instead of on the caller's thread.
     */
    public void onConfigBroadcastReceive(final Context context, final Intent intent) {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                switch (CommonUtils.getActionOfIntent(intent)) {
                    case ACTION_CONFIG_CHANGE:
                        handleConfigChange(context, intent);
                        break;
                    case ACTION_CONFIG_CHANGE_SIMULATE:
                        handleConfigChange(context, intent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void handleConfigChange(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The identifiers extra must be a String array; each entry is handled on its own, so
            // an unknown or empty entry is skipped without affecting the rest.
            String[] identifiers = (String[]) bundle.get("identifiers");
            if (identifiers != null && identifiers.length > 0) {
                for (String identifier : identifiers) {
                    handleConfigChange(context, identifier);
                }
            }
        }
    }

    /**
     * A change is recorded only when the new content parses and newValue.equals(oldValue) is
     * false, so the outcome depends on the config class's equals; empty or unparseable provider
     * content leaves the field, the preferences and subscribers untouched.
     */
    private void handleConfigChange(Context context, String identifier) {
        if (TextUtils.isEmpty(identifier))
            return;
        Class config = getConfigClassByIdentify(identifier);
        if (config == null)
            return;
        String content = readConfigValue(context, config);
        Object newValue = parseContent(content, config);
        Object oldValue = getConfigValueByClass(config);
        if (newValue != null && !newValue.equals(oldValue)) {
            setConfigValue(context, config, content, newValue);
            onConfigChange(identifier, oldValue, newValue);
        }
    }

    /**
     * Content is saved whenever it is non-null, even if value is null, while the static field is
     * set only for a non-null value.
     */
    private void setConfigValue(Context context, Class clazz, String content, Object value) {
        if (content != null)
            ConfigManagerUtils.saveConfigContent(context, getIdentifier(clazz), content);
        if (value != null) {
            LogUtils.i(TAG, "class: " + clazz + "," + "content: " + content);
            ReflectUtils.setStaticField(Configs.class, getIdentifier(clazz), value);
        }
    }

    private void onConfigChange(String identifier, Object oldValue, Object newValue) {
        LogUtils.i(TAG, "onConfigChange" + " \n" + "newValue: " + newValue + "\n" + "oldValue: "
                + oldValue);
        Class config = getConfigClassByIdentify(identifier);
        // posts [oldValue, newValue] as an array of the config type
        Object objectChange = Array.newInstance(config, 2);
        Array.set(objectChange, 0, oldValue);
        Array.set(objectChange, 1, newValue);
        RxBus.getInstance().post(objectChange);
    }

    private String readConfigValue(Context context, Class cls) {
        String uri;
        // The API level and an installed package's version decide which of the two provider
        // authorities is queried; both get the same query arguments.
        if (isAbeDone(context)) {
            uri = "content://com.vivo.abe.unifiedconfig.provider/configs";
        } else {
            uri = "content://com.vivo.daemonservice.unifiedconfigprovider/configs";
        }
        LogUtils.i(TAG, "uri : " + uri);
        return ConfigManagerUtils.getContentFromConfigCenter(context, uri, "Updater", getFileType(cls), getCommonEngineVersion(cls), getIdentifier(cls));
    }

    private boolean isAbeDone(Context context) {
        // True only above Android 8.1 (API 27), that is API 28 or later, and only when
        // com.vivo.abe reports a version code of at least 40700.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && CommonUtils.getPackageVersionCode(context, "com.vivo.abe") >= 40700;
    }

    private static class ConfigManagerUtils {

        static String getContentFromConfigCenter(Context context, String uri, String pkgName, String fileType, String commonEngineVersion, String identifier) {
            // The external file is read only when b_2.b() returns false and
            // UToolsUtils.isConfigDebug() returns true; for identifier "Foo" the path is <external
            // storage>/updater_config/Foo.json, and a missing file falls through to the provider
            // query.
            boolean debugConfig = !b_2.b() && UToolsUtils.isConfigDebug();
            if (debugConfig) {
                // read config from external storage
                String debugConfigPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/updater_config/" + identifier + ".json";
                if (new File(debugConfigPath).exists()) {
                    return IOUtils.readFile(debugConfigPath);
                }
            }
            return getContentFromConfigCenterImpl(context, uri, pkgName, fileType, commonEngineVersion, identifier);
        }

        /**
         * Returns "" when no client can be acquired, the cursor is null, no row matches or an
         * exception occurs; parseContent then turns that into null, meaning no new value.
         */
        private static String getContentFromConfigCenterImpl(Context context, String uri, String pkgName, String fileType, String commonEngineVersion, String identifier) {
            int id = 0;
            String targetIdentifier = "";
            String fileVersion = "";
            StringBuilder sb = new StringBuilder();
            Cursor cursor = null;
            ContentProviderClient client = null;

            try {
                ContentResolver resolver = context.getContentResolver();
                client = resolver.acquireUnstableContentProviderClient(Uri.parse(uri));
                if (client == null) {
                    LogUtils.i(TAG, "client null");
                    return sb.toString();
                }
                // The query passes a null selection with three selection arguments, in this order:
                // pkgName, fileType, commonEngineVersion.
                String[] selectArgs = new String[]{pkgName, fileType, commonEngineVersion};
                cursor = client.query(Uri.parse(uri), null, null, selectArgs, null);
                LogUtils.i(TAG, "get cursor is : " + cursor);

                if (cursor == null) {
                    LogUtils.i(TAG, "cursor is null, lock failed, continue checking for update!");
                } else {
                    // Every row is read, and the blob of each row whose identifier equals the
                    // requested one is appended, so two matching rows come back joined; id,
                    // targetIdentifier and fileVersion keep only the last row's values and are
                    // used only for logging.
                    while (cursor.moveToNext()) {
                        id = cursor.getInt(cursor.getColumnIndex("id"));
                        targetIdentifier = cursor.getString(cursor.getColumnIndex("identifier"));
                        fileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                        byte[] fileContent = cursor.getBlob(cursor.getColumnIndex("filecontent"));
                        if (identifier.equals(targetIdentifier)) {
                            // new String(byte[]) decodes with the platform default charset.
                            sb.append(new String(fileContent));
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "open database error! " + e);
            } finally {
                // Closing in finally releases the cursor and client on every path, including after
                // an exception.
                if (cursor != null) {
                    cursor.close();
                }

                if (client != null) {
                    client.close();
                }
            }
            LogUtils.i(TAG, "id is : " + id + " ; targetIdentifier is : " + targetIdentifier + " ; fileVersion is : " + fileVersion + " ; content is : " + sb.toString());
            return sb.toString();
        }

        /**
         * Stores content under key "content", with the identifier as PrefsUtils' last argument, so
         * each kind has its own entry; getConfigContent reads it back with "" as the default.
         */
        static void saveConfigContent(Context context, String identifier, String content) {
            PrefsUtils.putString(context, "content", content, identifier);
        }

        static String getConfigContent(Context context, String identifier) {
            return PrefsUtils.getString(context, "content", "", identifier);
        }

    }
}
