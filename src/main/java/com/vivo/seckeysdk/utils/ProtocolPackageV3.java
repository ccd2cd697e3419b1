/*
 * Holds one version-3 protocol package (token, key version, type, body and up to three optional
 * extension byte arrays) and converts it to and from bytes through the message object that
 * ProtocolFactory creates for version 3. toBytes and toEncodedBytes fill a fresh message from the
 * fields, call build, then encode with or without the body. parse goes the other way, checking the
 * decoded header and body before copying them into a new instance. The arrays are stored and
 * handed out as given, not copied.
 */
package com.vivo.seckeysdk.utils;

import android.text.TextUtils;

import com.vivo.seckeysdk.core.ProtocolFactory;
import com.vivo.seckeysdk.core.ProtocolHeader;
import com.vivo.seckeysdk.core.ProtocolMessage;

/**
 * 协议包（V3），带有Ext1-3扩展字段
 */
public final class ProtocolPackageV3 {
    /**
     * Optional extension fields: ext1 can be set through setExt1, and all three are filled by
     * parse. Each one that is null is left out of the built message.
     */
    private byte[] ext1;
    private byte[] ext2;
    private byte[] ext3;
    private int keyVersion;
    private byte[] data;
    /**
     * Passed to the message as its package token; parse fills it from the header's package name.
     */
    private String packageToken;
    private int packageType;

    public ProtocolPackageV3() {
    }

    public ProtocolPackageV3(String packageToken, int keyVersion, int packageType, byte[] data) {
        this.keyVersion = keyVersion;
        this.packageType = packageType;
        this.data = data;
        this.packageToken = packageToken;
    }

    public final byte[] getExt1() {
        return this.ext1;
    }

    public final void setExt1(byte[] ext1) {
        this.ext1 = ext1;
    }

    public final int getKeyVersion() {
        return this.keyVersion;
    }

    public final byte[] getData() {
        return this.data;
    }

    @Override
    public final String toString() {
        // Reads data.length, so data must be non-null when this is called, which is not the case
        // after the no-argument constructor.
        return new StringBuffer().append("ProtocolPackageV3 keyVersion " + this.keyVersion + ",").append("package token " + this.packageToken + ",").append("package type " + this.packageType + ",").append("package data len= " + this.data.length + ",").toString();
    }

    public final byte[] toBytes() throws SecurityKeyException {
        ProtocolMessage protocolMessage = (ProtocolMessage) ProtocolFactory.create(3);
        protocolMessage.setKeyVersion(this.keyVersion);
        protocolMessage.setPackageType(this.packageType);
        protocolMessage.setData(this.data);
        protocolMessage.setPackageToken(this.packageToken);
        if (this.ext1 != null) {
            protocolMessage.setExt1(this.ext1);
        }
        if (this.ext2 != null) {
            protocolMessage.setExt2(this.ext2);
        }
        if (this.ext3 != null) {
            protocolMessage.setExt3(this.ext3);
        }
        // Called after every field is set and before encoding, the same order toEncodedBytes
        // keeps.
        protocolMessage.build();
        return protocolMessage.encode();
    }

    /**
     * Works like toBytes, except that the body field is never handed to the message and the bytes
     * come from encodeWithoutBody.
     */
    public final byte[] toEncodedBytes() throws SecurityKeyException {
        ProtocolMessage protocolMessage = (ProtocolMessage) ProtocolFactory.create(3);
        protocolMessage.setKeyVersion(this.keyVersion);
        protocolMessage.setPackageType(this.packageType);
        protocolMessage.setPackageToken(this.packageToken);
        if (this.ext1 != null) {
            protocolMessage.setExt1(this.ext1);
        }
        if (this.ext2 != null) {
            protocolMessage.setExt2(this.ext2);
        }
        if (this.ext3 != null) {
            protocolMessage.setExt3(this.ext3);
        }
        protocolMessage.build();
        return protocolMessage.encodeWithoutBody();
    }

    /**
     * Logs a warning and rejects input whose header is missing or has an empty package name (code
     * 150), or whose body is null (code 151). The extension fields are copied as the message
     * returns them, null included.
     */
    public static ProtocolPackageV3 parse(byte[] bytes) throws SecurityKeyException {
        ProtocolMessage protocolMessage = (ProtocolMessage) ProtocolFactory.parse(bytes);
        ProtocolHeader header = protocolMessage.getHeader();
        if (header == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "buildProtocolPackage head is null!");
            throw new SecurityKeyException("crypto header problem", 150);
        }
        String packageName = header.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            SecurityKeyLogger.logWarning("SecurityKey", "buildProtocolPackage packageName is empty!");
            throw new SecurityKeyException("crypto header problem", 150);
        }
        byte[] body = protocolMessage.getBody();
        if (body == null) {
            SecurityKeyLogger.logWarning("SecurityKey", "buildProtocolPackage body is null!");
            throw new SecurityKeyException("crypto body problem", 151);
        }
        // The argument order is token, key version, type, body, so the header's package name
        // becomes the token.
        ProtocolPackageV3 protocolPackageV3 = new ProtocolPackageV3(packageName, header.getKeyVersion(), header.getPackageType(), body);
        protocolPackageV3.ext1 = protocolMessage.getExt1();
        protocolPackageV3.ext2 = protocolMessage.getExt2();
        protocolPackageV3.ext3 = protocolMessage.getExt3();
        return protocolPackageV3;
    }
}
