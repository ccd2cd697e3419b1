package com.evmerel.updater.utils;

import static org.junit.Assert.*;

import android.app.Application;

import com.evmerel.updater.countrycode.CountryCodeCheckUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {
    /** The scrubbed client token yields no cipher: requests carry no parameters, replies pass through. */
    @Test
    public void placeholderTokenPassesDataThroughAsTheCodeDoes() {
        Application app = RuntimeEnvironment.getApplication();
        String param = SecurityUtils.encryptUrlParams(app, "model=PD1234&imei=123456");
        assertTrue(param, param.startsWith("&EncryptException="));
        assertFalse(param, param.contains("PD1234"));
        assertTrue(CountryCodeCheckUtils.buildCountryCodeParams(app).startsWith("jvq_param=&EncryptException="));

        assertEquals("{\"retcode\":0,\"msg\":\"a b\"}",
                SecurityUtils.decryptResponse(app, "%7B%22retcode%22%3A0%2C%22msg%22%3A%22a+b%22%7D"));
        assertEquals("", SecurityUtils.encryptUrl(app, "https://host.invalid/api?a=1"));
        assertEquals("", SecurityUtils.encryptString(app, "log line"));
        assertEquals("log line", SecurityUtils.decryptString(app, "log line"));
        assertNull(SecurityUtils.aesEncryptByFixed(app, "IN"));
        assertNull(SecurityUtils.aesDecryptByFixed(app, "SU4"));
    }
}
