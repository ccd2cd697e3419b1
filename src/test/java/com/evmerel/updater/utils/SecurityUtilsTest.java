/*
 * Round-trips each SecurityUtils pair against the SDK cipher for this application, obtained with a
 * null token. encryptUrlParams must seal the request parameters so the model name does not show,
 * and the cipher must open them again. Replies sealed by the cipher and URL-encoded must come back
 * as the original text, and an unsealed URL-encoded reply must come back decoded. The string and
 * fixed-key pairs must each change their input and restore it.
 */
package com.evmerel.updater.utils;

import static org.junit.Assert.*;

import android.app.Application;

import com.vivo.seckeysdk.SecurityKeyCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** With no client token the SDK seals for real with this install's keys, both ways. */
@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {
    @Test
    public void sealsRequestsAndOpensReplies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test uses this cipher to open what SecurityUtils sealed and to seal a reply for it
        // to open.
        SecurityKeyCipher cipher = SecurityKeyCipher.getInstance(app, null);

        String params = "model=PD1234&imei=123456";
        String sealed = SecurityUtils.encryptUrlParams(app, params);
        // The sealed text is passed as the failure message; it must hold neither the plain model
        // name nor an exception marker.
        assertFalse(sealed, sealed.contains("PD1234") || sealed.contains("EncryptException"));
        assertEquals(params, new String(cipher.aesDecryptString(sealed), StandardCharsets.UTF_8));

        String reply = "{\"retcode\":0,\"msg\":\"a b\"}";
        // Sealed, then URL-encoded like the server's reply, so decryptResponse must decode before
        // opening.
        String sealedReply = URLEncoder.encode(cipher.aesEncryptToString(reply.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        assertEquals(reply, SecurityUtils.decryptResponse(app, sealedReply));
        // a reply that is not sealed is taken as it is (URL-decoded)
        assertEquals(reply, SecurityUtils.decryptResponse(app, URLEncoder.encode(reply, "UTF-8")));

        String log = SecurityUtils.encryptString(app, "log line");
        assertNotEquals("log line", log);
        assertEquals("log line", SecurityUtils.decryptString(app, log));

        String prov = SecurityUtils.aesEncryptByFixed(app, "Delhi");
        assertNotEquals("Delhi", prov);
        assertEquals("Delhi", SecurityUtils.aesDecryptByFixed(app, prov));
    }
}
