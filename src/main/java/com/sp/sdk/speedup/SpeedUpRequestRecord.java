/*
 * Parcelable speed-up request that carries the caller's identity, five option flags, user-id and
 * package exclusion lists, a reason, extras and an optional callback observer across a binder
 * call. writeToParcel and readFromParcel must handle the fields in the same order and encoding.
 * Booleans travel as the ints 1 or 0, the reason goes through ParcelUtils, and the callback goes
 * as a strong binder. The reading side turns that binder back into an observer with
 * SpMiscObserverStub.asInterface, so it gets an interface over the sender's binder rather than the
 * sender's object.
 */
package com.sp.sdk.speedup;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.sp.sdk.SpCallerRecord;
import com.sp.sdk.observer.ISpMiscObserver;
import com.sp.sdk.observer.SpMiscObserverStub;
import com.sp.sdk.util.ParcelUtils;

import java.util.Arrays;

public class SpeedUpRequestRecord implements Parcelable {
    public SpCallerRecord caller;
    public boolean needRemoveTask;
    public boolean includeLockedTasks;
    public boolean includeVisibleApps;
    public boolean includePerceptibleApps;
    public boolean showResult;
    public int[] excludedUserId;
    public String[] excludedPkgNames;
    public String reason;
    public Bundle extras;
    public ISpMiscObserver callback;

    /**
     * Sets only the caller; the flags stay false, and the arrays, reason, extras and callback stay
     * null.
     */
    public SpeedUpRequestRecord(int uid, int pid, String packageName) {
        caller = new SpCallerRecord(uid, pid, packageName);
    }

    public SpeedUpRequestRecord(int uid, int pid, String packageName,
                                boolean needRemoveTask,
                                boolean includeLockedTasks,
                                boolean includeVisibleApps,
                                boolean includePerceptibleApps,
                                boolean showResult,
                                int[] excludedUserId,
                                String[] excludedPkgNames,
                                String reason, Bundle extras,
                                ISpMiscObserver callback) {
        caller = new SpCallerRecord(uid, pid, packageName);
        this.needRemoveTask = needRemoveTask;
        this.includeLockedTasks = includeLockedTasks;
        this.includeVisibleApps = includeVisibleApps;
        this.includePerceptibleApps = includePerceptibleApps;
        this.showResult = showResult;
        this.excludedUserId = excludedUserId;
        this.excludedPkgNames = excludedPkgNames;
        this.reason = reason;
        this.extras = extras;
        this.callback = callback;
    }

    protected SpeedUpRequestRecord(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        caller = in.readTypedObject(SpCallerRecord.CREATOR);
        // Only the value 1 reads as true; any other int reads as false.
        needRemoveTask = in.readInt() == 1;
        includeLockedTasks = in.readInt() == 1;
        includeVisibleApps = in.readInt() == 1;
        includePerceptibleApps = in.readInt() == 1;
        showResult = in.readInt() == 1;
        // A null array written by writeIntArray comes back as null here, and the same holds for
        // the string array below.
        excludedUserId = in.createIntArray();
        excludedPkgNames = in.createStringArray();
        reason = ParcelUtils.readString(in);
        extras = in.readBundle();
        callback = SpMiscObserverStub.asInterface(in.readStrongBinder());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Passes the caller's flags through; writeTypedObject writes a null marker first, so a
        // null caller is allowed.
        dest.writeTypedObject(caller, flags);
        dest.writeInt(this.needRemoveTask ? 1 : 0);
        dest.writeInt(this.includeLockedTasks ? 1 : 0);
        dest.writeInt(this.includeVisibleApps ? 1 : 0);
        dest.writeInt(this.includePerceptibleApps ? 1 : 0);
        dest.writeInt(this.showResult ? 1 : 0);
        dest.writeIntArray(this.excludedUserId);
        dest.writeStringArray(this.excludedPkgNames);
        ParcelUtils.writeString(dest, this.reason);
        dest.writeBundle(this.extras);
        // A null callback is sent as a null binder.
        dest.writeStrongBinder(callback != null ? callback.asBinder() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null exclusion list, and extras are null-checked the
        // same way.
        return "caller:[" + caller.toString() + "]" + ", needRemoveTask: " + needRemoveTask
                + ", includeLockedTasks: " + includeLockedTasks + ", includeVisibleApps: " + includeVisibleApps
                + ", includePerceptibleApps: " + includePerceptibleApps + ", showResult: " + showResult
                + ", excludedUserId: " + Arrays.toString(excludedUserId) + ", excludedPkgNames: " + Arrays.toString(excludedPkgNames)
                + ", reason: " + reason + ", extras: " + (extras != null ? extras.toString() : "null")
                + ", callback: " + callback;
    }

    public static final Creator<SpeedUpRequestRecord> CREATOR = new Creator<SpeedUpRequestRecord>() {
        @Override
        public SpeedUpRequestRecord createFromParcel(Parcel in) {
            return new SpeedUpRequestRecord(in);
        }

        @Override
        public SpeedUpRequestRecord[] newArray(int size) {
            return new SpeedUpRequestRecord[size];
        }
    };
}
