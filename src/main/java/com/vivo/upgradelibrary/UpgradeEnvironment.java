package com.vivo.upgradelibrary;

import android.content.Context;
import android.hardware.display.DisplayManager;

import com.vivo.upgradelibrary.common.manager.ModuleBridgeManager;

/**
 * Facts about the device the SDK runs on.
 */
public final class UpgradeEnvironment {
    private UpgradeEnvironment() {
    }

    /**
     * True when more than one display is attached.
     */
    public static boolean isMultiDisplay() {
        Context context = ModuleBridgeManager.getInstance().getContext();
        // With no context this reports a single display.
        if (context == null) {
            return false;
        }
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // A single built-in display gives false; a second attached display gives true.
        return displayManager != null && displayManager.getDisplays().length > 1;
    }
}
