/*
 * Stand-in for the security-key SDK's event reporting com.vivo.seckeysdk.utils.EventReporter, which
 * is not part of this build. The maker's analytics services are absent off the device, so the event
 * goes to the log through ErrorReporter.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;

public final class EventReporter {
    private EventReporter() {
    }

    public static void report(Context context, int cipherMode, int tryNum, int actionType, int errorCode,
            String detail) {
        ErrorReporter.reportError(context, cipherMode, tryNum, actionType, errorCode, detail);
    }
}
