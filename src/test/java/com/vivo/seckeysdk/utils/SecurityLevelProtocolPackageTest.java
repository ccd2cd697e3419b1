/*
 * Builds client tokens byte by byte, feeds them to
 * SecurityLevelProtocolPackage.buildForConstructor, and checks the fields read back and the error
 * code for each kind of damage. blob lays out the body, seal prefixes the length-and-CRC header,
 * and b64 turns the result into the token string the parser takes. A last test round-trips
 * ProtocolPackage and cuts its bytes short.
 */
package com.vivo.seckeysdk.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.util.Base64;

import com.vivo.seckeysdk.SecurityKeyCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class SecurityLevelProtocolPackageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A client token laid out as the class javadoc says; fields after the mode are 1-byte-length strings. */
    private static byte[] blob(int version, int mode, String... fields) {
        // Body layout: a 2-byte big-endian version, a 4-byte big-endian mode, then each field as
        // one length byte followed by its UTF-8 bytes. Only the low 8 bits of the length are
        // written, so a field must stay under 256 bytes.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(version >> 8);
        body.write(version);
        body.writeBytes(ByteBuffer.allocate(4).putInt(mode).array());
        for (String f : fields) {
            byte[] b = f.getBytes(StandardCharsets.UTF_8);
            body.write(b.length);
            body.writeBytes(b);
        }
        return seal(body.toByteArray());
    }

    private static byte[] seal(byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(body);
        // The header is a 4-byte total length that counts itself, then the CRC32 of the body as an
        // 8-byte long. For example, a 6-byte body gives an 18-byte array starting with the int 18.
        return ByteBuffer.allocate(12 + body.length).putInt(12 + body.length).putLong(crc.getValue()).put(body).array();
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private int code(String token) {
        try {
            SecurityLevelProtocolPackage.buildForConstructor(app, token);
        } catch (SecurityKeyException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Test
    public void clientTokenIsReadAndChecked() throws Exception {
        String pkg = app.getPackageName();
        // Fields in order: purpose, package name, "aes", protocol tag, and a JSON string that
        // comes back through getCipherIv.
        String token = b64(blob(1, 4, "forConstructor", pkg, "aes", "soft", "{\"securityMode\":1}"));
        SecurityLevelProtocolPackage p = SecurityLevelProtocolPackage.buildForConstructor(app, token);
        assertEquals(4, p.getCipherMode());
        assertEquals("soft", p.getProtocolTag());
        assertEquals("{\"securityMode\":1}", new String(p.getCipherIv(), StandardCharsets.UTF_8));
        SecurityKeyCipher cipher = SecurityKeyCipher.getInstance(app, token);
        assertNotNull(cipher);
        assertEquals("ok", new String(cipher.aesDecrypt(cipher.aesEncrypt("ok".getBytes())), StandardCharsets.UTF_8));

        assertEquals(0, code(b64(blob(1, 4, "forConstructor", pkg, "aes"))));
        assertEquals(181, code(b64(blob(1, 4, "forMethod", pkg, "aes"))));
        assertEquals(181, code(b64(blob(1, 4, "forConstructor", "other.app", "aes"))));
        assertEquals(181, code(b64(blob(2, 4, "forConstructor", pkg, "aes"))));
        // Too short to hold the tag length at byte 18.
        assertEquals(150, code(b64(seal(new byte[]{0, 1, 0, 0, 0, 4}))));
        byte[] bad = blob(1, 4, "forConstructor", pkg, "aes");
        // Flipping one bit of the last body byte leaves the length right but breaks the CRC, which
        // gives 1000.
        bad[bad.length - 1] ^= 1;
        assertEquals(1000, code(b64(bad)));
        byte[] longer = blob(1, 4, "forConstructor", pkg, "aes");
        // Bytes 0 to 3 hold the big-endian total length, so this raises its low byte and the
        // declared size no longer matches the array.
        longer[3] += 1;
        assertEquals(181, code(b64(longer)));
        assertEquals(-1000, code("A"));
        // The app's placeholder decodes (Base64 skips '_') to bytes with no valid header length.
        assertEquals(181, code("CLIENT_TOKEN_PLACEHOLDER"));
        assertNull(SecurityKeyCipher.getInstance(app, "CLIENT_TOKEN_PLACEHOLDER"));
    }

    @Test
    public void cutClientTokenGivesErrorCode() {
        // Sealed with no body at all, then with the package name's last byte cut off.
        assertEquals(181, code(b64(seal(new byte[0]))));
        // Drops the 12-byte header and the last byte of the package name, then reseals. Length and
        // CRC therefore agree, and only the field read fails.
        byte[] whole = blob(1, 4, "forConstructor", app.getPackageName());
        assertEquals(150, code(b64(seal(Arrays.copyOfRange(whole, 12, whole.length - 1)))));
    }

    @Test
    public void protocolPackageRoundTripsAndRejectsCutBytes() throws Exception {
        byte[] data = {9, 8, 7};
        // Arguments are token, key version 1, type 16 and the data. A token of the form jnisgmain@
        // plus the package name reads back as cipher mode 3, and "TeeCipher" reads back as mode 2.
        byte[] bytes = new ProtocolPackage("jnisgmain@" + app.getPackageName(), 1, 16, data).getbytes();
        ProtocolPackage p = ProtocolPackage.buildProtocolPackage(bytes);
        assertEquals(16, p.getType());
        assertEquals(1, p.getKeyVersion());
        assertArrayEquals(data, p.getData());
        assertEquals(3, p.getCipherMode());
        assertEquals(2, ProtocolPackage.buildProtocolPackage(new ProtocolPackage("TeeCipher", 1, 5, data).getbytes()).getCipherMode());
        int[] codes = new int[3];
        // Header bytes alone and a package one byte short each give 151; the first 5 bytes give
        // 150. A case that threw nothing would leave 0 in codes.
        byte[][] cut = {new ProtocolPackage("t", 1, 5, data).getHeaderbytes(), Arrays.copyOf(bytes, 5), Arrays.copyOf(bytes, bytes.length - 1)};
        for (int i = 0; i < cut.length; i++) {
            try {
                ProtocolPackage.buildProtocolPackage(cut[i]);
            } catch (SecurityKeyException e) {
                codes[i] = e.getErrorCode();
            }
        }
        assertArrayEquals(new int[]{151, 150, 151}, codes);
    }
}
