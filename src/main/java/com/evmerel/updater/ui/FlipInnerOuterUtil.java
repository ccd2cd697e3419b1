package com.evmerel.updater.ui;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.widget.Toast;

import com.evmerel.updater.AppFeature;
import com.evmerel.updater.R;

/**
 * Flip phones: display 1 is the small outer screen (as PopDialogUtils treats it). Dialogs and tips
 * raised while only that screen is on are shown there.
 */
public class FlipInnerOuterUtil {
    /**
     * A fixed id, not looked up. Where display 1 does not exist, getDisplay returns null and every
     * helper falls back.
     */
    private static final int OUTER_DISPLAY_ID = 1;

    private static Display getOuterDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager == null ? null : displayManager.getDisplay(OUTER_DISPLAY_ID);
    }

    /**
     * True when the outer screen is on and the main screen is not.
     */
    public static boolean isFlipOuterScreen() {
        Context context = AppFeature.getAppContext();
        if (context == null) {
            return false;
        }
        Display outer = getOuterDisplay(context);
        if (outer == null || outer.getState() != Display.STATE_ON) {
            return false;
        }
        // Not null here: getOuterDisplay could only return a display if the manager existed.
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display inner = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // A missing main display counts as off.
        return inner == null || inner.getState() != Display.STATE_ON;
    }

    /**
     * A context on the outer display when it is in use (or when forced), else the given context.
     */
    public static Context obtainOuterDisCtxIfNeed(Context context, boolean force) {
        // force only skips the screen-state check. Display 1 must still exist, otherwise the given
        // context is returned.
        if (force || isFlipOuterScreen()) {
            Display outer = getOuterDisplay(context);
            if (outer != null) {
                return context.createDisplayContext(outer);
            }
        }
        return context;
    }

    /**
     * On the outer screen, tells the user to open the phone to continue.
     */
    public static void showContinueTipsIfNeed(Context context) {
        if (isFlipOuterScreen()) {
            Toast.makeText(obtainOuterDisCtxIfNeed(context, false), R.string.flip_continue_tips, Toast.LENGTH_LONG).show();
        }
    }
}
