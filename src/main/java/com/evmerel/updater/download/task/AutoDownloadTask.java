/*
 * Runs an update check in silent mode, already marked as check-done, with the AUTO_DOWNLOAD
 * trigger, and leaves the check itself to the base task. Around that work it posts
 * TaskLifeCycleEvent messages on RxBus tagged with this class: onPreExecute at start,
 * doInBackground just before the inherited check runs, and onPostExecute after the base class has
 * handled the result. Listeners can therefore follow the task's stages in that order.
 */
package com.evmerel.updater.download.task;

import android.content.Context;

import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.check.task.BaseCheckUpdateTask;
import com.evmerel.updater.rx.event.TaskLifeCycleEvent;
import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

public class AutoDownloadTask extends BaseCheckUpdateTask {
    public AutoDownloadTask(Context context) {
        super(context);
        setSilent(true);
        setCheckDone(true);
        setTrigger(BaseFrameUtils.CheckTrigeType.AUTO_DOWNLOAD);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LogUtils.eventLog("AutoDownloadTask start");
        RxBus.getInstance().post(new TaskLifeCycleEvent(AutoDownloadTask.class, TaskLifeCycleEvent.LifeCycle.onPreExecute));
    }

    @Override
    protected UpdateCheckResultInfo checkUpdate(Void... params) {
        RxBus.getInstance().post(new TaskLifeCycleEvent(AutoDownloadTask.class, TaskLifeCycleEvent.LifeCycle.doInBackground));
        return super.checkUpdate(params);
    }

    @Override
    protected void notifyCheckEnd(UpdateCheckResultInfo updateCheckResultInfo) {
        super.notifyCheckEnd(updateCheckResultInfo);
        LogUtils.eventLog("AutoDownloadTask end");
        RxBus.getInstance().post(new TaskLifeCycleEvent(AutoDownloadTask.class, TaskLifeCycleEvent.LifeCycle.onPostExecute));
    }
}
