/*
 * Adds device identifiers to a request query map, choosing keys by region and device type.
 * Overseas devices get guid, gaid and id_limited; domestic devices with VAID support get vaid.
 * Unless IMEI is disabled, an "imei" entry is always written, empty for tablets or invalid values.
 * Domestic tablets also get "sn". A missing identifier provider means the region-based keys are
 * skipped entirely rather than filled with empty values.
 */
package com.vivo.upgradelibrary.normal;

import com.vivo.upgradelibrary.common.interfaces.IIdentifierInter;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;
import com.vivo.upgradelibrary.common.manager.api.DeviceIdentifierProvider;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.common.utils.SystemUtils;
import com.vivo.upgradelibrary.common.utils.VaidUtils;
import com.vivo.upgradelibrary.normal.httpdns.ValueChecker;

import java.util.Map;

public class NormalDeviceIdentifierImpl implements DeviceIdentifierProvider {
    @Override
    public final void fillIdentifiers(Map<String, String> queryMap) {
        // Fetched once for the region-based keys; the IMEI and SN steps below look the provider up
        // again from ModuleBridgeManager.
        IIdentifierInter identifierThread = ModuleBridgeManager.getInstance().getIdentifierInter();
        String sn;
        if (DeviceInfoUtils.isOverseas()) {
            if (identifierThread != null) {
                if (identifierThread.getGuid() != null) {
                    queryMap.put("guid", identifierThread.getGuid());
                } else {
                    queryMap.put("guid", "");
                    LogUtil.debug("NormalDeviceIdentifierImpl", "identifier or GUID is null!");
                }

                if (identifierThread.getGaid() != null) {
                    queryMap.put("gaid", identifierThread.getGaid());
                } else {
                    queryMap.put("gaid", "");
                    LogUtil.debug("NormalDeviceIdentifierImpl", "identifier or GAID is null!");
                }

                // Written only when the provider exists; a null provider leaves guid, gaid and
                // id_limited all absent.
                queryMap.put("id_limited", String.valueOf(identifierThread.getGaidLimited()));
            }
        } else if (VaidUtils.isVaidSupported()) {
            if (identifierThread != null) {
                if (identifierThread.getVaid() != null) {
                    queryMap.put("vaid", identifierThread.getVaid());
                } else {
                    queryMap.put("vaid", "");
                    LogUtil.debug("NormalDeviceIdentifierImpl", "VAID is null!");
                }
            } else {
                LogUtil.debug("NormalDeviceIdentifierImpl", "your identifier is null!");
            }
        }

        if (!DeviceInfoUtils.isImeiDisabled()) {
            // Tablets always send an empty imei, whatever the provider holds.
            if ("tablet".equals(SystemUtils.getDeviceType())) {
                queryMap.put("imei", "");
            } else {
                String imei = ModuleBridgeManager.getInstance().getIdentifierInter() != null ? ModuleBridgeManager.getInstance().getIdentifierInter().getImei() : "";
                // Values that fail ValueChecker.isValidValue are sent as empty strings rather than
                // left out, so the key is present whenever IMEI is not disabled.
                if (ValueChecker.isValidValue(imei)) {
                    queryMap.put("imei", imei);
                } else {
                    queryMap.put("imei", "");
                }
            }
        }

        if (!DeviceInfoUtils.isOverseas() && "tablet".equals(SystemUtils.getDeviceType()) && ModuleBridgeManager.getInstance().getIdentifierInter() != null) {
            // The serial is put as returned, with no validity check like the one applied to imei.
            sn = ModuleBridgeManager.getInstance().getIdentifierInter().getSn();
            queryMap.put("sn", sn);
        }

    }
}
