/*
 * Builds and caches the update-check and report base URLs for this SDK, choosing the host by app
 * type and, for the overseas types, by country code through DomainHelper2. Each URL is computed
 * once per instance while its field is empty, then passed through onDebugServer on every call, so
 * the debug properties apply to each call without changing the cache. getDomainWhiteList resolves
 * the fixed domestic host through HttpDnsUtils for non-overseas devices only.
 */
package com.vivo.upgradelibrary.normal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.upgrade.library.common.SdkConfig;
import com.vivo.upgradelibrary.common.domain.DomainHelper2;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.api.DeviceInfoProvider;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.common.utils.SystemProp;
import com.vivo.upgradelibrary.normal.httpdns.HttpDnsUtils;

import java.util.List;

public final class NormalUrlPathImpl implements DeviceInfoProvider {
    /**
     * Caches the whole URL in production form; the debug rewrite is never stored here.
     */
    private String selfUpgradeDomain;
    private String reportDomain;

    @Override
    public final String getSelfUpgradeUrl(Context context) {
        if (TextUtils.isEmpty(this.selfUpgradeDomain)) {
            String countryCode = DeviceInfoUtils.getCountryCode();
            DomainHelper2 domainHelper = new DomainHelper2(context);
            String domain = "";
            String postFix = "/openapi/checkUpgrade";
            String defDomain = "";
            switch (SdkConfig.getAppType()) {
                case DOMESTIC:
                    domain = new String(Base64.decode("YXBwdXBncmFkZS52aXZvLmNvbS5jbg==", Base64.DEFAULT));
                    postFix = "/appSelfUpgrade";
                    break;
                case DOMESTIC_OPEN:
                    domain = new String(Base64.decode("YXBwdXBncmFkZWNwLnZpdm8uY29tLmNu", Base64.DEFAULT));
                    break;
                case EX:
                    LogUtil.debug("NoUiUrlPathImpl", "current country code: " + countryCode);

                    // Exact match on the code: "IN" and "RU" each have their own default host, and
                    // every other code, including empty, uses the third.
                    if ("IN".equals(countryCode)) {
                        defDomain = new String(Base64.decode("ZXhhcHB1cGdyYWRlLnZpdm9nbG9iYWwuY29t", Base64.DEFAULT));
                    } else if ("RU".equals(countryCode)) {
                        defDomain = new String(Base64.decode("cnUtZXhhcHB1cGdyYWRlLnZpdm9nbG9iYWwuY29t", Base64.DEFAULT));
                    } else {
                        defDomain = new String(Base64.decode("YXNpYS1leGFwcHVwZ3JhZGUudml2b2dsb2JhbC5jb20=", Base64.DEFAULT));
                    }

                    LogUtil.debug("NoUiUrlPathImpl", "before domain helper, self upgrade domain: " + defDomain);
                    // The encoded host is only the fallback; DomainHelper2 may return another host
                    // stored under this key.
                    domain = domainHelper.getDomain("appupgrade_checkupgrade_key", defDomain, "com.vivo.upgradelibrary");
                    LogUtil.debug("NoUiUrlPathImpl", "after domain helper, self upgrade domain: " + domain);
                    postFix = "/appSelfUpgrade";
                    break;
                case EX_OPEN:
                    if ("IN".equals(countryCode)) {
                        defDomain = new String(Base64.decode("ZXhhcHB1cGdyYWRlY3Audml2b2dsb2JhbC5jb20=", Base64.DEFAULT));
                    } else if ("RU".equals(countryCode)) {
                        defDomain = new String(Base64.decode("cnUtZXhhcHB1cGdyYWRlY3Audml2b2dsb2JhbC5jb20=", Base64.DEFAULT));
                    } else {
                        defDomain = new String(Base64.decode("YXNpYS1leGFwcHVwZ3JhZGVjcC52aXZvZ2xvYmFsLmNvbQ==", Base64.DEFAULT));
                    }

                    domain = domainHelper.getDomain("appupgrade_checkupgrade_key_open", defDomain, "com.vivo.upgrade.library");
                    break;
                default:
                    postFix = "";
                    break;
            }

            // The result is non-empty even for an unknown type, so the cache is never rebuilt for
            // this instance.
            this.selfUpgradeDomain = "https://" + domain + postFix;
        }

        return onDebugServer(this.selfUpgradeDomain);
    }

    @Override
    public final String getReportUrl(Context context) {
        if (TextUtils.isEmpty(this.reportDomain)) {
            String countryCode = DeviceInfoUtils.getCountryCode();
            DomainHelper2 domainHelper = new DomainHelper2(context);
            String domain = "";
            String defDomain = "";
            switch (SdkConfig.getAppType()) {
                case DOMESTIC:
                    domain = new String(Base64.decode("c3RhcHB1cGdyYWRlLnZpdm8uY29tLmNu", Base64.DEFAULT));
                    break;
                case DOMESTIC_OPEN:
                    domain = new String(Base64.decode("c3RhcHB1cGdyYWRlY3Audml2by5jb20uY24=", Base64.DEFAULT));
                    break;
                case EX:
                    LogUtil.debug("NoUiUrlPathImpl", "current country code: " + countryCode);

                    if ("IN".equals(countryCode)) {
                        defDomain = new String(Base64.decode("c3QtZXhhcHB1cGdyYWRlLnZpdm9nbG9iYWwuY29t", Base64.DEFAULT));
                    } else if ("RU".equals(countryCode)) {
                        defDomain = new String(Base64.decode("cnUtc3QtZXhhcHB1cGdyYWRlLnZpdm9nbG9iYWwuY29t", Base64.DEFAULT));
                    } else {
                        defDomain = new String(Base64.decode("YXNpYS1zdC1leGFwcHVwZ3JhZGUudml2b2dsb2JhbC5jb20=", Base64.DEFAULT));
                    }

                    LogUtil.debug("NoUiUrlPathImpl", "before domain helper, self upgrade domain: " + defDomain);
                    domain = domainHelper.getDomain("appupgrade_report_key", defDomain, "com.vivo.upgradelibrary");
                    LogUtil.debug("NoUiUrlPathImpl", "after domain helper, self upgrade domain: " + domain);
                    break;
                case EX_OPEN:
                    if ("IN".equals(countryCode)) {
                        defDomain = new String(Base64.decode("c3QtZXhhcHB1cGdyYWRlY3Audml2b2dsb2JhbC5jb20=", Base64.DEFAULT));
                    } else if ("RU".equals(countryCode)) {
                        defDomain = new String(Base64.decode("cnUtc3QtZXhhcHB1cGdyYWRlY3Audml2b2dsb2JhbC5jb20=", Base64.DEFAULT));
                    } else {
                        defDomain = new String(Base64.decode("YXNpYS1zdC1leGFwcHVwZ3JhZGVjcC52aXZvZ2xvYmFsLmNvbQ==", Base64.DEFAULT));
                    }

                    domain = domainHelper.getDomain("appupgrade_report_key_open", defDomain, "com.vivo.upgrade.library");
                    break;
                default:
                    break;
            }

            this.reportDomain = "https://" + domain + "/userOperationLog";
        }

        return onDebugServer(this.reportDomain);
    }

    /**
     * The url on the updater's own server when its debug setting is on: persist.sys.u.debug "true"
     * and persist.sys.u.server.addr, a whole base address ending in "/", in place of https://<host>/.
     */
    private static String onDebugServer(String url) {
        String server = SystemProp.get("persist.sys.u.server.addr", "");
        return "true".equals(SystemProp.get("persist.sys.u.debug", "")) && !server.isEmpty()
                ? url.replaceFirst("^https://[^/]*/", server) : url;
    }

    @Override
    public final List<String> getDomainWhiteList() {
        // Domestic devices resolve the same encoded host as the DOMESTIC self-upgrade URL;
        // overseas devices get null rather than an empty list.
        if (!DeviceInfoUtils.isOverseas()) {
            return HttpDnsUtils.resolveHost(new String(Base64.decode("YXBwdXBncmFkZS52aXZvLmNvbS5jbg==", Base64.DEFAULT)));
        } else {
            return null;
        }
    }
}
