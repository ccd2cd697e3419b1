/*
 * Reads a whole stream as UTF-8 text, detecting gzip by its two-byte header and decompressing when
 * present.
 */
package com.vivo.util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class StreamUtils {
    public static String readText(InputStream input) {
        try {
            BufferedInputStream bis = new BufferedInputStream(input);
            // Marks the start so that reset can unread the two header bytes, letting them reach
            // the text or gzip decoder.
            bis.mark(2);

            byte[] header = new byte[2];
            int result = bis.read(header);
            bis.reset();
            // result is -1 for an empty stream. In that case the zeroed header is ignored and the
            // stream is read as plain text.
            int headerData = readBigEndianShort(header);
            // gzip streams start with the bytes 0x1f 0x8b
            InputStream in = (result != -1 && headerData == 0x1f8b)
                    ? new GZIPInputStream(bis) : bis;
            InputStreamReader reader = new InputStreamReader(in, "utf-8");
            char[] buffer = new char[100];
            int readSize = 0;
            StringBuffer output = new StringBuffer();
            while ((readSize = reader.read(buffer)) > 0) {
                output.append(buffer, 0, readSize);
            }
            String temp = output.toString();
            bis.close();
            reader.close();
            in.close();
            return temp;
        } catch (Exception e) {
            // Any read or decoding error is printed and gives null.
            e.printStackTrace();
        }
        return null;
    }

    private static int readBigEndianShort(byte[] twoBytes) {
        // Masking the second byte stops sign extension: 0x1f, 0x8b gives 0x1f00 | 0x8b = 0x1f8b,
        // whereas the raw byte 0x8b would widen to a negative int.
        return (twoBytes[0] << 8) | (0xFF & twoBytes[1]);
    }

}
