/*
 * Carries the outcome of a keystore operation: a result code, output bytes, key version, unique
 * id, public-key hash and a need-update flag, all final. As a Parcelable it writes and reads the
 * six fields in one fixed order, so an instance can be rebuilt from a Parcel.
 */
package com.vivo.seckeysdk.platform.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class VivoSecurityKeyResult implements Parcelable {

    public final int resultCode;

    public final byte[] operateData;

    public final int keyVersion;

    public final String uniqueId;

    public final String publicKeyHash;

    public final int needUpdateKey;

    /**
     * Code-only form, used by SecurityKeyProxy for -201 and -1000. Data and strings are null, and
     * keyVersion and needUpdateKey are -1.
     */
    public VivoSecurityKeyResult(int resultCode) {
        this.resultCode = resultCode;
        operateData = null;
        keyVersion = -1;
        uniqueId = null;
        publicKeyHash = null;
        needUpdateKey = -1;
    }

    public VivoSecurityKeyResult(int resultCode, byte[] operateData,
                                 int keyVersion, String uniqueId,
                                 String publicKeyHash, int needUpdateKey) {
        this.resultCode = resultCode;
        this.operateData = operateData;
        this.keyVersion = keyVersion;
        this.uniqueId = uniqueId;
        this.publicKeyHash = publicKeyHash;
        this.needUpdateKey = needUpdateKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null parcel writes nothing instead of throwing.
        if (dest != null) {
            dest.writeInt(resultCode);
            dest.writeByteArray(operateData);
            dest.writeInt(keyVersion);
            dest.writeString(uniqueId);
            dest.writeString(publicKeyHash);
            dest.writeInt(needUpdateKey);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone would assign values
     * to the wrong fields. createByteArray and readString return null where null was written.
     */
    protected VivoSecurityKeyResult(Parcel in) {
        resultCode = in.readInt();
        operateData = in.createByteArray();
        keyVersion = in.readInt();
        uniqueId = in.readString();
        publicKeyHash = in.readString();
        needUpdateKey = in.readInt();
    }

    /**
     * Parcel looks up this static field to rebuild instances and to allocate typed arrays.
     */
    public static final Creator<VivoSecurityKeyResult> CREATOR = new Creator<VivoSecurityKeyResult>() {
        @Override
        public VivoSecurityKeyResult createFromParcel(Parcel in) {
            return new VivoSecurityKeyResult(in);
        }

        @Override
        public VivoSecurityKeyResult[] newArray(int size) {
            return new VivoSecurityKeyResult[size];
        }
    };
}
