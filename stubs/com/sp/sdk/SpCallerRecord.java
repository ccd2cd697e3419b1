/*
 * Stand-in for the SP SDK record com.sp.sdk.SpCallerRecord, which is not available off the device.
 * Identifies the calling app (uid, pid, package) inside the other SP records and parcels itself
 * in that order.
 */
package com.sp.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class SpCallerRecord implements Parcelable {
    public int uid;
    public int pid;
    public String packageName;

    public SpCallerRecord(int uid, int pid, String packageName) {
        this.uid = uid;
        this.pid = pid;
        this.packageName = packageName;
    }

    protected SpCallerRecord(Parcel in) {
        uid = in.readInt();
        pid = in.readInt();
        packageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeInt(pid);
        dest.writeString(packageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "uid: " + uid + ", pid: " + pid + ", pkg: " + packageName;
    }

    public static final Creator<SpCallerRecord> CREATOR = new Creator<SpCallerRecord>() {
        @Override
        public SpCallerRecord createFromParcel(Parcel in) {
            return new SpCallerRecord(in);
        }

        @Override
        public SpCallerRecord[] newArray(int size) {
            return new SpCallerRecord[size];
        }
    };
}
