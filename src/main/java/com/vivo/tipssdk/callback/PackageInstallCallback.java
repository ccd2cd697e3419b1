package com.vivo.tipssdk.callback;

/**
 * Told the name of a watched package once it has been installed.
 */
public interface PackageInstallCallback {
    /**
     * packageName is the name of the package that was installed.
     */
    void packageInstall(String packageName);
}
