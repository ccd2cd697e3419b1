/*
 * Turns push-SDK messages into update and beta reminders. parsePushContent reads each message's
 * JSON body into a PushContentInfo with Gson, and isNewerVersion compares its target version with
 * the running software version. A pass-through message that targets a newer version does one of
 * three things: tag 3 leads to a closed-beta reminder, tag 2 to a public-beta reminder, and any
 * other content to a broadcast inside this package. When a notification message arrives, its
 * result comes from the same version check. A clicked notification's skip content either starts an
 * activity or sends a broadcast. The beta reminders load their data through TrialInfoManager
 * callbacks and post the notification from there.
 */
package com.evmerel.updater.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.evmerel.mvp.base.DataCallback;
import com.evmerel.trialversion.PrivacyTermsHelper2;
import com.evmerel.trialversion.TrialInfoManager;
import com.evmerel.trialversion.closedbeta.model.bean.ClosedBetaInfo;
import com.evmerel.trialversion.publicbeta.model.bean.PublicBetaInfo;
import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.bean.PushContentInfo;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.BasePushMessageReceiver;

import java.util.List;

public class PushServiceReceiver extends BasePushMessageReceiver {
    private static final String TAG = "Updater/PushService";
    /**
     * Push tags compared with PushContentInfo.getTag(): 2 picks the public-beta reminder and 3 the
     * closed-beta one in onTransmissionMessage. Any other tag takes the plain broadcast path.
     */
    private static final int PUSH_TAG_TYPE_PUSH_BETA = 2;
    private static final int PUSH_TAG_TYPE_CLOSED_BETA = 3;
    /**
     * Settings keys read with a default of 0; the matching reminder is shown only when the stored
     * value is exactly 1.
     */
    private static final String CONFIG_VIVO_CLOSED_BETA_ACCEPT_REMIND = "vivo_closed_beta_accept_remind";
    private static final String CONFIG_VIVO_OSUPDATER_ACCEPT_REMIND = "vivo_osupdater_accept_remind";
    /**
     * Task types matched against PushContentInfo.getTaskType() in handleSkipContent; any other
     * value is ignored.
     */
    private static final String TASK_CMD_START_ACTIVITY = "startActivity";
    private static final String TASK_CMD_SEND_BROADCAST = "sendBroadcast";
    private static final int UPDATER_FUNCTION_CODE = 11;
    /**
     * The remaining public-beta quota must be strictly greater than this for the quota reminder,
     * so 10 left shows nothing and 11 shows it.
     */
    private static final long NUMBER_10L = 10L;
    /**
     * Notification ids: the two closed-beta reminders use separate ids, and public beta has its
     * own.
     */
    private static final int CLOSED_BETA_NOTIFY_ID = 1100;
    private static final int CLOSED_BETA_TEST_NOTIFY_ID = 1101;
    private static final int PUBLIC_BETA_NOTIFY_ID = 1102;
    private static final String PUBLIC_BETA_ACTIVITY_ACTION_ID = "com.evmerel.updater.public_beta_activity";
    private static final String CLOSED_BETA_ACTIVITY_ACTION_ID = "com.evmerel.updater.closed_beta_activity";
    /**
     * Closed-beta batch statuses read from ClosedBetaInfo.getExt(); only these two values produce
     * a notification.
     */
    private static final int ALPHA_BATCH_STATUS_SUBSCRIBE = 3;
    private static final int ALPHA_BATCH_STATUS_ENROLL = 4;

    @Override
    public void onTransmissionMessage(final Context context, final UnvarnishedMessage message) {
        super.onTransmissionMessage(context, message);
        LogUtils.d(TAG, "onMessage " + message);
        // When the region check disables the feature, pass-through messages are dropped after the
        // super call and the log line.
        if (RegionUtils.isDisabled()) {
            return;
        }
        // A null result from an empty or malformed body still counts as newer in isNewerVersion.
        // It then falls to the broadcast branch, because both tag checks need a non-null
        // contentInfo.
        PushContentInfo contentInfo = parsePushContent(message.getMessage());
        if (isNewerVersion(contentInfo)) {
            if (contentInfo != null && contentInfo.getTag() == PUSH_TAG_TYPE_CLOSED_BETA) {
                LogUtils.i(TAG, "contentInfo tag 3");
                // Both reminders need the trial privacy terms agreed and the matching switch set
                // to 1. If either check fails, nothing is shown and no broadcast is sent.
                if (PrivacyTermsHelper2.isTrialPrivacyAgreed(context)
                        && CommonUtils.getIntFromSettings(context, CONFIG_VIVO_CLOSED_BETA_ACCEPT_REMIND, 0) == 1) {
                    showClosedBetaNotification(context);
                }
            } else if (contentInfo != null && contentInfo.getTag() == PUSH_TAG_TYPE_PUSH_BETA) {
                LogUtils.i(TAG, "contentInfo tag 2");
                if (PrivacyTermsHelper2.isTrialPrivacyAgreed(context)
                        && CommonUtils.getIntFromSettings(context, CONFIG_VIVO_OSUPDATER_ACCEPT_REMIND, 0) == 1) {
                    showPublicBetaNotification(context);
                }
            } else {
                // setPackage keeps this broadcast inside this app's own package.
                Intent updaterIntent = new Intent("com.vivo.updater.pushservice.RECEIVE");
                updaterIntent.setPackage(context.getPackageName());
                // 发现新版本广播
                context.sendBroadcast(updaterIntent);
            }
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        LogUtils.d(TAG, "onNotificationMessageClicked");
        // Clicks are handled from the skip content without any version check; the version check
        // runs only when a notification arrives.
        handleSkipContent(context, message);
    }

    @Override
    public boolean onNotificationMessageArrived(Context context, UPSNotificationMessage message) {
        LogUtils.d(TAG, "onNotificationArrived" + message);
        // A null message returns true, the same result as a message whose target version is not
        // newer.
        if (message == null) {
            return true;
        }
        // Arrival reads the target content, while a click reads the skip content; both go through
        // the same JSON parsing.
        PushContentInfo contentInfo = parsePushContent(message.getTragetContent());
        // 当前版本为最新版本，不展示通知
        return !isNewerVersion(contentInfo);
    }

    @Override
    public void onSetAlias(Context context, int errorCode, List<String> successAlias, List<String> failedAlias, String requestId) {

    }

    @Override
    public void onDelAlias(Context context, int errorCode, List<String> successAlias, List<String> failedAlias, String requestId) {

    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failedTags, String requestId) {

    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failedTags, String requestId) {

    }

    @Override
    public void onReceiveRegId(Context context, String regId) {

    }


    /**
     * Returns true when there is nothing to compare: a null info or an empty target version lets
     * the message through. Otherwise it returns true only when VersionUtils.compare puts the
     * current software version before the target. Any exception while reading or comparing
     * versions gives false.
     */
    private boolean isNewerVersion(PushContentInfo contentInfo) {
        if (contentInfo == null || TextUtils.isEmpty(contentInfo.getTargetVersion())) {
            return true;
        }
        try {
            String currentVersion = VersionUtils.getSoftVersion();
            String targetVersion = contentInfo.getTargetVersion();
            // 当前版本为最新版本，不展示通知
            return VersionUtils.compare(currentVersion, targetVersion) < 0;
        } catch (Exception e) {
            // 解析出现异常，当前版本为最新版本，不展示通知
            return false;
        }
    }

    private void handleSkipContent(Context context, UPSNotificationMessage message) {
        // Starting from an empty string sends a null message or null skip content into
        // parsePushContent's empty check, so the method returns early.
        String skipContentStr = "";
        if (message != null && null != message.getSkipContent()) {
            skipContentStr = message.getSkipContent();
        }
        LogUtils.i(TAG, "push content: " + skipContentStr);

        PushContentInfo contentInfo = parsePushContent(skipContentStr);
        if (contentInfo == null || TextUtils.isEmpty(contentInfo.getTaskType())) {
            return;
        }

        switch (contentInfo.getTaskType()) {
            case TASK_CMD_START_ACTIVITY:
                // The last argument marks the start as coming from push; the other launch details
                // come straight from the pushed JSON.
                startUpdateActivity(context, contentInfo.getAction(), contentInfo.getStartActivity(),
                        contentInfo.getPackageName(), contentInfo.getStartFlag(),
                        contentInfo.isStartByNotification(), true);
                break;
            case TASK_CMD_SEND_BROADCAST:
                // A broadcast needs a non-empty action; the package name may be empty and is
                // passed on to CommonUtils.sendBroadCast as it is.
                if (!TextUtils.isEmpty(contentInfo.getAction())) {
                    CommonUtils.sendBroadCast(context, contentInfo.getAction(), contentInfo.getPackageName());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Parses the body with a new Gson instance. Empty input and JsonSyntaxException both give
     * null, so every caller checks for null.
     */
    private PushContentInfo parsePushContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(content, PushContentInfo.class);
        } catch (JsonSyntaxException e) {
            LogUtils.e(TAG, "push parseJSONObject exception " + e);
            return null;
        }
    }

    /**
     * Builds the intent from pushed fields. An empty package name falls back to this app's
     * package, and the component is set only when a class name is given; otherwise only the
     * action, if any, selects the target. The flag value goes through toStartFlags, and the launch
     * is skipped when isLaunchableTarget rejects the resolved activity.
     */
    private static void startUpdateActivity(Context context, String actionStr, String startActivity,
                                            String packageName, int flag, boolean isStartedByNotification,
                                            boolean isStartByPush) {
        LogUtils.i(TAG, "startActivity: " + startActivity + ", " +
                " packageName: " + packageName + ", " +
                " flag: " + flag + ", isStartedByNotification: " + isStartedByNotification);
        int startFlag;
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }
        startFlag = toStartFlags(flag);
        LogUtils.i(TAG, "startFlag: " + startFlag);
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(actionStr)) {
            intent.setAction(actionStr);
        }
        intent.setFlags(startFlag);
        if (!TextUtils.isEmpty(startActivity)) {
            intent.setComponent(new ComponentName(packageName, startActivity));
        }
        intent.putExtra("start_from_notification", isStartedByNotification);
        intent.putExtra("start_from_push", isStartByPush);
        // The check runs after the action, flags, component and extras are set, so resolution sees
        // the same intent that would be launched.
        if (!isLaunchableTarget(context, intent)) {
            LogUtils.w(TAG, "target activity not exported: " + startActivity);
            return;
        }
        JumpUtils.startActivitySafety(context, intent);
        LogUtils.d(TAG, "Start UpdateActivity");
    }

    /**
     * Resolves the intent with no flags, and accepts a resolved activity only if it is exported or
     * belongs to this app's package. When nothing resolves it returns true, and the attempt is
     * left to JumpUtils.startActivitySafety.
     */
    private static boolean isLaunchableTarget(Context context, Intent intent) {
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return true;
        }
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        return activityInfo.exported || context.getPackageName().equals(activityInfo.packageName);
    }

    /**
     * Fetches public-beta data asynchronously and decides on the reminder in the callback, so this
     * method returns before any notification is posted.
     */
    private void showPublicBetaNotification(final Context context) {
        TrialInfoManager.getInstance().fetchPublicBetaFromServer(context, UPDATER_FUNCTION_CODE, new DataCallback<PublicBetaInfo>() {
            @Override
            public void onSuccess(PublicBetaInfo publicBetaInfo) {
                // No reminder when the data is missing, recruitment is over or the user has
                // already joined.
                if (publicBetaInfo == null || publicBetaInfo.getBetaInfo() == null ||
                        publicBetaInfo.isRecruitOver() || publicBetaInfo.isJoined()) {
                    LogUtils.i(TAG, "don't notify");
                    return;
                }
                String content = null;
                // Remain type 1 means a quota-based reminder; any other value means a time-based
                // one.
                if (publicBetaInfo.getRemainType() == 1) {
                    if (publicBetaInfo.getBetaInfo().getEnrollmentRemain() > NUMBER_10L) {
                        content = context.getResources().getString(
                                R.string.osupdater_new_osupdater_remind_number);
                    } else {
                        LogUtils.i(TAG, "public beta remained quota <10. "
                                + "remained quota:" + publicBetaInfo.getBetaInfo().getEnrollmentRemain());
                    }
                } else {
                    // 86,400,000 ms is one day and 3,600,000 ms is one hour. With 5 hours left
                    // (18,000,000 ms) the "today" text is chosen; with 30 minutes left no text is
                    // set and nothing is posted.
                    if (publicBetaInfo.getRemainTimeInMillis() > 86400000L) {
                        content = context.getResources().getString(
                                R.string.osupdater_new_osupdater_remind_time);
                    } else if (publicBetaInfo.getRemainTimeInMillis() > 3600000L) {
                        content = context.getResources().getString(
                                R.string.osupdater_new_osupdater_remind_today);
                    } else {
                        LogUtils.i(TAG, "public beta remained Time < ONE_HOUR. "
                                + "remained time:" + publicBetaInfo.getRemainTimeInMillis());
                    }
                }
                // Content stays null in the below-threshold cases, and that is what skips the
                // notification.
                if (!TextUtils.isEmpty(content)) {
                    NotificationUtils.sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY,
                            PUBLIC_BETA_NOTIFY_ID, PUBLIC_BETA_ACTIVITY_ACTION_ID, context.getString(R.string.app_name),
                            content, null, true, false);
                }
            }

            @Override
            public void onFailure() {
                LogUtils.i(TAG, "requestError no public beta info.");
            }
        });
    }

    /**
     * Fetches closed-beta data asynchronously; the callback needs the beta info and its ext part
     * before it looks at the batch status.
     */
    private void showClosedBetaNotification(final Context context) {
        TrialInfoManager.getInstance().fetchClosedBeta(context, UPDATER_FUNCTION_CODE, new DataCallback<ClosedBetaInfo>() {
            @Override
            public void onSuccess(ClosedBetaInfo closedBetaInfo) {
                if (closedBetaInfo == null || closedBetaInfo.getBetaInfo() == null || closedBetaInfo.getExt() == null) {
                    LogUtils.i(TAG, "no closed beta info.");
                    return;
                }
                // Status 3 posts the discovery tip under id 1100. Status 4 posts the apply tip,
                // formatted with the alpha title, under id 1101. Other statuses post nothing.
                if (closedBetaInfo.getExt().getAlphaBatchStatus() == ALPHA_BATCH_STATUS_SUBSCRIBE) {
                    LogUtils.i(TAG, "ClosedBeta status to be open.");
                    NotificationUtils.sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY,
                            CLOSED_BETA_NOTIFY_ID, CLOSED_BETA_ACTIVITY_ACTION_ID, context.getString(R.string.app_name),
                            context.getString(R.string.new_closed_beta_find_tips), null, true, false);
                } else if (closedBetaInfo.getExt().getAlphaBatchStatus() == ALPHA_BATCH_STATUS_ENROLL) {
                    LogUtils.i(TAG, "ClosedBeta status opening.");
                    NotificationUtils.sendNotification(context, NotificationUtils.PendingIntentType.ACTIVITY,
                            CLOSED_BETA_TEST_NOTIFY_ID, CLOSED_BETA_ACTIVITY_ACTION_ID, context.getString(R.string.app_name),
                            String.format(context.getString(R.string.new_closed_beta_can_apply_tips), closedBetaInfo.getBetaInfo().getAlphaTitle()),
                            null, true, false);
                }
            }

            @Override
            public void onFailure() {
                LogUtils.i(TAG, "requestError no closed beta info.");
            }
        });

    }

    // 将推送中的启动标志值转换为 Intent 标志，未知值去除 URI 授权标志后返回
    private static int toStartFlags(int startFlag) {
        switch (startFlag) {
            case 0:
                return Intent.FLAG_ACTIVITY_NEW_TASK;
            case 1:
                return Intent.FLAG_ACTIVITY_CLEAR_TASK;
            case 2:
                return Intent.FLAG_ACTIVITY_SINGLE_TOP;
            case 3:
                return Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            default:
                // Example: a pushed value of 0x10000001 is NEW_TASK plus
                // FLAG_GRANT_READ_URI_PERMISSION (0x1). Clearing the four grant bits leaves
                // 0x10000000, so only NEW_TASK reaches the intent.
                return startFlag & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        }
    }
}
