/*
 * Process-wide entry point for statistics events. On first use it picks a back end and calls its
 * init once: the reflective tracker reporter when com.vivo.vcode.TrackerConfig is on the
 * classpath, otherwise a provider that does nothing. report() checks the event id and routes by
 * type. Each event is then queued on TaskExecutor and forwarded only if the system user-experience
 * setting is 1 when the task runs.
 */
package com.vivo.tipssdk.statistics;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.tipssdk.TipsSdk;
import com.vivo.tipssdk.util.LogUtil;
import com.vivo.tipssdk.util.TaskExecutor;

import java.util.Map;

/**
 * @Desc 数据统计上报
 */
public class StatisticsReporter {
    private static final String TAG = "TipsStatisticsReporter";
    /**
     * Chosen once in the constructor and never replaced; because of the no-op fallback it is never
     * null after construction.
     */
    private StatisticsProvider reporter;

    /**
     * The holder class defers construction, and with it the class probe and init(), until
     * getInstance() is first called; JVM class initialisation makes this happen once.
     */
    private static class Holder {
        private static final StatisticsReporter INSTANCE = new StatisticsReporter();
    }

    public static StatisticsReporter getInstance() {
        return Holder.INSTANCE;
    }

    private StatisticsReporter() {
        try {
            // Only checks that the class is present; a ClassNotFoundException leaves reporter
            // null, so the no-op fallback below is installed instead.
            Class.forName("com.vivo.vcode.TrackerConfig");
            reporter = new VCodeReporter();
        } catch (ClassNotFoundException e) {
            LogUtil.info(TAG,"com.vivo.vcode.TrackerConfig not found");
        }

        if (reporter == null) {
            reporter = new StatisticsProvider() {

                @Override
                public void init() {
                    LogUtil.info(TAG,"default vCodeReporter");
                }

                @Override
                public void reportSingleEvent(String eventId, Map<String, String> params) {

                }

                @Override
                public void reportTraceEvent(String eventId, Map<String, String> params) {

                }
            };
        }
        reporter.init();
    }

    // 数据统计上报
    private void postSingleEvent(final String eventId, final Map<String, String> params) {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                // 数据统计
                Context context = TipsSdk.getInstance().getAppContext();
                // The setting is read inside the task, so changing it also affects events that are
                // queued but have not run yet.
                if (isUserExperienceEnabled(context)) {
                    reporter.reportSingleEvent(eventId, params);
                }
            }
        });
    }

    public static boolean isUserExperienceEnabled(Context context) {
        // A missing setting defaults to 0, which counts as disabled, as does any value other than
        // 1.
        return 1 == Settings.System.getInt(context.getContentResolver(), "user_experience_improve_plan", 0);
    }

    private void postTraceEvent(final String eventId, final Map<String, String> params) {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                // 数据统计
                Context context = TipsSdk.getInstance().getAppContext();
                if (isUserExperienceEnabled(context)) {
                    reporter.reportTraceEvent(eventId, params);
                }
            }
        });
    }

    public void report(String eventId,int type,Map<String, String> params){
        // Null or empty ids are dropped with an error log before anything is queued.
        if(TextUtils.isEmpty(eventId)){
            LogUtil.error(TAG, "report: eventId is empty");
            return;
        }
        // type 为 1 时上报 trace 事件，其余按 single 事件上报
        if (type != 1) {
            postSingleEvent(eventId, params);
        } else {
            postTraceEvent(eventId, params);
        }
    }
}
