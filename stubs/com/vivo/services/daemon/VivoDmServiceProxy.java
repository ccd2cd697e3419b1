/*
 * Stand-in for the ROM's shell daemon proxy com.vivo.services.daemon.VivoDmServiceProxy, which is
 * part of the device and not available off it. The daemon is not rebuilt: only the plain
 * "setprop <key> <value>" command is carried out, by setting that device property; any other
 * command is logged and not run on this machine, and its result is "".
 */
package com.vivo.services.daemon;

import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;

public class VivoDmServiceProxy {
    private static final String TAG = "VivoDmServiceProxy";
    private static final String SETPROP = "setprop ";

    /** The daemon's binder is null off the device; the stand-in needs none. */
    public static VivoDmServiceProxy asInterface(IBinder binder) {
        return new VivoDmServiceProxy();
    }

    public void runShell(String command) {
        if (command.startsWith(SETPROP)) {
            String keyValue = command.substring(SETPROP.length());
            int space = keyValue.indexOf(' ');
            String key = space < 0 ? keyValue : keyValue.substring(0, space);
            String value = space < 0 ? "" : keyValue.substring(space + 1);
            SystemProperties.set(key, value);
            Log.i(TAG, "handled: " + command + " (property set)");
        } else {
            Log.i(TAG, "not run on this machine: " + command);
        }
    }

    public String runShellWithResult(String command) {
        runShell(command);
        return "";
    }
}
