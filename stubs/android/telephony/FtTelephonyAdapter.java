/*
 * Stand-in for the ROM's factory android.telephony.FtTelephonyAdapter, which is not available
 * off the device. Builds an FtTelephony over the stock TelephonyManager; null when the device
 * has no telephony service.
 */
package android.telephony;

import android.content.Context;

public final class FtTelephonyAdapter {
    private FtTelephonyAdapter() {
    }

    public static FtTelephony getFtTelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        return new FtTelephony(context, tm);
    }
}
