/*
 * The request bean handed to SDKCipherNative.execute: operation and algorithm (ordinals of
 * SDKCipherNative.OperateType / EncryptType), key version and input data.
 */
package com.vivo.seckeysdk.utils;

/**
 * A plain mutable bean. The ints default to 0 until set, and data is held by reference, not
 * copied.
 */
public class NativeRequest {
    private int operateType;
    private int encryptType;
    private int keyVersion;
    private byte[] data;

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
