/*
 * Stand-in for the SP SDK helper com.sp.sdk.util.ParcelUtils, which is not available off the
 * device. Reads and writes a nullable string with the stock Parcel methods.
 */
package com.sp.sdk.util;

import android.os.Parcel;

public final class ParcelUtils {
    private ParcelUtils() {
    }

    public static String readString(Parcel in) {
        return in.readString();
    }

    public static void writeString(Parcel dest, String value) {
        dest.writeString(value);
    }
}
