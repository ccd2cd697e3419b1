/*
 * Drives silent installation of a downloaded update package. It listens on RxBus and for a private
 * broadcast action. That action is fired by the alarm set in setAssistantInstallPlan and leads to
 * tryAssistant4Install, which re-reads the download info. Check and download callbacks install at
 * once when checkInstallEnv passes. Otherwise checkInstallEnvFailed works out on a worker thread
 * which conditions failed, posts an InstallEvent and logs the environment, while the alarm is kept
 * or cancelled. Install results update preferences: a failure prepends its version to a stored
 * list, and a dual-mode success clears that list and shows the saved reminder once.
 */
package com.evmerel.updaterassistant.strategy;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.evmerel.updater.R;
import com.evmerel.updater.a.c;
import com.evmerel.updater.b_2;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.CheckEvent;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.service.DownloadInfoManager;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updaterassistant.a.a;
import com.evmerel.updaterassistant.constant.AssistantBean;
import com.evmerel.updaterassistant.constant.ConstantValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Assistant4Strategy extends c {
	private static final String TAG = "Updater/strategy/Assistant4Strategy";

	private static final String ACTION_SILENT_INSTALL = "com.vivo.updater.silent_install";

	/**
	 * 静默安装策略 静默安装相关广播的监听操作
	 *
	 */
	@Override
	public void setup() {
		super.setup();

		// Registering this instance is what lets the subscribed onCheckEvent receive check events.
		RxBus.getInstance().register(this);
		// This is the same action the alarm from setAssistantInstallPlan fires, so each alarm
		// comes back through onStaticBroadCastReceive.
		registerStaticBroadcast(ACTION_SILENT_INSTALL);

	}

	@Override
	public void onStaticBroadCastReceive(String action, Intent intent) {
		LogUtils.i(TAG, "receive receiver action: " + action);
		if (ACTION_SILENT_INSTALL.equals(action)) {
			// Reads the download info when the broadcast arrives, so the attempt uses whatever
			// package is recorded at that moment.
			tryAssistant4Install(DownloadInfoManager.getInstance(getContext())
					.getDownloadUpdateInfo());
		}
	}

	@Override
	public void onNewUpdatePackageChecked(UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo,
										  boolean isSobotRom, boolean isFontRom, boolean isWlanType,
										  boolean isDownloadStep, boolean isDownloadPaused) {
		super.onNewUpdatePackageChecked(updateInfo, vgcUpdateInfo, isSobotRom, isFontRom,
				isWlanType, isDownloadStep, isDownloadPaused);

		// The alarm is kept only when all four hold: the info is present, it is not a demo update,
		// the assistant bean passes a.a, and the package download has succeeded. Any other result
		// cancels it.
		if (updateInfo != null && !CommonUtils.isDemoUpdate() && a.a(updateInfo.getAssistantBean())
				&& DownloadInfoManager.getInstance(getContext()).isFotaDownloadSucceed()) {
			setAssistantInstallPlan();
		} else {
			cancelAssistantInstallPlan();
		}

		// Runs on every check result, whichever branch was taken above, and even when updateInfo
		// is null.
		a.a(getContext(), updateInfo);
	}

	private void tryAssistant4Install(UpdateInfo updateInfo) {
		if (updateInfo == null || CommonUtils.isDemoUpdate()) {
			cancelAssistantInstallPlan();
			return;
		}

		boolean isFotaDownloadSucceed = DownloadInfoManager
				.getInstance(getContext()).isFotaDownloadSucceed();
		AssistantBean assistantBean = updateInfo.getAssistantBean();
		// If the environment check fails, the failure is reported and the alarm stays in place. If
		// the download has not succeeded or the bean does not pass a.a, the alarm is cancelled.
		if (isFotaDownloadSucceed && a.a(assistantBean)) {
			if (checkInstallEnv(assistantBean)) {
				assistantPackageInstallNow(assistantBean);
			} else {
				checkInstallEnvFailed(assistantBean);
			}
		} else {
			cancelAssistantInstallPlan();
		}

	}

	@Override
	public void onDownloadSucceed(final UpdateInfo updateInfo, VgcUpdateInfo vgcUpdateInfo,
								  int switchType, int autoDlSwitch) {
		super.onDownloadSucceed(updateInfo, vgcUpdateInfo, switchType, autoDlSwitch);

		// This path skips the isFotaDownloadSucceed check that the other two paths make.
		if (updateInfo != null && !CommonUtils.isDemoUpdate() && a.a(updateInfo.getAssistantBean())) {
			if (checkInstallEnv(updateInfo.getAssistantBean())) {
				assistantPackageInstallNow(updateInfo.getAssistantBean());
			} else {
				checkInstallEnvFailed(updateInfo.getAssistantBean());
			}

			// The plan is set whichever branch ran above, including after an install has just been
			// started.
			setAssistantInstallPlan();
		}

	}

	@Override
	public void onInstallPackageSucceed(boolean isFotaDualMode) {
		super.onInstallPackageSucceed(isFotaDualMode);
		if (isFotaDualMode) {
			popSilentInstallRemindDialog(getContext());
			// A dual-mode success clears the whole failed-version list built by
			// onInstallPackageFailed.
			PrefsUtils.putString(getContext(), ConstantValues.AssistantInstall.KEY_FAILED_VERSION, "");
		}
	}

	@Override
	public void onInstallPackageFailed(String updateVersion, int failedErrorCode,
									   boolean isFotaDualMode) {
		super.onInstallPackageFailed(updateVersion, failedErrorCode, isFotaDualMode);

		//记录失败版本
		if (!TextUtils.isEmpty(updateVersion)) {
			String versions = PrefsUtils.getString(getContext(), ConstantValues.AssistantInstall.KEY_FAILED_VERSION, "");
			// The new version is prepended with an underscore. E.g. a first failure of "A" on an
			// empty list stores "A_", then "B" gives "B_A_". Duplicates are not filtered.
			PrefsUtils.putString(getContext(), ConstantValues.AssistantInstall.KEY_FAILED_VERSION, updateVersion + "_" + versions);
		}

	}

	/**
	 * 收到检测结果的通知事件
	 *
	 * @param event 检测事件
	 */
	@RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
	private void onCheckEvent(CheckEvent event) {
		int eventId = event.getEventId();
		LogUtils.i(TAG, "Get check event : " + eventId);

		switch (eventId) {
			// Only event id 16 is handled. The toast appears only for a background check whose
			// found version's bean passes a.a.
			case 16:
				UpdateInfo fotaUpdateInfo = event.getFotaUpdateInfo();
				if (event.isBackGround() && fotaUpdateInfo != null
						&& a.a(fotaUpdateInfo.getAssistantBean())) {
					LogUtils.i(TAG, "checked newer silent version after background preparedownloadcheck");
					CommonUtils.postToast(getContext(), R.string.background_check_error, Toast.LENGTH_LONG);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 取消静默安装计划
	 */
	private void cancelAssistantInstallPlan() {
		LogUtils.i(TAG, "cancel assistant intall plan");
		CommonUtils
				.cancelAlarmClock(getContext(), Assistant4Strategy.ACTION_SILENT_INSTALL);
	}

	/**
	 * 定闹钟定时检查下载安装环境
	 */
	private void setAssistantInstallPlan() {
		LogUtils.i(TAG, "set Assistant Install Plan");
		// Cancelling matches by the same action string, so setting and cancelling must both use
		// ACTION_SILENT_INSTALL.
		CommonUtils.setAlarmClock(getContext(),
				Assistant4Strategy.ACTION_SILENT_INSTALL, 60,
				true);
	}

	/**
	 * 弹出远程控制提醒Dialog
	 */
	private void popSilentInstallRemindDialog(Context context) {
		String title = PrefsUtils.getString(getContext(), ConstantValues.AssistantInstall.KEY_REMIND_AFTER_TITLE, "");
		String content = PrefsUtils.getString(getContext(), ConstantValues.AssistantInstall.KEY_REMIND_AFTER_CONTENT, "");
		// If either text is empty, nothing is removed, so a half-stored pair remains for the next
		// dual-mode success.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
			return;
		}
		//弹过一次重置
		PrefsUtils.removePrefs(getContext(), ConstantValues.AssistantInstall.KEY_REMIND_AFTER_TITLE);
		PrefsUtils.removePrefs(getContext(), ConstantValues.AssistantInstall.KEY_REMIND_AFTER_CONTENT);

		a.a(context, title, content);
		LogUtils.i(TAG, "pop assistant install after remind !");
	}

	/**
	 * 判断安装环境是否合适
	 */
	private boolean checkInstallEnv(AssistantBean assistantBean) {
		// Three conditions are evaluated left to right and short-circuit: the a.a check given the
		// SIM PIN and secure-boot state, no update in progress, and sleep longer than 60 times the
		// value from a.a(bean, 30L). E.g. a value of 30 gives 1800.
		return a.a(getContext(), assistantBean, CommonUtils.hasSIMPinSet(getContext()), CommonUtils.isSecureBootOpen(getContext()))
				&& !CommonUtils.isUpdating()
				&& CommonUtils.sleepTimeIsLongerThanAppointedInterval(getContext(), 60 * ((long) a.a(assistantBean, 30L)));
	}

	/**
	 * 静默安装的安装环境检查失败的情况
	 */
	private void checkInstallEnvFailed(final AssistantBean assistantBean) {
		// The checks run on a worker thread, so the calling callback returns at once. Results
		// leave only through RxBus and the log.
		SimpleScheduler.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				AssistantBean.SilenceInstallBean silenceInstallBean = assistantBean == null ? null
						: assistantBean.getSilenceInstall();
				// A missing bean or missing settings means no event is posted and nothing is
				// logged.
				if (silenceInstallBean == null) {
					return;
				}

				boolean isSilentSwitch = silenceInstallBean.isSilenceInstall();
				boolean isBatteryEnough = CommonUtils
						.getElectricQuantity(getContext()) >= silenceInstallBean
						.getBattery();
				// isAllDay overrides the window, so begin and end are not parsed when it is set.
				boolean isProperTime = silenceInstallBean.isAllDay()
						|| isBetweenTime(silenceInstallBean.getBeginTime(),
								silenceInstallBean.getEndTime());
				boolean isPinSatisfy = !silenceInstallBean.isPinLimit()
						|| !CommonUtils.hasSIMPinSet(getContext());
				boolean isSecureBootSatisfy = !silenceInstallBean.isSecureBootLimit()
						|| !CommonUtils.isSecureBootOpen(getContext());
				// With the console limit on, this needs no active voice, an idle call state and no
				// monkey test running.
				boolean isConsoleLimit = !silenceInstallBean.isConsoleLimit() || (!CommonUtils.isAnyVoiceActive(getContext())
						&& CommonUtils.isCallIdle(getContext()) && !CommonUtils.isMonkeyTestRunning());

				boolean isSleepTimeSatisfied = CommonUtils
						.sleepTimeIsLongerThanAppointedInterval(getContext(),
								60 * silenceInstallBean.getSleepTime());
				boolean isScreenOff = CommonUtils.isScreenOff(getContext());
				boolean isUpdating = CommonUtils.isUpdating();

				// All nine conditions must hold. The result only decides reporting here; it never
				// starts an install.
				boolean statisfiedAll = isSilentSwitch
						&& !isUpdating
						&& isBatteryEnough && isProperTime && isPinSatisfy
						&& isSecureBootSatisfy && isConsoleLimit && isSleepTimeSatisfied
						&& isScreenOff;

				if (!statisfiedAll) {
					// Failures are posted only inside the time window; outside it they are only
					// logged. Each field carries the negated condition, so "pin=true" means the
					// PIN condition failed. The switch, updating and screen-off states are not
					// included.
					if (isProperTime) {
						RxBus.getInstance().post(
								new InstallEvent(4096,
										"pin=" + !isPinSatisfy,
										"secureBoot=" + !isSecureBootSatisfy,
										"lowPower=" + !isBatteryEnough,
										"backLimit=" + !isConsoleLimit,
										"screenTimeLimit=" + !isSleepTimeSatisfied));
					}
				}
				printEnv(silenceInstallBean, statisfiedAll);
			}
		});
	}

	/**
	 * 立即执行静默安装
	 */
	private void assistantPackageInstallNow(AssistantBean assistantBean) {
		// a.a runs with the bean before the silent install is started.
		a.a(getContext(), assistantBean);
		CommonUtils.startInstall(getContext(), ConstantsUtils.InstallStrategy.INSTALL_SILENT);
		LogUtils.eventLog("Assistant install");
	}

	/**
	 * 输出日志
	 */
	private void printEnv(final AssistantBean.SilenceInstallBean silenceInstallBean, boolean result) {
		// Each condition is recomputed here rather than reusing the worker's values. A logged
		// value can therefore differ from the one that produced result if device state changed in
		// between.
		String message = "Silent Install Env \n";
		message += "isSilentSwitch: " + silenceInstallBean.isSilenceInstall() + "\n";
		message += "isBatteryEnough: " + (CommonUtils.getElectricQuantity(getContext())
				>= silenceInstallBean.getBattery()) + "\n";
		message += "isCharging: " + CommonUtils.isCharging(getContext()) + "\n";
		message += "isProperTime: " + (silenceInstallBean.isAllDay() || isBetweenTime(silenceInstallBean.getBeginTime(),
				silenceInstallBean.getEndTime())) + "\n";
		message += "isAllDay\uff1a " + silenceInstallBean.isAllDay() + "\n";
		message += "isBetweenTime: " + isBetweenTime(silenceInstallBean.getBeginTime(),
				silenceInstallBean.getEndTime()) + ",begin: "
				+ silenceInstallBean.getBeginTime() + ",end: "
				+ silenceInstallBean.getEndTime() + "\n";
		message += "isPinSatisfy: " + (!silenceInstallBean.isPinLimit() || !CommonUtils
				.hasSIMPinSet(getContext())) + "\n";
		message += "isSecureBootSatisfy: " + (!silenceInstallBean.isSecureBootLimit() || !CommonUtils
				.isSecureBootOpen(getContext())) + "\n";
		message += "isConsoleLimit: " + (!silenceInstallBean.isConsoleLimit() || (!CommonUtils.isAnyVoiceActive(getContext())
				&& CommonUtils.isCallIdle(getContext()) && !CommonUtils.isMonkeyTestRunning())) + "\n";
		message += "\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193isConsoleLimit\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193 \n";
		message += "isAnyVoiceActive: " + CommonUtils.isAnyVoiceActive(getContext()) + "\n";
		message += "isCallIdle: " + CommonUtils.isCallIdle(getContext()) + "\n";
		message += "isMonkeyTestRunning: " + CommonUtils.isMonkeyTestRunning() + "\n";
		message += "\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191isConsoleLimit\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191 \n";
		message += "sleepTimeIsLongerThanAppointedInterval: " + CommonUtils.sleepTimeIsLongerThanAppointedInterval(
				getContext(), 60 * silenceInstallBean.getSleepTime()) + "\n";
		message += "isScreenOff: " + CommonUtils.isScreenOff(getContext()) + "\n";
		message += "isUpdating: " + CommonUtils.isUpdating() + "\n";
		message += "checkResult: " + result;
		LogUtils.encryptStringLog(getContext(), TAG, "printEnv: ", message);
	}

	/**
	 * judge cur system time is between begin and end time
	 */
	private boolean isBetweenTime(String begin, String end) {
		// An empty bound gives false, so unless isAllDay is set the time condition fails.
		if (TextUtils.isEmpty(begin) || TextUtils.isEmpty(end)) {
			return false;
		}
		// Only hours and minutes are used: both bounds and the current time become minutes since
		// midnight, e.g. "22:30" becomes 1350.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm",
				Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = simpleDateFormat.parse(begin);
			calendar.setTime(date);
			int beginTime = calendar.get(Calendar.HOUR_OF_DAY) * 60
					+ calendar.get(Calendar.MINUTE);
			date = simpleDateFormat.parse(end);
			calendar.setTime(date);
			int endTime = calendar.get(Calendar.HOUR_OF_DAY) * 60
					+ calendar.get(Calendar.MINUTE);
			calendar.setTime(new Date());
			int curTime = calendar.get(Calendar.HOUR_OF_DAY) * 60
					+ calendar.get(Calendar.MINUTE);
			// Both bounds are inclusive. E.g. begin 22:00 (1320) and end 07:00 (420) cross
			// midnight: 23:00 (1380) gives true, 12:00 (720) gives false. Equal bounds count as
			// the whole day.
			if (curTime == endTime || curTime == beginTime) {
				return true;
			} else if (beginTime > endTime) {
				// range crosses midnight, e.g. beginTime = 22:00, endTime = 07:00
				return curTime > beginTime || curTime < endTime;
			} else if (beginTime == endTime) {
				// all day
				return true;
			} else {
				return curTime > beginTime && curTime < endTime;
			}
		} catch (ParseException e) {
			// A bound that does not parse as HH:mm gives false, the same as an empty one.
			return false;
		}
	}

	@Override
	public boolean isStrategyEffect() {
		// The strategy is in effect only when b_2.b() returns false.
		return !b_2.b();
	}
}
