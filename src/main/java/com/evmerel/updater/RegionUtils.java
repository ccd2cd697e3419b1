/*
 * Reports whether the country region is "IN"; isDisabled is fixed false.
 */
package com.evmerel.updater;

import com.evmerel.updater.utils.VersionUtils;

public final class RegionUtils {

    public static boolean isIndia() {
        return "IN".equals(VersionUtils.getCountryRegion());
    }

    public static boolean isDisabled() {
        return false;
    }
}
