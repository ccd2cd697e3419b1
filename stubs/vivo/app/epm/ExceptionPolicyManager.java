/*
 * Stand-in for the ROM's exception-policy service client vivo.app.epm.ExceptionPolicyManager, which
 * is not available off the device. There is no service to take fault records, so each record is
 * written to the log instead.
 */
package vivo.app.epm;

import android.content.ContentValues;
import android.util.Log;

public final class ExceptionPolicyManager {
    private static final ExceptionPolicyManager sInstance = new ExceptionPolicyManager();

    private ExceptionPolicyManager() {
    }

    public static ExceptionPolicyManager getInstance() {
        return sInstance;
    }

    public void recordEvent(int type, long time, ContentValues values) {
        Log.i("ExceptionPolicyManager", "recordEvent type=" + type + " time=" + time + " values=" + values);
    }
}
