/*
 * Stand-in for the SP SDK base class com.sp.sdk.SpSystemStateManager, which is not available off
 * the device. Declares the operations SpSystemStateManagerImpl carries out and the record type
 * they take.
 */
package com.sp.sdk;

import com.sp.sdk.scene.observer.ISpSystemStateObserver;

import java.util.List;

public abstract class SpSystemStateManager {

    /** One system state an observer asks to hear about. */
    public static class SystemStateRecord {
        public String func;
        public int subFunc;

        public SystemStateRecord(String func, int subFunc) {
            this.func = func;
            this.subFunc = subFunc;
        }

        @Override
        public String toString() {
            return func + ":" + subFunc;
        }
    }

    public abstract boolean doRegisterObserver(String callingPkg, ISpSystemStateObserver observer,
            List<SystemStateRecord> record);

    public abstract boolean doUnregisterObserver(ISpSystemStateObserver observer,
            List<SystemStateRecord> record);

    public abstract int doGetSystemState(String func, int subFunc);
}
