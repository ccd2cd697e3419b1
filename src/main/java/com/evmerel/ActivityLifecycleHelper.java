/*
 * Each created activity is added to a static list and its class and launch intent go to the
 * strategy factory. Destruction only removes the activity from the list and logs the new count.
 */
package com.evmerel;

import android.app.Activity;

import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of the app's live activities and tells the strategies when one is created.
 */
public class ActivityLifecycleHelper {
    private static final String TAG = "Updater/ActivityLifecycleHelper";
    /**
     * Holds strong references until onActivityDestroyed removes them. Both methods synchronize on
     * the class, so an add and a remove never interleave on this list.
     */
    private static final List<Activity> sActivities = new ArrayList<>();

    public static synchronized void onActivityCreated(Activity activity) {
        sActivities.add(activity);
        LogUtils.i(TAG, "created " + activity.getClass().getSimpleName() + ", live: " + sActivities.size());
        // This runs after the activity is in the list, so the logged live count already includes
        // it.
        StrategyFactory.getInstance(activity).onActivityCreated(activity.getClass(), activity.getIntent());
    }

    public static synchronized void onActivityDestroyed(Activity activity) {
        sActivities.remove(activity);
        LogUtils.i(TAG, "destroyed " + activity.getClass().getSimpleName() + ", live: " + sActivities.size());
    }
}
