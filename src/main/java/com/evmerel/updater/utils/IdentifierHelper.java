/*
 * Provides one lazily created instance through which the app reads device identifiers from the
 * identifier library. Each public getter first asks the library whether identifiers are supported,
 * then returns the value, or an empty string when the device is unsupported or the value is empty.
 * On Android Q and above, init also builds an AdapterAndroidQ whose four methods forward straight
 * to the library without the support check; below Q that adapter stays null.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.AppFeature;
import com.vivo.identifier.IdentifierManager;
import com.vivo.upgrade.library.data.AdapterAndroidQ;

public class IdentifierHelper {

    private static final String TAG = "Updater/IdentifierHelper";

    private static IdentifierHelper sIdentifierHelper = null;

    private AdapterAndroidQ mAdapterAndroidQ;

    private IdentifierHelper() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building an instance. On Q and
     * above, AppFeature's context must be available by the first call, because init reads it.
     */
    public static IdentifierHelper getInstance() {
        if (sIdentifierHelper == null) {
            synchronized (IdentifierHelper.class) {
                if (sIdentifierHelper == null) {
                    sIdentifierHelper = new IdentifierHelper();
                    sIdentifierHelper.init();
                }
            }
        }
        return sIdentifierHelper;
    }

    private void init() {
        if (APIVersionUtils.isOverAndroidQ()) {
            // The application context is captured once and reused by every adapter call, so it
            // lives as long as the singleton.
            final Context context = AppFeature.getContext().getApplicationContext();
            mAdapterAndroidQ = new AdapterAndroidQ() {
                @Override
                public String getOaid() {
                    return IdentifierManager.getOAID(context);
                }

                @Override
                public String getAaid() {
                    return IdentifierManager.getAAID(context);
                }

                @Override
                public String getVaid() {
                    return IdentifierManager.getVAID(context);
                }

                @Override
                public String getGuid() {
                    return IdentifierManager.getGUID(context);
                }
            };
        }
    }

    /**
     * Returns null below Android Q, so callers must handle that case.
     */
    public AdapterAndroidQ getAdapterAndroidQ() {
        return mAdapterAndroidQ;
    }

    private boolean supportIdentifier(Context context) {
        boolean isSupport = IdentifierManager.isSupported(context);
        LogUtils.i(TAG, "supportIdentifier:" + isSupport);
        return isSupport;
    }

    public String getVAID() {
        Context appContext = AppFeature.getContext().getApplicationContext();
        if (supportIdentifier(appContext)) {
            String vaid = IdentifierManager.getVAID(appContext);
            if (!TextUtils.isEmpty(vaid)) {
                return vaid;
            }
        }
        // Unsupported devices and null or empty values both come back as an empty string, never
        // null.
        return "";
    }

    public String getOAID() {
        Context appContext = AppFeature.getContext().getApplicationContext();
        if (supportIdentifier(appContext)) {
            String oaid = IdentifierManager.getOAID(appContext);
            if (!TextUtils.isEmpty(oaid)) {
                return oaid;
            }
        }
        return "";
    }

    public String getAAID() {
        Context appContext = AppFeature.getContext().getApplicationContext();
        if (supportIdentifier(appContext)) {
            String aaid = IdentifierManager.getAAID(appContext);
            if (!TextUtils.isEmpty(aaid)) {
                return aaid;
            }
        }
        return "";
    }

    public String getGUID() {
        Context appContext = AppFeature.getContext().getApplicationContext();
        if (supportIdentifier(appContext)) {
            String guid = IdentifierManager.getGUID(appContext);
            if (!TextUtils.isEmpty(guid)) {
                return guid;
            }
        }
        return "";
    }
}
