// Stand-in for the maker's remote domain switch com.vivo.upgradelibrary.common.domain.DomainHelper2
// (it looks up server-pushed host replacements by key), which is not available off the device:
// here a replacement for a key is read from the system property "debug.upgrade.<key>" (e.g.
// adb shell setprop debug.upgrade.appupgrade_checkupgrade_key host:port); without one the key
// keeps the default host it is given.
package com.vivo.upgradelibrary.common.domain;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.utils.SystemProp;

public class DomainHelper2 {
    public DomainHelper2(Context context) {
    }

    public String getDomain(String key, String defaultDomain, String sdkPackageName) {
        String domain = SystemProp.get("debug.upgrade." + key, "");
        return TextUtils.isEmpty(domain) ? defaultDomain : domain;
    }
}
