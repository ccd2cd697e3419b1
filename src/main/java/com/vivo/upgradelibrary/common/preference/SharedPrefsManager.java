/*
 * Wraps one private SharedPreferences file for the library's key-value storage. SharedPrefsManager
 * hands out a single lazily created SharePreferenceImpl through a holder class. Its constructor
 * opens the file with the context from ModuleBridgeManager, so that bridge must already hold a
 * context before the first getInstance call. Writes go through commitEditor, and reads fall back
 * to the caller's default for missing keys.
 */
package com.vivo.upgradelibrary.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;

public final class SharedPrefsManager {

    /**
     * 静态内部类实现单例
     */
    private static final class InstanceHolder {
        private static SharePreferenceImpl instance = new SharePreferenceImpl();
    }

    /**
     * 获取实例
     *
     * @return SharePreferenceImpl
     */
    public static SharePreferenceImpl getInstance() {
        return InstanceHolder.instance;
    }

    public static final class SharePreferenceImpl {

        /**
         * shared preferences{@link SharedPreferences}
         */
        private SharedPreferences prefs;
        /**
         * Set together with prefs; commitEditor uses it to choose asynchronous apply over blocking
         * commit.
         */
        private boolean initialized = false;

        private SharePreferenceImpl() {
            Context context = ModuleBridgeManager.getInstance().getContext();
            String fileName = "vivo_upgrade_prefs";
            // The file name is a non-empty literal, so this branch runs, prefs is opened and
            // initialized becomes true.
            if (!TextUtils.isEmpty(fileName)) {
                LogUtil.i("SharedPreferenceManager", "init sp");
                this.initialized = true;
                // MODE_PRIVATE restricts the file to the host app.
                prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            }
            LogUtil.i("SharedPreferenceManager", "construct SharePreferenceImpl");
        }

        /**
         * Store a string value
         *
         * @param key   the key
         * @param value the value
         */
        public final void putString(String key, String value) {
            // Each put opens a new editor for a single key and hands it to commitEditor, so every
            // call is persisted on its own.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            commitEditor(editor);
        }

        /**
         * Store an int value
         *
         * @param key   the key
         * @param value the value
         */
        public final void putInt(String key, int value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            commitEditor(editor);
        }

        /**
         * Store a boolean value
         *
         * @param key   the key
         * @param value the value
         */
        public final void putBoolean(String key, boolean value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            commitEditor(editor);
        }

        /**
         * 读取值，不存在时返回默认值
         */

        public final String getString(String key, String def) {
            // A null prefs means the constructor did not open the file; reads then fail fast with
            // a RuntimeException instead of returning the default.
            if (prefs == null) {
                throw new RuntimeException("SharedPreferences is not init", new Throwable());
            }
            return prefs.getString(key, def);
        }

        public final boolean getBoolean(String key, boolean def) {
            if (prefs == null) {
                throw new RuntimeException("SharedPreferences is not init", new Throwable());
            }
            return prefs.getBoolean(key, def);
        }

        public final int getInt(String key, int def) {
            if (prefs == null) {
                throw new RuntimeException("SharedPreferences is not init", new Throwable());
            }
            return prefs.getInt(key, def);
        }

        /**
         * With initialized true, apply updates memory at once and writes to disk in the
         * background, while commit would block and report success. A null editor is ignored.
         */
        private void commitEditor(SharedPreferences.Editor editor) {
            if(editor != null) {
                if (initialized) {
                    editor.apply();
                } else {
                    editor.commit();
                }
            }
        }
    }
}
