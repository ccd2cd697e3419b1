/*
 * Holds the result of one native operation: an error code, a key version, an output byte array and
 * a public-key hash. Each value is set through its own setter and read back through a getter.
 * toString builds a summary separated by semicolons and leaves out the output and the hash when
 * they are null or empty.
 */
package com.vivo.seckeysdk.utils;

public class NativeResponse {
    private int err;
    private int keyVersion;
    private byte[] output;
    private byte[] pubicKeyHash;

    public int getErr() {
        return this.err;
    }

    public void setErr(int i) {
        this.err = i;
    }

    public byte[] getOutput() {
        return this.output;
    }

    public void setOutput(byte[] bArr) {
        // A null or empty output is still stored; this check only logs it.
        if (bArr == null || bArr.length == 0) {
            SecurityKeyLogger.logInfo("SecurityKey", "output is null");
        }
        this.output = bArr;
    }

    public int getKeyVersion() {
        return this.keyVersion;
    }

    public void setKeyVersion(int i) {
        this.keyVersion = i;
    }

    public byte[] getPubicKeyHash() {
        return this.pubicKeyHash;
    }

    public void setPubicKeyHash(byte[] bArr) {
        this.pubicKeyHash = bArr;
    }

    @Override
    public String toString() {
        String str = "";
        String str2 = str + "err:" + this.err + ";";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str2);
        stringBuilder.append("key version:");
        stringBuilder.append(this.keyVersion);
        stringBuilder.append(";");
        str2 = stringBuilder.toString();
        // Bytes become text through the platform default charset, so binary output may print as
        // garbled characters. Example: err 0, keyVersion 3 and an empty output give "err:0;key
        // version:3;".
        if (!(this.output == null || this.output.length == 0)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append(str2);
            stringBuilder.append("output:");
            stringBuilder.append(new String(this.output));
            stringBuilder.append(";");
            str2 = stringBuilder.toString();
        }
        if (!(this.pubicKeyHash == null || this.pubicKeyHash.length == 0)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append(str2);
            stringBuilder.append("pubicKeyHash:");
            stringBuilder.append(new String(this.pubicKeyHash));
            stringBuilder.append(";");
            str2 = stringBuilder.toString();
        }
        return str2;
    }

}
