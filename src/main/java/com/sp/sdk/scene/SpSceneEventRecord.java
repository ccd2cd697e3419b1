/*
 * A parcelable scene event: the calling app's uid, pid and package, the major and minor scene ids,
 * an entry flag and an optional Bundle of extras. writeToParcel and the Parcel constructor handle
 * the fields in the same order (caller, major, minor, entry, extra), and any added field must go
 * in the same place in both.
 */
package com.sp.sdk.scene;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.sp.sdk.SpCallerRecord;

public class SpSceneEventRecord implements Parcelable {

    public int major;
    public int minor;
    /**
     * Held as an int: the public constructor turns true into 1 and false into 0, while the Parcel
     * constructor keeps whatever int was written.
     */
    public int entry;
    public Bundle extra;
    public SpCallerRecord caller;

    public SpSceneEventRecord(int uid, int pid, String pkgName, int major, int minor, boolean entry, Bundle extra) {
        this.caller = new SpCallerRecord(uid, pid, pkgName);
        this.major = major;
        this.minor = minor;
        this.entry = entry ? 1 : 0;
        this.extra = extra;
    }

    protected SpSceneEventRecord(Parcel in) {
        // readTypedObject reads the null marker written by writeTypedObject, so a null caller
        // survives the round trip.
        this.caller = in.readTypedObject(SpCallerRecord.CREATOR);
        this.major = in.readInt();
        this.minor = in.readInt();
        this.entry = in.readInt();
        this.extra = in.readBundle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(caller, 0);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeInt(this.entry);
        dest.writeBundle(this.extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "caller:[" + caller.toString() + "]" + ", major: " + major + ", minor: " + minor + ", entry: "
                + entry + ", extra: " + (extra != null ? extra.toString() : "null");
    }

    public static final Creator<SpSceneEventRecord> CREATOR = new Creator<SpSceneEventRecord>() {
        @Override
        public SpSceneEventRecord createFromParcel(Parcel in) {
            return new SpSceneEventRecord(in);
        }

        @Override
        public SpSceneEventRecord[] newArray(int size) {
            return new SpSceneEventRecord[size];
        }
    };
}
