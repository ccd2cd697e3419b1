/*
 * Callback for the install methods that reports the package and whether installation succeeded.
 */
package com.vivo.upgrade.library.callback;

public interface OnInstallListener {
    void onInstall(String packageName, boolean success);
}
