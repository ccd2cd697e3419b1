/*
 * Sends analytics events through two optional platform classes reached only by reflection. A
 * lazily built singleton resolves both classes once. reportEvent then posts each event to a
 * background HandlerThread for the transfer path, and writes it synchronously through the
 * collect-data path when switch "213" is on. A main-looper handler shuts the worker down after
 * five idle minutes, and both sides lock on that handler.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VivoAnalysisReporter {
    /**
     * collectData being null is what makes getInstance return null.
     */
    private Object collectData = null;
    private Class<?> collectDataClass = null;
    private Method collectMethod = null;

    private Object eventTransfer = null;
    private Class<?> eventTransferClass = null;
    private Method singleEventMethod = null;
    /**
     * Created on demand by reportEvent and cleared by uiHandler; only touched while holding the
     * uiHandler lock.
     */
    private Handler vcodeHandler = null;

    private static VivoAnalysisReporter instance;
    /**
     * Set once by initReflection, and only if the transfer lookup gets that far; otherwise they
     * stay "unknown".
     */
    private static String versionName="unknown";
    private static String versionCode="unknown";
    private static String packageName="unknown";

    private VivoAnalysisReporter() {
    }

    /**
     * initReflection runs only once. If it fails to obtain collectData, the instance is still
     * kept, so this call and every later call return null without retrying.
     */
    public static VivoAnalysisReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (VivoAnalysisReporter.class) {
                if (instance == null) {
                    instance = new VivoAnalysisReporter();
                    if (!instance.initReflection(context)) {
                        SecurityKeyLogger.logWarning("SecurityKey", " VivoAnalysis Reflect Failed");
                    }
                }
            }
        }
        return instance.collectData == null ? null : instance;
    }

    /**
     * The two lookups are independent: a failure on the transfer side is only logged, and the
     * result reflects only collect-data. That object comes from a static getInstance(Context), or
     * from a constructor taking a Context if that call fails.
     */
    private boolean initReflection(Context context) {
        try {
            this.eventTransferClass = Class.forName("com.vivo.vcodetransbase.EventTransfer");
            Method getInstance = this.eventTransferClass.getMethod("getInstance", new Class[0]);
            this.eventTransfer = getInstance.invoke(null, new Object[0]);

            this.singleEventMethod = this.eventTransferClass.getMethod("singleEvent", String.class, String.class, long.class, long.class, Map.class);

            packageName = context.getPackageName();
            versionCode = getVersionCode(context);
            versionName = getVersionName(context);

        } catch (Throwable th) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + th.getMessage(), th);
        }
        try {
            this.collectDataClass = Class.forName("com.vivo.common.VivoCollectData");
        } catch (Exception e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            return false;
        }
        try {
            this.collectMethod = this.collectDataClass.getMethod("getInstance", Context.class);
            this.collectData = this.collectMethod.invoke(null, context);
            return true;
        } catch (Throwable e2) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e2.getMessage(), e2);
            try {
                this.collectData = this.collectDataClass.getDeclaredConstructor(Context.class).newInstance(context);
                return true;
            } catch (Throwable e22) {
                SecurityKeyLogger.logError("SecurityKey", "Error: " + e22.getMessage(), e22);
                return false;
            }
        }
    }

    /**
     * A missing object, a missing method, an exception, or a null result that fails unboxing all
     * count as off.
     */
    private boolean isControlEnabled(String str) {
        if (this.collectData == null) {
            return false;
        }
        try {
            return ((Boolean) this.collectDataClass.getMethod("getControlInfo", String.class).invoke(this.collectData, str)).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Message 4097 clears queued work, quits the worker's looper and drops the handler, so the
     * next report starts a new thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public final void handleMessage(Message msg) {
            if (msg.what == 4097) {
                SecurityKeyLogger.logDebug("SecurityKey", "vcode thread quit");
                synchronized (VivoAnalysisReporter.this.uiHandler) {
                    if (VivoAnalysisReporter.this.vcodeHandler != null) {
                        VivoAnalysisReporter.this.vcodeHandler.removeCallbacksAndMessages(null);
                        VivoAnalysisReporter.this.vcodeHandler.getLooper().quitSafely();
                        VivoAnalysisReporter.this.vcodeHandler = null;
                    }
                }
            }
        }
    };

    public final void reportEvent(String str, final String eventCode, final long j, long j2, final HashMap<String, String> params) {
        if (this.eventTransfer != null && this.singleEventMethod != null) {
            // Cancelling the pending quit keeps the worker alive for this task. The quit is
            // rescheduled 300000 ms later, so the thread stops only after five minutes with no
            // reports.
            uiHandler.removeMessages(4097);
            final HashMap<String, String> eventParams = params == null ? null : new HashMap<String, String>(params);
            Runnable r = new Runnable() {
                public final void run() {
                    try {
                        // "21310" gives 21310 - 21310 + 10001 = 10001, so "F428|10001", and
                        // "21312" gives "F428|10003". A non-numeric code throws here, and the
                        // event is only logged.
                        String eventId = "F428|" + (Integer.parseInt(eventCode) - 21310 + 10001);
                        // A copy of the caller's map is changed on the worker thread, so the
                        // caller's map and the one the writeData call below receives stay as passed.
                        eventParams.put("uuid", UUID.randomUUID().toString());
                        eventParams.put("app_package_name", packageName);
                        eventParams.put("app_version_code", versionCode);
                        eventParams.put("app_version_name", versionName);
                        singleEventMethod.invoke(eventTransfer, "F428", eventId, Long.valueOf(j), 0, eventParams);
                    } catch (Throwable e) {
                        SecurityKeyLogger.logWarning("SecurityKey", "wD Exception:" + e.getMessage());
                    }
                }
            };

            // Holding the same lock as the quit handler means the thread can't be torn down
            // between the null check and the post.
            synchronized (uiHandler) {
                if (this.vcodeHandler == null) {
                    SecurityKeyLogger.logDebug("SecurityKey", "new vcode thread");
                    HandlerThread thread = new HandlerThread("seckey_vcode");
                    thread.start();
                    this.vcodeHandler = new Handler(thread.getLooper());
                }
                this.vcodeHandler.post(r);
            }
            uiHandler.sendEmptyMessageDelayed(4097, 300000L);
        }
        // Runs on the caller's thread and receives the caller's params, without the added uuid or
        // app fields.
        if (this.collectData != null && isControlEnabled("213")) {
            try {
                this.collectDataClass.getMethod("writeData", new Class[]{String.class, String.class, Long.TYPE, Long.TYPE, Long.TYPE, Integer.TYPE, HashMap.class}).invoke(this.collectData, new Object[]{str, eventCode, Long.valueOf(j), Long.valueOf(j2), Long.valueOf(0), Integer.valueOf(1), params});
            } catch (Exception e) {
                SecurityKeyLogger.logWarning("SecurityKey", "wD Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Returns "0" when the package lookup fails.
     */
    private static String getVersionCode(Context context) {
    	int versionCode = 0;
        try {
		    versionCode = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            SecurityKeyLogger.logError("SecurityKey", "Exception:" + e.getMessage(), e);
        }
        return Integer.toString(versionCode);
    }

    /**
     * Returns "" when the lookup fails, and null when the package has no version name.
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
            SecurityKeyLogger.logError("SecurityKey", "Exception:" + e.getMessage(), e);
        }
        return versionName;
    }

};
