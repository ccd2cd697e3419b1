/*
 * The security-key SDK's package codec. The byte layout (all numbers big-endian):
 *   version (2) | key version (4) | package type (4) | token length (2) + token (UTF-8)
 *   | ext1, ext2, ext3, each: length (4, -1 when absent) + bytes
 *   | body: length (4, -1 when absent) + bytes
 * encodeWithoutBody() writes everything up to the body, so header bytes followed by the body
 * field make a whole package.
 */
package com.vivo.seckeysdk.core;

import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Collects header values and optional byte fields through setters, then fixes the header values in
 * a ProtocolHeader with build(). Encoding reads version, key version, type and token from that
 * header, but reads the three ext fields and the body straight from the fields, so setter calls
 * made after build() change only the latter.
 */
public final class ProtocolMessage {
    /**
     * Written as a two-byte short, so only its low 16 bits reach the bytes; decode reads it back
     * unsigned, in the range 0 to 65535.
     */
    private final int version;
    private int keyVersion;
    private int packageType;
    private String packageToken;
    private byte[] data;
    private byte[] ext1;
    private byte[] ext2;
    private byte[] ext3;
    /**
     * Null until build() runs; write() builds it on first use.
     */
    private ProtocolHeader header;

    ProtocolMessage(int version) {
        this.version = version;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public void setPackageToken(String packageToken) {
        this.packageToken = packageToken;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setExt1(byte[] ext1) {
        this.ext1 = ext1;
    }

    public void setExt2(byte[] ext2) {
        this.ext2 = ext2;
    }

    public void setExt3(byte[] ext3) {
        this.ext3 = ext3;
    }

    /** Fixes the header from the fields set so far. */
    public void build() {
        header = new ProtocolHeader(version, keyVersion, packageType, packageToken);
    }

    public ProtocolHeader getHeader() {
        return header;
    }

    public byte[] getBody() {
        return data;
    }

    public byte[] getExt1() {
        return ext1;
    }

    public byte[] getExt2() {
        return ext2;
    }

    public byte[] getExt3() {
        return ext3;
    }

    public byte[] encode() throws SecurityKeyException {
        return write(true);
    }

    public byte[] encodeWithoutBody() throws SecurityKeyException {
        return write(false);
    }

    private byte[] write(boolean withBody) throws SecurityKeyException {
        if (header == null) {
            build();
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(header.getVersion());
            out.writeInt(header.getKeyVersion());
            out.writeInt(header.getPackageType());
            // A null token is written with length 0, so after decode it comes back as the empty
            // string, not null.
            byte[] token = header.getPackageName() == null ? new byte[0]
                    : header.getPackageName().getBytes(StandardCharsets.UTF_8);
            // The length goes out as an unsigned short, so a 70000-byte token would wrap to 4464;
            // longer tokens are refused with code 150 instead.
            if (token.length > 0xFFFF) {
                throw new SecurityKeyException("package token too long", 150);
            }
            out.writeShort(token.length);
            out.write(token);
            writeField(out, ext1);
            writeField(out, ext2);
            writeField(out, ext3);
            if (withBody) {
                writeField(out, data);
            }
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            // Any IOException from the streams is wrapped with code 1000.
            throw new SecurityKeyException(e, 1000);
        }
    }

    private static void writeField(DataOutputStream out, byte[] field) throws IOException {
        // A null field is written as length -1, which keeps it apart from an empty array, written
        // as length 0 with no bytes.
        if (field == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(field.length);
            out.write(field);
        }
    }

    /** Reads a whole package; a cut or malformed header gives code 150, a missing body 151. */
    static ProtocolMessage decode(byte[] bytes) throws SecurityKeyException {
        if (bytes == null) {
            throw new SecurityKeyException("crypto header problem", 150);
        }
        ByteBuffer in = ByteBuffer.wrap(bytes);
        ProtocolMessage message;
        try {
            // The masks read the version and the token length as unsigned, so a stored 0xFFFF
            // gives 65535 rather than -1.
            message = new ProtocolMessage(in.getShort() & 0xFFFF);
            message.keyVersion = in.getInt();
            message.packageType = in.getInt();
            byte[] token = new byte[in.getShort() & 0xFFFF];
            in.get(token);
            message.packageToken = new String(token, StandardCharsets.UTF_8);
            message.ext1 = readField(in);
            message.ext2 = readField(in);
            message.ext3 = readField(in);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new SecurityKeyException("crypto header problem", 150);
        }
        // The body is read in its own try, so a cut or overlong body field gives code 151 while
        // header faults give 150. A body length of -1 yields a null body with no error here.
        try {
            message.data = readField(in);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new SecurityKeyException("crypto body problem", 151);
        }
        // Copies the decoded values into the header that getHeader() returns.
        message.build();
        return message;
    }

    private static byte[] readField(ByteBuffer in) {
        int length = in.getInt();
        // Every negative length, not just -1, reads as an absent field.
        if (length < 0) {
            return null;
        }
        // Checked before allocating, so a declared length larger than the bytes left fails as
        // underflow instead of allocating an array that size.
        if (length > in.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] field = new byte[length];
        in.get(field);
        return field;
    }
}
