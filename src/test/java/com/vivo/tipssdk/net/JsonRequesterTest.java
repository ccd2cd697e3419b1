/*
 * Runs JsonRequester.request against three local routes. Only a reply with stat "200" should yield
 * a successful Result holding the parsed data. The parameters should go out as a form-encoded POST
 * body.
 */
package com.vivo.tipssdk.net;

import com.vivo.tipssdk.data.bean.Result;
import com.vivo.tipssdk.data.bean.WebDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Tips detail request (TipsDetailActivity.loadDetailInfo): a form POST whose "data" becomes the bean only on stat 200. */
@RunWith(RobolectricTestRunner.class)
public class JsonRequesterTest {

    @Test
    public void statDecidesBeanOrError() throws Exception {
        // The refused route sends the same data as ok but with stat 500; the down route answers
        // only HTTP 503.
        UpdateServer server = new UpdateServer(RuntimeEnvironment.getApplication(), Files.createTempDirectory("tips").toFile())
                .on("/ok", r -> UpdateServer.Reply.json("{\"stat\":\"200\",\"data\":{\"jumpH5Url\":\"https://h5.example/page\"}}"))
                .on("/refused", r -> UpdateServer.Reply.json("{\"stat\":\"500\",\"data\":{\"jumpH5Url\":\"https://h5.example/page\"}}"))
                .on("/down", r -> UpdateServer.Reply.status(503));
        try {
            // Insertion order is kept so that the encoded body has a fixed order.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("id", "42");
            params.put("appInfo", "a b&c");
            Result<WebDetail> ok = JsonRequester.request(params, "t", server.base() + "ok", WebDetail.class);
            assertTrue(ok.isSuccess());
            assertEquals("https://h5.example/page", ok.getValue().getJumpH5Url());
            assertEquals("POST", server.last("/ok").method);
            // Form encoding turns the space into '+' and the '&' inside a value into %26, so it
            // cannot split the field.
            assertEquals("id=42&appInfo=a+b%26c", server.last("/ok").body);

            assertFalse(JsonRequester.request(params, "t", server.base() + "refused", WebDetail.class).isSuccess());
            assertFalse(JsonRequester.request(params, "t", server.base() + "down", WebDetail.class).isSuccess());
        } finally {
            server.stop();
        }
    }
}
