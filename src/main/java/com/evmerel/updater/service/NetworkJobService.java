/*
 * Job service that reacts to network availability for the updater. When the job starts, it reports
 * the current connected and Wi-Fi state to StrategyFactory on a worker thread. scheduleNetworkJob
 * registers the job on the io scheduler, and only while a download is pending. That job requires
 * an unmetered network and is scheduled through JobScheduler.scheduleAsPackage, with flags,
 * priority and user id looked up by name. A job stopped by the system is rescheduled, and
 * cancelNetworkJob drops the job once no download remains.
 */
package com.evmerel.updater.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.evmerel.updater.download.DownloadInfoManager;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.SimpleScheduler;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class NetworkJobService extends JobService {
    public static final int NETWORK_JOB_ID = 1;

    private static final String TAG = "Updater/service/NetworkJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtils.i(TAG, "Network job start!");
        // onStartJob is called on the main thread, so the network queries and the strategy
        // callback are moved to a worker thread.
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                Context appCtx = getApplicationContext();
                StrategyFactory.getInstance(appCtx).onNetworkChanged(CommonUtils.isNetworkConnect(appCtx),
                        CommonUtils.isNetworkWifi(appCtx));
            }
        });
        // Returning true tells the system the work continues after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Finishes without a retry request because the job is rescheduled explicitly below;
        // returning true additionally asks the system to reschedule it.
        jobFinished(params, false);
        LogUtils.i(TAG, "Network job stop!");
        scheduleNetworkJob(NetworkJobService.this);
        return true;
    }

    public static void scheduleNetworkJob(final Context context) {
        // A null result means the field could not be read; in that case nothing is scheduled and
        // only an error is logged.
        final Object willBeForegroundValue = CommonUtils.getStaticField(
                JobInfo.class, "FLAG_WILL_BE_FOREGROUND");
        if (willBeForegroundValue != null) {
            // just(0) only triggers the chain and its value is unused; subscribeOn moves the
            // status query and the scheduling onto the io scheduler.
            Observable.just(0).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    .filter(new Func1<Integer, Boolean>() {
                        @Override
                        public Boolean call(Integer start) {
                            DownloadInfoManager infoManager = DownloadInfoManager.getInstance(context);
                            int downloadStatus = infoManager.queryFotaStatus();
                            // Schedules only when an update exists and its status is valid but not
                            // finished; a finished download, for example, fails this check,
                            // cancels any existing job and ends the chain.
                            boolean needSchedule = infoManager.getAvailableUpdate() != null
                                    && infoManager.isValidStatus(downloadStatus)
                                    && !infoManager.isFinished(downloadStatus);
                            if (!needSchedule) {
                                cancelNetworkJob(context);
                            }
                            return needSchedule;
                        }
                    })
                    .map(new Func1<Integer, Void>() {
                        @Override
                        public Void call(Integer start) {
                            // Each unboxing cast throws if its field is missing, and that
                            // exception reaches onError, which logs the failure.
                            int willBeForegroundValue = (Integer) CommonUtils.getStaticField(
                                    JobInfo.class, "FLAG_WILL_BE_FOREGROUND");
                            int priorityForegroundApp = (Integer) CommonUtils.getStaticField(
                                    JobInfo.class, "PRIORITY_FOREGROUND_APP");
                            // Stays -1 if the reflective myUserId call fails, and that value is
                            // still passed to scheduleAsPackage.
                            int userId = -1;
                            try {
                                userId = (Integer) ReflectUtils.invokeDeclaredStaticMethod("android.os.UserHandle",
                                        "myUserId");
                            } catch (Exception ex) {
                                LogUtils.e(TAG, "myUserId excetpion " + ex);
                            }
                            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                            String packageName = context.getPackageName();
                            int jobId = NETWORK_JOB_ID;
                            // Cancelling first makes the new JobInfo replace any pending job with
                            // the same id.
                            jobScheduler.cancel(jobId);
                            JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, new ComponentName(context,
                                    NetworkJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                            CommonUtils.callMethod(jobBuilder, "setFlags",
                                    willBeForegroundValue);
                            CommonUtils.callMethod(jobBuilder, "setPriority",
                                    priorityForegroundApp);
                            // Called by method name on the scheduler with the built job, this
                            // package, the user id and a tag string.
                            CommonUtils.callMethod(jobScheduler, "scheduleAsPackage",
                                    jobBuilder.build(), packageName, userId,
                                    "Updater/service/NetworkJobService");
                            LogUtils.i(TAG, "Schedule network job done!");
                            return null;
                        }
                    }).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    LogUtils.e(TAG, "FAILED to schedule job!!!!");
                }

                @Override
                public void onNext(Void aVoid) {

                }
            });
        } else {
            LogUtils.e(TAG, "NOT SUPPORT #scheduleAsPackage# !!!");
        }
    }
    
    /**
     * Removes the job by its fixed id; the filter step above also calls this when no download is
     * pending.
     */
    public static void cancelNetworkJob(final Context context) {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(NETWORK_JOB_ID);
        LogUtils.i(TAG, "Cancel network job!");
    }
}
