/*
 * Holds per-channel settings for a secure-key session: the Android context, a SecurityKeyProxy
 * created in the constructor as the key API, caller identity strings, and timing, retry, mode,
 * limit and flag values. It is a plain mutable holder with no synchronization. Only setClassName
 * and getFlagByte derive anything from what is stored; the other accessors read or write one field
 * each.
 */
package com.vivo.seckeysdk.platform.utils;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.seckeysdk.platform.SecurityKeyApi;

/**
 * 安全域通道对象-context
 */

public final class SecurityKeyContext {

    /**
     * context
     */
    private Context context;

    /**
     * 密钥接口
     */
    private SecurityKeyApi keyApi;

    /**
     * 业务key
     */
    private String extra;

    private String className;

    private String simpleClassName;

    private String appPackage;

    private String processName;

    private long timeout = Long.MAX_VALUE;

    private long lastUpdate;

    private int tryCount = 2;

    private int mode;

    private int limit;

    /**
     * Packs one byte per caller kind into bits 0-7, 8-15 and 16-23, which getFlagByte reads back.
     */
    private int flags;

    private String label;

    /**
     * 构造安全域通道对象
     */
    public SecurityKeyContext() {
        // The proxy starts without a context, so getKeyApi().init must run before key operations
        // can resolve a package name or signing key.
        keyApi = new SecurityKeyProxy();
    }

    public final SecurityKeyApi getKeyApi() {
        return keyApi;
    }

    public final String getProcessName() {
        return processName;
    }

    public final void setProcessName(String processName) {
        this.processName = processName;
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final int getTryCount() {
        return tryCount;
    }

    public final void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    public final String getAppPackage() {
        return appPackage;
    }

    public final void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public final String getClassName() {
        return className;
    }

    public final void setClassName(String className) {
        this.className = className;

        // The simple name is the text after the last dot, or "unknown" for null or empty input.
        // For example, "com.example.MyVeryLongServiceName" yields "MyVeryLongServiceName", 21
        // characters, which is then cut to "MyVeryLongServi".
        this.simpleClassName = className;
        if (className == null || TextUtils.isEmpty(className)) {
            this.simpleClassName = "unknown";
        } else {
            final int i = className.lastIndexOf('.');
            if (i != -1) {
                this.simpleClassName = className.substring(i + 1);
            }
        }

        // A name of exactly 16 characters is kept whole; longer names are cut to their first 15
        // characters.
        if (this.simpleClassName.length() > 16) {
            this.simpleClassName = this.simpleClassName.substring(0, 15);
        }
    }

    public final String getSimpleClassName() {
        return simpleClassName;
    }

    /**
     * Picks the low, second or third byte of flags for caller 1, 2 or 4; any other caller value
     * yields 0. Example: flags 0x00AB12CD with caller 2 shifts to 0x00AB12 and masks to 0x12.
     */
    public final int getFlagByte(int caller) {
        int _flags = 0;
        switch (caller) {
            case 1:
                _flags = flags;
                break;
            case 2:
                _flags = flags >> 8;
                break;
            case 4:
                _flags = flags >> 16;
                break;
            default:
                break;
        }
        return _flags & 0xff;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final String getExtra() {
        return extra;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public final long getTimeout() {
        return timeout;
    }

    public final void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public final long getLastUpdate() {
        return lastUpdate;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }
}
