// Stand-in for the maker's remote domain switch com.vivo.upgradelibrary.common.domain.DomainHelper2
// (it looks up server-pushed host replacements by key), which is not available off the device:
// no replacement is known here, so every key keeps the default host it is given.
package com.vivo.upgradelibrary.common.domain;

import android.content.Context;

public class DomainHelper2 {
    public DomainHelper2(Context context) {
    }

    public String getDomain(String key, String defaultDomain, String sdkPackageName) {
        return defaultDomain;
    }
}
