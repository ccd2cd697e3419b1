/*
 * Looks up a system service binder by name by calling the platform's hidden
 * android.os.ServiceManager.getService through ReflectUtils. If the call throws, it prints the
 * stack trace and returns null.
 */
package com.vivo.binder;

import android.os.IBinder;

import com.evmerel.updater.utils.ReflectUtils;

public class ServiceManager {

    public static IBinder getService(String serviceName) {
        IBinder ibinder = null;
        try {
            ibinder = (IBinder) ReflectUtils.invokeDeclaredStaticMethod("android.os.ServiceManager", "getService", serviceName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ibinder;
    }
}
