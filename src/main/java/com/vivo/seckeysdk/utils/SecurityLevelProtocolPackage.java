/*
 * Decodes a Base64 protocol string into a header record and reads the cipher mode, IV, protocol
 * tag and other fields from it. The private constructor does all the parsing. It checks the
 * length, the CRC32 stored at bytes 4 to 11 over everything from byte 12 on, version 1, a tag
 * chosen by the builder (constructorMode or methodMode), and that the embedded package name equals
 * the running app's. buildForConstructor and buildForMethod differ only in that tag.
 * getCipherModeOf caches method-tag results per input string in a static map and falls back to
 * mode 4 on failure.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.util.Base64;

import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.core.ByteConverter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.CRC32;

/**
 * 安全等级协议数据类  - 构造函数和方法使用不同的标签（forConstructor / forMethod）
 * 数据结构：头长度(4个字节)+CRC32校验码(8个字节)+版本(2个字节)+加密模式(4个字节)
 * +标签+包名+协议名+协议标签+IV+扩展数据（每项前有1个字节的长度）
 */
public final class SecurityLevelProtocolPackage
{
    /**
     * Tags the header must carry for constructor and method use; whichever one the builder passes
     * must equal the parsed tag exactly.
     */
    public static String constructorMode = "forConstructor";
    public static String methodMode = "forMethod";

    /**
     * Keyed by the Base64 input string and filled only by getCipherModeOf, only with packages that
     * parsed without error; no entry is ever removed.
     */
    private static HashMap<String, SecurityLevelProtocolPackage> protocolCache = new HashMap<String, SecurityLevelProtocolPackage>();
    private int version;

    private int cipherMode;
    private byte[] cipherIv;
    private String protocolTag;

    private byte[] extraData;

    private boolean checkCrc = true;
    private byte[] entryBody = null;
    /**
     * Charset used to decode every text field of the header.
     */
    String charset = "UTF-8";
    private String tag;
    private String packageName;
    private String protocolName;
    private Context context;

    private SecurityLevelProtocolPackage(Context context, byte[] entryBody, String tag) throws SecurityKeyException
    {
        // Empty defaults, kept for optional trailing fields that the header omits and for fields
        // not reached if decoding fails.
        cipherIv = new byte[0];
        extraData = new byte[0];
        this.tag = "";
        packageName = "";
        protocolName = "";
        protocolTag = "";
        // A null or empty body is rejected here, and one shorter than 18 bytes next, before the
        // fixed reads of bytes 0 to 17 below.
        if (entryBody == null || entryBody.length == 0) {
            throw new SecurityKeyException("Entry body must not be empty", 1000);
        }
        if (entryBody.length < 18) {
            throw new SecurityKeyException("Illegal entry length:" + entryBody.length, 181);
        }

        this.context = context;
        this.entryBody = entryBody;
        checkCrc = true;

        // Bytes 0 to 3 give the header length. It only has to be positive and no larger than the
        // body, and it plays no part in the later offsets.
        byte[] headerLengthBytes = new byte[4];
        System.arraycopy(entryBody, 0, headerLengthBytes, 0, 4);
        int headerLength = ByteConverter.bytesToInt(headerLengthBytes);
        if (headerLength <= 0) {
            throw new SecurityKeyException("Illegal header length:" + headerLength, 181);
        }
        byte[] entry = this.entryBody;
        if (entry.length < headerLength) {
            throw new SecurityKeyException("Header length great than entry length,entry length:"
                    + this.entryBody.length + ",header length:" + headerLength, 181);
        }
        //校验crc  -- begin
        if (checkCrc) {
            if (entry == null) {
                throw new SecurityKeyException("The haeder bytes must not be empty", 181);
            }
            byte[] dest = new byte[8];
            // The checksum covers every byte after the 8-byte CRC field, not just headerLength
            // bytes. A 40-byte body stores the CRC at bytes 4 to 11 and checksums bytes 12 to 39,
            // which is 28 bytes.
            byte[] crcData = new byte[entry.length - 12];
            System.arraycopy(entry, 4, dest, 0, 8);
            System.arraycopy(this.entryBody, 12, crcData, 0, this.entryBody.length - 12);
            // The 8 stored bytes are read as a long and compared with CRC32's value, which lies
            // between 0 and 2^32-1.
            long crc32 = ByteConverter.bytesToLong(dest);
            CRC32 crc = new CRC32();
            crc.update(crcData);
            long value = crc.getValue();
            if (crc32 != value) {
                throw new SecurityKeyException("头数据校验不成功，头部校验和为：" + crc32 + ",计算校验和为：" + value, 1000);
            }
        }
        //校验crc  -- end
        //获取header数据 begin
        try {
            // Bytes 12 and 13 are the version, and only 1 is accepted. Bytes 14 to 17 then hold
            // the cipher mode and byte 18 the tag length, which is why at least 19 bytes are
            // required.
            byte[] versionBytes = new byte[2];
            System.arraycopy(this.entryBody, 12, versionBytes, 0, 2);
            int protocolVersion = ByteConverter.bytesToInt(versionBytes);
            if (protocolVersion != 1) {
                throw new SecurityKeyException("Unsupported version of:" + protocolVersion + " for this Header + " + getClass(), 181);
            }
            this.version = protocolVersion;
            byte[] header = this.entryBody;
            if (header.length < 19) {
                throw new SecurityKeyException("crypto header problem", 150);
            }
            byte[] modeBytes = new byte[4];
            System.arraycopy(header, 14, modeBytes, 0, 4);

            this.cipherMode = Integer.valueOf(ByteConverter.bytesToInt(modeBytes));
            // Each variable field is one length byte followed by that many bytes, laid end to end.
            // The tag length sits at byte 18 with the tag from 19. The package-name length sits at
            // 19+t with the name from 20+t. Each later offset adds one more length byte and the
            // previous field's size.
            Integer tagLength = Integer.valueOf(ByteConverter.bytesToInt(new byte[]{header[18]}));
            byte[] tagBytes = new byte[tagLength.intValue()];
            if (header.length < tagLength.intValue() + 18) {
                throw new SecurityKeyException("crypto header problem", 150);
            }
            System.arraycopy(header, 19, tagBytes, 0, tagLength);
            String parsedTag = new String(tagBytes, this.charset);
            // The tag must equal the one the builder passed, so a constructor header is refused by
            // buildForMethod and the other way round.
            if (!tag.equals(parsedTag)) {
                throw new SecurityKeyException("Unsupported tag=" + parsedTag + " for this Header + " + getClass(), 181);
            }
            this.tag = parsedTag;
            // With the 9-byte tag forMethod, the tag fills bytes 19 to 27, the package-name length
            // is byte 28 and the name starts at byte 29.
            Integer packageNameLength = Integer.valueOf(ByteConverter.bytesToInt(new byte[]{header[tagLength.intValue() + 19]}));
            byte[] packageNameBytes = new byte[packageNameLength.intValue()];
            if (header.length < tagLength.intValue() + 20 + packageNameLength.intValue()) {
                throw new SecurityKeyException("crypto header problem", 150);
            }
            System.arraycopy(header, tagLength.intValue() + 20, packageNameBytes, 0, packageNameLength);
            String parsedPackageName = new String(packageNameBytes, this.charset);
            String packageName = this.context.getPackageName();
            // Binds the header to one app: the embedded package name must equal
            // Context.getPackageName().
            if (!packageName.equals(parsedPackageName)) {
                throw new SecurityKeyException("Unsupported protocol_packageName of:" + parsedPackageName + " for this Header + " + getClass() + ",expected to be app_packageName=" + packageName + ", but " + parsedPackageName, 181);
            }
            this.packageName = parsedPackageName;
            Integer protocolNameLength = Integer.valueOf(ByteConverter.bytesToInt(new byte[]{header[tagLength.intValue() + 20 + packageNameLength.intValue()]}));
            byte[] protocolNameBytes = new byte[protocolNameLength.intValue()];
            if (header.length < tagLength.intValue() + 21 + packageNameLength.intValue() + protocolNameLength.intValue()) {
                throw new SecurityKeyException("crypto header problem", 150);
            }
            System.arraycopy(header, tagLength.intValue() + 21 + packageNameLength.intValue(), protocolNameBytes, 0, protocolNameLength);
            this.protocolName = new String(protocolNameBytes, this.charset);
            // From the protocol tag on, each field is optional. It is read only if its length byte
            // lies inside the array; otherwise it keeps the empty default.
            int protocolTagOffset = tagLength.intValue() + 21 + packageNameLength.intValue() + protocolNameLength.intValue();
            if (protocolTagOffset < header.length) {
                Integer protocolTagLength = Integer.valueOf(ByteConverter.bytesToInt(new byte[]{header[protocolTagOffset]}));
                byte[] protocolTagBytes = new byte[protocolTagLength.intValue()];
                if (header.length < tagLength.intValue() + 21 + packageNameLength.intValue() + protocolNameLength.intValue() + protocolTagLength.intValue()) {
                    throw new SecurityKeyException("crypto header problem", 150);
                }
                System.arraycopy(header, tagLength.intValue() + 22 + packageNameLength.intValue() + protocolNameLength.intValue(), protocolTagBytes, 0, protocolTagLength);
                this.protocolTag = new String(protocolTagBytes, this.charset);
                // The IV length byte follows the protocol tag, and the IV read here is what
                // getCipherIv returns.
                int ivOffset = tagLength.intValue() + 22 + packageNameLength.intValue() + protocolNameLength.intValue() + protocolTagLength.intValue();
                if (ivOffset < header.length) {
                    Integer ivLength = Integer.valueOf(ByteConverter.bytesToInt(new byte[]{header[ivOffset]}));
                    byte[] ivBytes = new byte[ivLength.intValue()];
                    if (header.length < tagLength.intValue() + 22 + packageNameLength.intValue() + protocolNameLength.intValue() + protocolTagLength.intValue() + ivLength.intValue()) {
                        throw new SecurityKeyException("crypto header problem", 150);
                    }
                    System.arraycopy(header, tagLength.intValue() + 23 + packageNameLength.intValue() + protocolNameLength.intValue() + protocolTagLength.intValue(), ivBytes, 0, ivLength);
                    this.cipherIv = ivBytes;
                    // Extension data is the last field read; any bytes after it are ignored.
                    if (tagLength.intValue() + 23 + packageNameLength.intValue() + protocolNameLength.intValue() + protocolTagLength.intValue() + ivLength.intValue() < header.length) {
                        Integer extraLength = Integer.valueOf(ByteConverter.bytesToInt(new byte[]{header[tagLength.intValue() + 23 + packageNameLength.intValue() + protocolNameLength.intValue() + protocolTagLength.intValue() + ivLength.intValue()]}));
                        byte[] extraBytes = new byte[extraLength.intValue()];
                        if (header.length < tagLength.intValue() + 23 + packageNameLength.intValue() + protocolNameLength.intValue() + protocolTagLength.intValue() + ivLength.intValue() + extraLength.intValue()) {
                            throw new SecurityKeyException("crypto header problem", 150);
                        }
                        System.arraycopy(header, tagLength.intValue() + 24 + packageNameLength.intValue() + protocolNameLength.intValue() + protocolTagLength.intValue() + ivLength.intValue(), extraBytes, 0, extraLength);
                        this.extraData = extraBytes;
                    }
                }
            }
        }
        //获取header数据 end
        catch (UnsupportedEncodingException e) {
            // An encoding failure is only logged, so the object is still created with whatever
            // fields were set before it.
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
        }
    }

    /**
     * Parses temine with the method tag once per distinct string, then serves the mode from the
     * cache. Any parse failure, including bad Base64 turned into code -1000 by buildForMethod, is
     * logged and yields 4 without caching, so the next call with the same string parses again.
     */
    public static int getCipherModeOf(Context context, String temine)
    {
        try {
            SecurityLevelProtocolPackage builtSLPP = protocolCache.get(temine);
            if (builtSLPP == null) {
                builtSLPP = buildForMethod(context, temine);
                protocolCache.put(temine, builtSLPP);
            }
            int cipherMode = builtSLPP.getCipherMode();

            SecurityKeyLogger.logDebug("SecurityKey", "resetVivoCipher buildProtocolPackageForMethod cipherMode=" + cipherMode
                    + ",mode=" + SecurityKeyCipher.modeToString(cipherMode));
            return cipherMode;
        } catch (SecurityKeyException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            return 4;
        }
    }

    public static SecurityLevelProtocolPackage buildForConstructor(Context context, String protocolData) throws SecurityKeyException {
        try {
            // Flag 3 combines Base64.NO_PADDING and NO_WRAP. An undecodable string makes decode
            // throw IllegalArgumentException, which is rethrown as SecurityKeyException with code
            // -1000.
            return createPackage(context, Base64.decode(protocolData, 3), constructorMode);
        } catch (IllegalArgumentException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -1000);
        }
    }

    private static SecurityLevelProtocolPackage buildForMethod(Context context, String protocolData) throws SecurityKeyException {
        try {
            return createPackage(context, Base64.decode(protocolData, 3), methodMode);
        } catch (IllegalArgumentException e) {
            SecurityKeyLogger.logError("SecurityKey", "Error: " + e.getMessage(), e);
            throw new SecurityKeyException(e.getMessage(), -1000);
        }
    }

    private static SecurityLevelProtocolPackage createPackage(Context context, byte[] entryBody, String tag) throws SecurityKeyException {
        return new SecurityLevelProtocolPackage(context, entryBody, tag);
    }

    public final int getCipherMode() {
        return this.cipherMode;
    }

    public final String getProtocolTag() {
        return this.protocolTag;
    }

    public final byte[] getCipherIv() {
        return this.cipherIv;
    }

    /**
     * Maps 0, 1 and 2 to the names of the first three ProtectionThreadMode constants in ordinal
     * order; any other value, including END's ordinal 3, gives UNKNOWN.
     */
    public static String protectionModeName(int mode) {
        return mode != 0 ? mode != 1 ? mode != 2 ? "UNKNOWN" : "APP_PROTECTION" : "SDK_PROTECTION" : "NONE";
    }

    public enum ProtectionThreadMode {
        NONE,
        SDK_PROTECTION,
        APP_PROTECTION,
        END
    }
}
