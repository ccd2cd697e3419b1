// Stand-in for the app store's AIDL parcelable com.vivo.appstore.installserver.ApkInfo (another
// app's interface, not available off the device): the apk to install, sent over binder.
package com.vivo.appstore.installserver;

import android.os.Parcel;
import android.os.Parcelable;

public class ApkInfo implements Parcelable {
    private String apkPath;

    public ApkInfo() {
    }

    protected ApkInfo(Parcel in) {
        apkPath = in.readString();
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apkPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApkInfo> CREATOR = new Creator<ApkInfo>() {
        @Override
        public ApkInfo createFromParcel(Parcel in) {
            return new ApkInfo(in);
        }

        @Override
        public ApkInfo[] newArray(int size) {
            return new ApkInfo[size];
        }
    };
}
