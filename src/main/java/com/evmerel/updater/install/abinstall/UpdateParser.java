/*
 * Finds the payload.bin entry inside an A/B OTA zip by reading the ZIP end record, central
 * directory and local header by hand, then collects the lines of payload_properties.txt. parse
 * resets all state first, so one instance can be reused for another file. The getters only hold
 * meaningful values after parse has run.
 */
package com.evmerel.updater.install.abinstall;

import com.evmerel.updater.remote.RemoteLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an A/B OTA zip for UpdateEngine.applyPayload: where the stored payload.bin starts in the
 * zip and how long it is, and the headers from payload_properties.txt, followed by the extra
 * headers the caller adds. The url is "file://" plus the zip's path.
 */
public class UpdateParser {
    private static final String TAG = "Updater/UpdateParser";
    private static final String PAYLOAD_BIN = "payload.bin";
    private static final String PAYLOAD_PROPERTIES = "payload_properties.txt";

    private String url;
    private long offset;
    private long size;
    /**
     * Cleared on each parse. It is filled first from the properties file, then from the caller's
     * extra headers.
     */
    private final List<String> headerKeyValuePairs = new ArrayList<>();

    /**
     * A file that cannot be read leaves offset and size at 0 and only the extra headers, so
     * applyPayload then fails and reports it.
     */
    public void parse(File file, String... headers) {
        url = "file://" + file.getAbsolutePath();
        offset = 0;
        size = 0;
        // The reset comes before any reading, so a failed parse cannot leave values from an
        // earlier file.
        headerKeyValuePairs.clear();
        try {
            // If findPayload throws, readProperties is skipped and no file headers are added. If
            // readProperties throws after findPayload succeeded, offset and size stay set while
            // the headers may be partial.
            findPayload(file);
            readProperties(file);
        } catch (IOException e) {
            RemoteLog.logError(TAG, "parse " + file + " failed: " + e);
        }
        // A null varargs array is skipped; otherwise the extras are appended after the file
        // headers.
        if (headers != null) {
            Collections.addAll(headerKeyValuePairs, headers);
        }
        RemoteLog.logInfo(TAG, "url=" + url + ", offset=" + offset + ", size=" + size
                + ", headers=" + headerKeyValuePairs);
    }

    public String getUrl() {
        return url;
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }

    public String[] getHeaderKeyValuePairs() {
        // Returns a new array on each call, so changes to the returned array do not touch the
        // list.
        return headerKeyValuePairs.toArray(new String[0]);
    }

    private void readProperties(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(PAYLOAD_PROPERTIES);
            if (entry == null) {
                throw new IOException(PAYLOAD_PROPERTIES + " not found");
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines are skipped and kept lines are trimmed, so "  KEY=1 " is stored
                    // as "KEY=1".
                    if (!line.trim().isEmpty()) {
                        headerKeyValuePairs.add(line.trim());
                    }
                }
            }
        }
    }

    /**
     * Walks the zip's central directory (Zip64 aware) to payload.bin, which must be stored
     * uncompressed, and takes its data offset from the entry's local header.
     */
    private void findPayload(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            long eocd = -1;
            // The end record is at least 22 bytes and may be followed by a comment of up to 0xFFFF
            // bytes. The scan therefore runs backwards from length-22 over at most 65536
            // positions. For a 100-byte file it starts at 78 and stops at 0, because Math.max
            // keeps the seek from going negative.
            for (long pos = length - 22; pos >= Math.max(0, length - 22 - 0xFFFF); pos--) {
                raf.seek(pos);
                if (readInt(raf) == 0x06054b50) {
                    eocd = pos;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("not a zip file");
            }
            // In the end record, offset 10 holds the total entry count and offset 16 the start of
            // the central directory.
            raf.seek(eocd + 10);
            long count = readShort(raf);
            raf.seek(eocd + 16);
            // The mask keeps offsets of 2 GiB and above positive. readInt returns a signed int, so
            // 0x80000000 would otherwise become negative.
            long cdOffset = readInt(raf) & 0xFFFFFFFFL;
            // A count of 0xFFFF or an offset of 0xFFFFFFFF means the value does not fit the
            // classic record, and the real value has to be read from Zip64.
            if (count == 0xFFFF || cdOffset == 0xFFFFFFFFL) {
                // Zip64: the locator just before the end record points at the Zip64 end record
                raf.seek(eocd - 20);
                if (readInt(raf) != 0x07064b50) {
                    throw new IOException("zip64 locator missing");
                }
                raf.seek(eocd - 20 + 8);
                long zip64Eocd = readLong(raf);
                // In the Zip64 end record, the entry count is at +32 and the central directory
                // offset at +48; both are 8 bytes.
                raf.seek(zip64Eocd + 32);
                count = readLong(raf);
                raf.seek(zip64Eocd + 48);
                cdOffset = readLong(raf);
            }
            long pos = cdOffset;
            // Each iteration reads one central directory header at pos. The loop returns early on
            // payload.bin, or throws once count entries have been checked.
            for (long i = 0; i < count; i++) {
                raf.seek(pos);
                if (readInt(raf) != 0x02014b50) {
                    throw new IOException("bad central directory");
                }
                // Fixed fields are read by offset: method at +10, compressed and uncompressed
                // sizes at +20 and +24, then the name, extra and comment lengths. The local header
                // offset is at +42, and the name follows at +46 right after it.
                raf.seek(pos + 10);
                int method = readShort(raf);
                raf.seek(pos + 20);
                long compressedSize = readInt(raf) & 0xFFFFFFFFL;
                long uncompressedSize = readInt(raf) & 0xFFFFFFFFL;
                int nameLength = readShort(raf);
                int extraLength = readShort(raf);
                int commentLength = readShort(raf);
                raf.seek(pos + 42);
                long localOffset = readInt(raf) & 0xFFFFFFFFL;
                byte[] name = new byte[nameLength];
                raf.readFully(name);
                // The name is compared exactly, so only an entry at the zip's root called
                // payload.bin matches.
                if (PAYLOAD_BIN.equals(new String(name, StandardCharsets.UTF_8))) {
                    long extraEnd = pos + 46 + nameLength + extraLength;
                    long extraPos = pos + 46 + nameLength;
                    // Each extra block is a 2-byte id and a 2-byte size followed by its data. The
                    // extraPos + 4 <= extraEnd test stops before a block header that would run
                    // past the extra field.
                    while (extraPos + 4 <= extraEnd) {
                        raf.seek(extraPos);
                        int id = readShort(raf);
                        int dataSize = readShort(raf);
                        if (id == 0x0001) {
                            // Zip64 extended information: only the fields set to 0xFFFFFFFF follow
                            if (uncompressedSize == 0xFFFFFFFFL) {
                                uncompressedSize = readLong(raf);
                            }
                            if (compressedSize == 0xFFFFFFFFL) {
                                compressedSize = readLong(raf);
                            }
                            if (localOffset == 0xFFFFFFFFL) {
                                localOffset = readLong(raf);
                            }
                            break;
                        }
                        extraPos += 4 + dataSize;
                    }
                    // The computed offset and size describe raw bytes in the zip. They only equal
                    // the payload when the entry is stored with equal compressed and uncompressed
                    // sizes.
                    if (method != ZipEntry.STORED || compressedSize != uncompressedSize) {
                        throw new IOException(PAYLOAD_BIN + " is compressed");
                    }
                    raf.seek(localOffset);
                    if (readInt(raf) != 0x04034b50) {
                        throw new IOException("bad local header");
                    }
                    // The local header's own name and extra lengths are read because its extra
                    // field can differ from the central one. For example, localOffset 1000, name
                    // length 11 and extra 0 give an offset of 1000 + 30 + 11 + 0 = 1041.
                    raf.seek(localOffset + 26);
                    int localNameLength = readShort(raf);
                    int localExtraLength = readShort(raf);
                    offset = localOffset + 30 + localNameLength + localExtraLength;
                    // For a stored entry the compressed size equals the payload length.
                    size = compressedSize;
                    return;
                }
                pos += 46 + nameLength + extraLength + commentLength;
            }
            // Reached only after all count entries were checked without a match.
            throw new IOException(PAYLOAD_BIN + " not found");
        }
    }

    /**
     * Reads a little-endian unsigned 16-bit value: the bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort(RandomAccessFile raf) throws IOException {
        return raf.readUnsignedByte() | (raf.readUnsignedByte() << 8);
    }

    /**
     * Joins two little-endian shorts. When the top bit is set the int is negative, which is why
     * callers mask it with 0xFFFFFFFFL.
     */
    private static int readInt(RandomAccessFile raf) throws IOException {
        return readShort(raf) | (readShort(raf) << 16);
    }

    /**
     * The low word is masked so its sign cannot spill into the high 32 bits.
     */
    private static long readLong(RandomAccessFile raf) throws IOException {
        return (readInt(raf) & 0xFFFFFFFFL) | ((long) readInt(raf) << 32);
    }
}
