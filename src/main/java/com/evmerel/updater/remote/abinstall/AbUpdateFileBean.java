/*
 * Parcelable holder for two install file paths, one for the fota package and one for the vgc
 * package, so both paths can travel together inside an Intent or Bundle.
 */
package com.evmerel.updater.remote.abinstall;

import android.os.Parcel;
import android.os.Parcelable;

public class AbUpdateFileBean implements Parcelable {

    private String fotaFilePath;
    private String vgcFilePath;

    public AbUpdateFileBean(String fotaFilePath, String vgcFilePath) {
        this.fotaFilePath = fotaFilePath;
        this.vgcFilePath = vgcFilePath;
    }

    public String getFotaFilePath() {
        return fotaFilePath;
    }

    public void setFotaFilePath(String fotaFilePath) {
        this.fotaFilePath = fotaFilePath;
    }

    public String getVgcFilePath() {
        return vgcFilePath;
    }

    public void setVgcFilePath(String vgcFilePath) {
        this.vgcFilePath = vgcFilePath;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them; swapping either side would
     * exchange the two paths on the receiving end.
     */
    protected AbUpdateFileBean(Parcel in) {
        fotaFilePath = in.readString();
        vgcFilePath = in.readString();
    }

    /**
     * Parcelable factory that rebuilds beans from a Parcel through the protected constructor.
     */
    public static final Creator<AbUpdateFileBean> CREATOR = new Creator<AbUpdateFileBean>() {
        @Override
        public AbUpdateFileBean createFromParcel(Parcel in) {
            return new AbUpdateFileBean(in);
        }

        @Override
        public AbUpdateFileBean[] newArray(int size) {
            return new AbUpdateFileBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Either path may be null; writeString writes null, and readString returns it as null.
        dest.writeString(fotaFilePath);
        dest.writeString(vgcFilePath);
    }
}
