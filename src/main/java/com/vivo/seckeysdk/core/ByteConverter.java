/*
 * Reads big-endian numbers: 1 to 4 bytes as an int, 8 bytes as a long.
 */
package com.vivo.seckeysdk.core;

public final class ByteConverter {
    private ByteConverter() {
    }

    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // & 0xFF keeps bytes unsigned; {0x01, 0x02} gives 258. Bytes beyond the width of the
            // result shift out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
