package com.vivo.upgradelibrary.common.manager.api;

import android.app.Application;
import android.content.Context;

import java.util.List;

/**
 * Gives the server addresses of the SDK: the check URL, the report URL and the host list used for
 * the HttpDNS fallback. A provider that has no device id of its own leaves getDeviceId and
 * getDeviceSerial empty.
 */
public interface DeviceInfoProvider {
    String getSelfUpgradeUrl(Context context);

    String getReportUrl(Context context);

    /**
     * Hosts named here may be resolved through HttpDNS when normal lookup fails.
     */
    List<String> getDomainWhiteList();

    /**
     * The default is an empty string, not null, so callers can test it with isEmpty.
     */
    default String getDeviceId(Application application) {
        return "";
    }

    default String getDeviceSerial(Application application) {
        return "";
    }
}
