/*
 * Forwards system-state observer registration, unregistration and state queries to the remote
 * manager that SpServiceBinderMgr supplies, and keeps SpObserverReRegisterMgr in step with the
 * calls that succeed. Each method fetches the binder anew and returns false or 0 when it is
 * missing. Any exception from the remote call is logged and the same default is returned. The
 * static re-register entry sends a registration again through the same path without recording it a
 * second time.
 */
package com.sp.sdk.scene;

import com.sp.sdk.SpObserverReRegisterMgr;
import com.sp.sdk.SpServiceBinderMgr;
import com.sp.sdk.SpSystemStateManager;
import com.sp.sdk.log.SdkLog;
import com.sp.sdk.scene.observer.ISpSystemStateObserver;

import java.util.List;

public class SpSystemStateManagerImpl extends SpSystemStateManager {

    @Override
    public boolean doRegisterObserver(String callingPkg, ISpSystemStateObserver observer,
            List<SpSystemStateManager.SystemStateRecord> record) {
        return doRegisterObserver(false, callingPkg, observer, record);
    }

    /**
     * result stays false unless the service call returns true without throwing, and only then is a
     * first-time registration recorded.
     */
    public static boolean doRegisterObserver(boolean isReRegister, String callingPkg, ISpSystemStateObserver observer,
            List<SpSystemStateManager.SystemStateRecord> record) {
        boolean result = false;

        ISpSystemStateManager sceneManager = SpServiceBinderMgr.getInstance().getSystemStateManager();
        if (sceneManager == null) {
            SdkLog.e("Cannot not get Super Process Service");
            return false;
        }

        try {
            // record.toString() runs without a null check, so a null record throws here; the
            // exception is caught below and the method returns false without reaching the service.
            SdkLog.i("doRegisterSceneEventObserver:" + callingPkg + ", observer" + (observer != null ? observer.toString() : null) + record.toString());
            result = sceneManager.registerSystemStateObserver(callingPkg, observer, record);
            // A re-registration is already tracked, so only remember first-time registrations
            if (!isReRegister && result) {
                SpObserverReRegisterMgr.getInstance().register(callingPkg, observer, record);
            }
        } catch (Exception ex) {
            SdkLog.e("registerProcessObserver failed!", ex);
        }
        return result;
    }

    /**
     * Re-sends a registration through the same path with isReRegister set, so
     * SpObserverReRegisterMgr does not get a duplicate entry.
     */
    public static boolean reRegisterSystemStateObserver(String callingPkg, ISpSystemStateObserver observer,
            List<SpSystemStateManager.SystemStateRecord> record) {
        return doRegisterObserver(true, callingPkg, observer, record);
    }

    @Override
    public boolean doUnregisterObserver(ISpSystemStateObserver observer,
            List<SpSystemStateManager.SystemStateRecord> record) {
        boolean result = false;

        ISpSystemStateManager processManager = SpServiceBinderMgr.getInstance().getSystemStateManager();
        if (processManager == null) {
            SdkLog.e("Cannot not get Super Process Service");
            return false;
        }

        try {
            result = processManager.unregisterSystemStateObserver(observer, record);
            // Tracking is dropped only after the service confirms the removal, so a failed
            // unregister keeps the entry for later re-registration.
            if (result) {
                SpObserverReRegisterMgr.getInstance().unregister(observer, record);
            }
        } catch (Exception ex) {
            SdkLog.e("unregisterProcessObserver failed!", ex);
        }
        return result;
    }

    @Override
    public int doGetSystemState(String func, int subFunc) {
        // Callers cannot tell a real state of 0 from a missing service or a failed call, since
        // both also return 0.
        int result = 0;

        ISpSystemStateManager processManager = SpServiceBinderMgr.getInstance().getSystemStateManager();
        if (processManager == null) {
            SdkLog.e("Cannot not get Super Process Service");
            return 0;
        }

        try {
            result = processManager.getSystemState(func, subFunc);
        } catch (Exception ex) {
            SdkLog.e("unregisterProcessObserver failed!", ex);
        }

        return result;
    }
}
