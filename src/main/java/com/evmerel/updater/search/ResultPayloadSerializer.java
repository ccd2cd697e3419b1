/*
 * Turns a ResultPayload into raw Parcel bytes and returns null for a null payload; the pooled
 * Parcel is recycled once the bytes are taken.
 */
package com.evmerel.updater.search;

import android.os.Parcel;

public class ResultPayloadSerializer {
    public static byte[] toBytes(ResultPayload payload) {
        if (payload == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        payload.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }
}
