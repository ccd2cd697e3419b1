/*
 * Exercises SecurityKeyCipher with no client token. It covers encrypt/decrypt round trips, the
 * secured URL and map forms that hide parameters in one jvq_param value, the fixed-key pair, and
 * the error codes thrown for bad input. A fresh default instance is fetched before each test. A
 * small helper turns an expected SecurityKeyException into its code.
 */
package com.vivo.seckeysdk;

import static org.junit.Assert.*;

import android.app.Application;
import android.net.Uri;

import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.SecurityKeyException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecurityKeyCipherTest {
    private Application app;
    private SecurityKeyCipher cipher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cipher = SecurityKeyCipher.getInstance(app, null);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the error code of the SecurityKeyException the call throws. When nothing is thrown,
     * fail throws an AssertionError, so the trailing return 0 is never reached.
     */
    private static int code(ThrowingRunnable r) {
        try {
            r.run();
        } catch (SecurityKeyException e) {
            return e.getErrorCode();
        }
        fail("no SecurityKeyException");
        return 0;
    }

    interface ThrowingRunnable {
        void run() throws SecurityKeyException;
    }

    @Test
    public void sdkEngineRoundTrips() throws Exception {
        assertNotNull(cipher);
        // A second call with the same context and a null token yields the very same object, so the
        // instance is cached.
        assertSame(cipher, SecurityKeyCipher.getInstance(app, null));
        byte[] sealed = cipher.aesEncrypt(utf8("hello"));
        ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(sealed);
        assertEquals(5, pkg.getType());
        assertEquals(3, pkg.getCipherMode());
        assertEquals("hello", new String(cipher.aesDecrypt(sealed), StandardCharsets.UTF_8));
        assertEquals("hello", cipher.decryptResponse(cipher.aesEncryptToString(utf8("hello"))));

        // Scheme, host and path stay readable. The whole query is replaced by a single jvq_param
        // whose value decrypts back to the original query text.
        String url = cipher.toSecurityUrl("https://host.invalid/api/check?model=PD1&ver=2.0", 1);
        Uri u = Uri.parse(url);
        assertEquals("https://host.invalid/api/check", url.substring(0, url.indexOf('?')));
        assertEquals(Collections.singleton("jvq_param"), u.getQueryParameterNames());
        String query = new String(cipher.aesDecryptString(u.getQueryParameter("jvq_param")), StandardCharsets.UTF_8);
        assertEquals("model=PD1&ver=2.0", query);
        Map<String, String> map = cipher.toSecurityMap(Collections.singletonMap("imei", "0"), 1);
        assertEquals("imei=0", cipher.decryptResponse(map.get("jvq_param")));

        byte[] prov = cipher.aesEncryptByFixed(utf8("IN"));
        assertEquals("IN", new String(cipher.aesDecryptByFixed(prov), StandardCharsets.UTF_8));
    }

    @Test
    public void badInputGivesErrorCodes() throws Exception {
        assertNull(SecurityKeyCipher.getInstance(null, null));
        assertEquals(601, code(() -> cipher.rsaEncrypt(utf8("x"))));
        // Expected codes: empty response 103, non-Base64 response 184, non-Base64 string to
        // aesDecryptString -10, URL with no query 103, empty URL 102, empty map 103.
        assertEquals(103, code(() -> cipher.decryptResponse("")));
        assertEquals(184, code(() -> cipher.decryptResponse("not*base64")));
        assertEquals(-10, code(() -> cipher.aesDecryptString("not*base64")));
        assertEquals(103, code(() -> cipher.toSecurityUrl("https://host.invalid/api", 1)));
        assertEquals(102, code(() -> cipher.toSecurityUrl("", 1)));
        assertEquals(103, code(() -> cipher.toSecurityMap(Collections.emptyMap(), 1)));
        // The data part of a genuine sealed package is rewrapped by hand below, so one header
        // field can be varied at a time. Type 6 gives 154, a body one byte short gives -10, and
        // key version 9 gives 183, flagged as needing a key update.
        byte[] body = ProtocolPackage.buildProtocolPackage(cipher.aesEncrypt(utf8("hello"))).getData();
        String token = "jnisgmain@" + app.getPackageName();
        assertEquals(154, code(() -> cipher.aesDecrypt(new ProtocolPackage(token, 1, 6, body).getbytes())));
        assertEquals(-10, code(() -> cipher.aesDecrypt(new ProtocolPackage(token, 1, 5, Arrays.copyOf(body, body.length - 1)).getbytes())));
        try {
            cipher.aesDecrypt(new ProtocolPackage(token, 9, 5, body).getbytes());
            fail();
        } catch (SecurityKeyException e) {
            assertEquals(183, e.getErrorCode());
            assertTrue(e.needUpdateKey());
        }
    }
}
