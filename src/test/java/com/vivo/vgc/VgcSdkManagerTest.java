/*
 * Checks that VGC activation follows the ro.vivo.vgc.activate property as set through
 * Robolectric's system-property override, that getInstance returns one shared instance, and that a
 * region-limit lookup with no value returns the very fallback list passed in. It also checks that
 * off the device the sales-model check answers false.
 */
package com.vivo.vgc;

import static org.junit.Assert.*;

import com.evmerel.updater.countrycode.CountryCodeCheckUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VgcSdkManagerTest {
    @Test
    public void activationFollowsPropertyAndNoRegionLimitOffDevice() {
        assertFalse(VgcSdkManager.isVgcActivated());
        ShadowSystemProperties.override("ro.vivo.vgc.activate", "true");
        assertTrue(VgcSdkManager.isVgcActivated());
        // Only the exact value "true" activates; any other text reads as not activated.
        ShadowSystemProperties.override("ro.vivo.vgc.activate", "yes please");
        assertFalse(VgcSdkManager.isVgcActivated());

        VgcSdkManager vgc = VgcSdkManager.getInstance();
        assertSame(vgc, VgcSdkManager.getInstance());
        List<String> fallback = Collections.singletonList("IN");
        assertSame(fallback, vgc.getStringList("vgc_region_limit_list", fallback));
        assertFalse(CountryCodeCheckUtils.isSalesModel());
    }
}
