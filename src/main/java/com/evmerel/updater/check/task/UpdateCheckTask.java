/*
 * Runs one update check in the background and reports its progress on the RxBus as task lifecycle
 * and check events. The static checking flag is shared by every instance: onPreExecute sets it and
 * notifyCheckEnd clears it. A silent task starting while the flag is set cancels itself, whereas a
 * non-silent task runs regardless. Check events reach listeners only from non-silent tasks.
 */
package com.evmerel.updater.check.task;

import android.content.Context;

import com.evmerel.updater.bean.UpdateCheckResultInfo;
import com.evmerel.updater.rx.event.CheckEvent;
import com.evmerel.updater.rx.event.TaskLifeCycleEvent;
import com.evmerel.updater.utils.CheckResultUtils;
import com.evmerel.updater.utils.LogUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

public class UpdateCheckTask extends BaseCheckUpdateTask {
    // Set while a check is running; a silent check is cancelled while another one runs.
    private static boolean checking = false;

    @Override
    protected UpdateCheckResultInfo doInBackground(Void... params) {
        return checkUpdate(params);
    }

    @Override
    protected void onPostExecute(UpdateCheckResultInfo resultInfo) {
        notifyCheckEnd(resultInfo);
    }

    public UpdateCheckTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Returning before the flag is set leaves the running task's flag in place.
        if (isSilent() && checking) {
            cancel(true);
            return;
        }
        checking = true;
        LogUtils.eventLog("CheckUpdateTask start trigger " + getTrigger());
        RxBus.getInstance().post(new TaskLifeCycleEvent(UpdateCheckTask.class, TaskLifeCycleEvent.LifeCycle.onPreExecute));
        if (!isSilent()) {
            RxBus.getInstance().post(new CheckEvent(CheckEvent.CHECKING));
        }
    }

    @Override
    protected void notifyCheckEnd(UpdateCheckResultInfo resultInfo) {
        super.notifyCheckEnd(resultInfo);
        checking = false;
        // A non-silent check that found new info posts event code 16 with both update infos.
        if (!isSilent() && CheckResultUtils.isNewInfoChecked(resultInfo)) {
            RxBus.getInstance().post(new CheckEvent(16, resultInfo.getFotaUpdateInfo(), resultInfo.getVgcUpdateInfo()));
        }

        RxBus.getInstance().post(new TaskLifeCycleEvent(UpdateCheckTask.class, TaskLifeCycleEvent.LifeCycle.onPostExecute));
    }

    @Override
    protected UpdateCheckResultInfo checkUpdate(Void... params) {
        RxBus.getInstance().post(new TaskLifeCycleEvent(UpdateCheckTask.class, TaskLifeCycleEvent.LifeCycle.doInBackground));
        return super.checkUpdate(params);
    }

    @Override
    protected void onCheckStatusChanged(int status) {
        super.onCheckStatusChanged(status);
        // Status 1024 is never forwarded; other statuses reach listeners only from non-silent
        // checks.
        if (status != 1024 && !isSilent()) {
            RxBus.getInstance().post(new CheckEvent(status));
        }
    }
}
