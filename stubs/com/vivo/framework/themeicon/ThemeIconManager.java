/*
 * Stand-in for the ROM's theme service client com.vivo.framework.themeicon.ThemeIconManager,
 * which is not available off the device. There is no theme service to ask, so it reports that no
 * system corner fillet is set (level 0, fillet -1).
 */
package com.vivo.framework.themeicon;

public class ThemeIconManager {
    private static ThemeIconManager sInstance;

    public static synchronized ThemeIconManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThemeIconManager();
        }
        return sInstance;
    }

    public int getSystemFilletLevel() {
        return 0;
    }

    public int getSystemFillet() {
        return -1;
    }
}
