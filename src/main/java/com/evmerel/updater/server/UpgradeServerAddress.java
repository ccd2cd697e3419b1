/*
 * Picks the API host and the st host from the ISEXPORT build flag and a country code.
 */
package com.evmerel.updater.server;

import android.content.Context;

import com.evmerel.updater.utils.ConstantsUtils;

public final class UpgradeServerAddress {

    public static String getApiHost(Context context, String country) {
        // Without ISEXPORT the domestic host is returned and country is ignored.
        String url = ConstantsUtils.ISEXPORT ? "asia-api.updater-global.example" : "api.updater-cn.example";

        if(ConstantsUtils.ISEXPORT) {
            // country must be non-null here, since switching on a null String throws
            // NullPointerException; "KZ" and "RU" get their own hosts, and any other code,
            // including lowercase "kz", gets the asia host.
            switch (country) {
                case "KZ":
                    url = "kz-api.updater-global.example";
                    break;
                case "RU":
                    url = "ru-api.updater-global.example";
                    break;
                default:
                    url = "asia-api.updater-global.example";
                    break;
            }
        }

        return url;
    }

    public static String getStHost(String country) {
        String url = ConstantsUtils.ISEXPORT ? "asia-st.updater-global.example" : "st.updater-cn.example";
        if(ConstantsUtils.ISEXPORT) {
            // Same country mapping as getApiHost, so a new region must be added to both switches.
            switch (country) {
                case "KZ":
                    url = "kz-st.updater-global.example";
                    break;
                case "RU":
                    url = "ru-st.updater-global.example";
                    break;
                default:
                    url = "asia-st.updater-global.example";
                    break;
            }
        }

        return url;
    }
}
