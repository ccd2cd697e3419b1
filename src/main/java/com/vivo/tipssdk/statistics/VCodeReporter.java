/*
 * Statistics back end that drives the tracker library entirely through reflection, so this class
 * compiles without that library. init registers the identifier mask from VCodeHelper and the
 * module info with TrackerConfig. Each report method builds an event object and passes it to a
 * static Tracker method. Every failure, including a missing class or method, is caught and only
 * logged.
 */
package com.vivo.tipssdk.statistics;

import android.app.Application;

import com.vivo.tipssdk.TipsSdk;
import com.vivo.tipssdk.util.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * @Desc VCode工具
 */
public class VCodeReporter implements StatisticsProvider{
    private static final String TAG = "VCodeNetType";
    private static final String MODULE_ID = "YOUR_VCODE_MODULE_ID";
    public VCodeReporter() {
    }

    @Override
    public void init() {
        LogUtil.info(TAG, "VCodeNetType initVCode:1320  1.3.2.0  com.vivo.tipssdk  ");
        try {
            Class<?> trackerConfig = Class.forName("com.vivo.vcode.TrackerConfig");
            Method setIdentifier = trackerConfig.getDeclaredMethod("setIdentifier", String.class, int.class);
            setIdentifier.setAccessible(true);
            // Static call with a null receiver. The mask is computed at this moment, so
            // VCodeHelper.setConfig only takes effect here if it runs before init.
            setIdentifier.invoke(null, MODULE_ID, VCodeHelper.getIdentifierMask());

            Class<?> clazz = Class.forName("com.vivo.vcode.bean.ModuleInfo");
            Constructor<?> constructor = clazz.getConstructor(
                    String.class, String.class, String.class, String.class, int.class);
            Object moduleInfo = constructor.newInstance(MODULE_ID, String.valueOf(1320),
                    "1.3.2.0", "com.vivo.tipssdk", 1);

            Method initByComponent = trackerConfig.getDeclaredMethod("initByComponent",
                    Application.class, boolean.class, clazz);
            initByComponent.setAccessible(true);
            // The app context is cast to Application. If it is not one, the ClassCastException is
            // caught below like any other failure and initByComponent is never called.
            initByComponent.invoke(null, (Application) TipsSdk.getInstance().getAppContext(), false, moduleInfo);
        } catch (Exception e) {
            LogUtil.info(TAG, "initVCode:" + e);
        }
    }

    @Override
    public void reportSingleEvent(String eventId, Map<String, String> params) {
        LogUtil.info(TAG, "reportSingleEvent");
        try {
            Class<?> clazz = Class.forName("com.vivo.vcode.bean.SingleEvent");
            Constructor<?> constructor = clazz.getConstructor(
                    String.class, String.class, long.class, int.class, Map.class);
            // The timestamp is taken here, when the executor task runs, not when report() was
            // called.
            Object singleEvent = constructor.newInstance(MODULE_ID, eventId, System.currentTimeMillis(), 0, params);

            Class<?> tracker = Class.forName("com.vivo.vcode.Tracker");

            Method onTraceEvent = tracker.getDeclaredMethod("onSingleEvent", clazz);
            onTraceEvent.setAccessible(true);
            onTraceEvent.invoke(null, singleEvent);
        } catch (Exception e) {
            LogUtil.info(TAG, "reportSingleEvent:" + e);
        }
    }

    @Override
    public void reportTraceEvent(String eventId, Map<String, String> params) {
        LogUtil.info(TAG, "reportTraceEvent");
        try {
            Class<?> clazz = Class.forName("com.vivo.vcode.bean.TraceEvent");
            Constructor<?> constructor = clazz.getConstructor(
                    String.class, String.class, Map.class);
            // Unlike a single event, a trace event is built with no timestamp and no extra int
            // argument.
            Object traceEvent = constructor.newInstance(MODULE_ID, eventId, params);

            Class<?> tracker = Class.forName("com.vivo.vcode.Tracker");

            Method onTraceEvent = tracker.getDeclaredMethod("onTraceEvent", clazz);
            onTraceEvent.setAccessible(true);
            onTraceEvent.invoke(null, traceEvent);
        } catch (Exception e) {
            LogUtil.info(TAG, "reportTraceEvent:" + e);
        }
    }
}
