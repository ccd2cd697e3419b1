/*
 * Starts activities and applies window transition animations around them, catching launch failures
 * so a missing target app does not crash the caller. Animation resource ids are looked up once by
 * name from the framework "android" package in initResId and cached in static fields guarded by
 * mResIdInit; every animated path checks that flag first. Most jumps build an Intent and go
 * through startActivitySafety, which runs optional success or failure callbacks. The tips jump
 * instead offers an install dialog when its target activity is absent.
 */
package com.evmerel.updater.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;

import java.io.File;

public class JumpUtils {

    private static final String TAG = "Updater/JumpUtils";
    /**
     * Set by initResId. Until it is set, the animated paths call initResId before using the ids
     * below.
     */
    private static boolean mResIdInit = false;

    /**
     * These ids are resolved by name. getIdentifier returns 0 for a name it cannot find, and a 0
     * passed to overridePendingTransition means no animation for that side.
     */
    private static int activity_open_enter_resId;
    private static int activity_open_exit_resId;
    private static int activity_close_enter_resId;
    private static int activity_close_exit_resId;
    private static int task_open_enter_resId;
    private static int task_open_exit_resId;
    private static int task_close_enter_resId;
    private static int task_close_exit_resId;
    private static int activity_open_enter_pad_break_resId;
    private static int activity_open_exit_pad_break_resId;


    /**
     * The ids resolve against the framework package, so the application context that callers pass
     * gives the same values as any other context.
     */
    private static void initResId(Context context) {
        final Resources resource = context.getResources();
        activity_open_enter_resId = resource.getIdentifier(
                "activity_open_enter", "anim", "android");
        activity_open_exit_resId = resource.getIdentifier(
                "activity_open_exit", "anim", "android");
        activity_close_enter_resId = resource.getIdentifier(
                "activity_close_enter", "anim", "android");
        activity_close_exit_resId = resource.getIdentifier(
                "activity_close_exit", "anim", "android");
        task_open_enter_resId = resource.getIdentifier(
                "task_open_enter", "anim", "android");
        task_open_exit_resId = resource.getIdentifier(
                "task_open_exit", "anim", "android");
        task_close_enter_resId = resource.getIdentifier(
                "task_close_enter", "anim", "android");
        task_close_exit_resId = resource.getIdentifier(
                "task_close_exit", "anim", "android");
        mResIdInit = true;
    }

    /**
     * Passes useOpenEnterAnim as true, so withAnim true plays the open enter/exit pair.
     */
    public static void startActivitySafety(final Context context, Intent intent,
                                           boolean withAnim,
                                           final Runnable success,
                                           final Runnable failed) {
        startActivitySafety(context, intent, withAnim, true, success, failed);
    }

    /**
     * 执行意图，并添加默认效果
     *
     * @param context           Context
     * @param intent            Intent
     * @param withAnim          是否存在动画
     * @param useOpenEnterAnim 如果有动画是否启用openEnter动画
     * @param success           跳转成功后调用的Runnable 可null
     * @param failed            跳转失败后调用的Runnable 可null
     */
    public static void startActivitySafety(final Context context, Intent intent,
                                           boolean withAnim,
                                           boolean useOpenEnterAnim,
                                           final Runnable success,
                                           final Runnable failed) {
        // The transition override must come after startActivity, because overridePendingTransition
        // applies to the transition just requested. It is only possible when context is an
        // Activity, so a non-activity context launches with no override.
        try {
            context.startActivity(intent);
            if (context instanceof Activity) {
                if (withAnim) {
                    if (!mResIdInit) {
                        initResId(context.getApplicationContext());
                    }
                    // With withAnim true, useOpenEnterAnim true plays the open enter/exit pair,
                    // and false passes 0,0, which turns the animation off.
                    if (useOpenEnterAnim) {
                        ((Activity) context)
                                .overridePendingTransition(activity_open_enter_resId,
                                        activity_open_exit_resId);
                    } else {
                        ((Activity) context).overridePendingTransition(0, 0);
                    }
                } else {
                    ((Activity) context).overridePendingTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN,
                            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                }
            }
            // success runs only after startActivity and the override return without throwing; any
            // throw skips it and runs failed instead.
            if (null != success) {
                success.run();
            }
        } catch (ActivityNotFoundException e) {
            // A missing target activity is logged separately from other launch errors, but both
            // end in the failed callback.
            LogUtils.i(TAG, "ActivityNotFoundException:" + intent.toString() + "\n"
                    + e.getMessage());
            if (null != failed) {
                failed.run();
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "startActivitySafety error. "
                    + intent.toString() + "\n" + e.getMessage());
            if (null != failed) {
                failed.run();
            }
        }
    }

    /**
     * Calls with withAnim true and useOpenEnterAnim false, which reaches the 0,0 override rather
     * than skipping the override.
     */
    public static void startActivitySafetyWithoutAnim(Context context, Intent intent) {
        startActivitySafety(context, intent, true, false, null, null);
    }

    /**
     * Uses the open animation pair and no callbacks.
     */
    public static void startActivitySafety(Context context, Intent intent) {
        startActivitySafety(context, intent, true, null, null);
    }

    public static void startActivitySafety(Context context, Intent intent, boolean withAnim) {
        startActivitySafety(context, intent, withAnim, null, null);
    }

    /**
     * Does not call finish() itself. It applies the close animation pair to the caller's Activity
     * and does nothing for other contexts.
     */
    public static void finishWithAnim(Context context) {
        if (context instanceof Activity) {
            if (!mResIdInit) {
                initResId(context.getApplicationContext());
            }
            ((Activity) context)
                    .overridePendingTransition(
                            activity_close_enter_resId,
                            activity_close_exit_resId);
        }
    }

    /**
     * 跳转至WLAN网络设置
     */
    public static void jumpToConnectNetwork(Context context) {

        Intent intent = new Intent();
        // Tablets and foldables get the plain Wi-Fi settings screen with no package or flags set.
        // Phones get either the internet connectivity panel or the settings package's wireless
        // screen, both launched with FLAG_ACTIVITY_NEW_TASK.
        if (APIVersionUtils.isPad() || APIVersionUtils.isFoldable()) {
            //平板和折叠屏直接跳出Wifi网络配置
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            //没有配置包名，跟随系统默认
            startActivitySafety(context, intent);
        } else {
            //仅在平台2.1以上有该适配，否则跳转WLAN界面
            if (isDialogStyleSettingWifi()) {
                intent.setAction(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                intent.putExtra("startFromOutSide", true);   //标识从外部跳转该设置框
            } else {
                // 手机跳转定制界面
                intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                intent.setPackage("com.android.settings");
            }
            // NEW_TASK lets a non-activity context start the settings screen. setFlags replaces
            // any flags set earlier on this intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivitySafety(context, intent);
        }
    }

    /**
     * Tier平台、Android Q以上且ROM 2.1以上时才使用新的设置框界面
     */
    public static boolean isDialogStyleSettingWifi() {
        // All three checks must pass. For example, a device above Android Q that fails the ROM
        // check gets false, and the caller falls back to the wireless settings screen.
        return APIVersionUtils.isTier() && APIVersionUtils.isOverAndroidQ() && APIVersionUtils.isOverRom(2.1f);
    }

    /**
     * Launches a fixed component of a tips app with discoveryId 0 and the task-open animations.
     * Unlike startActivitySafety, it handles ActivityNotFoundException itself by showing
     * induceInstallTips, while other exceptions are only logged.
     */
    public static void jumpToTipsExplore(final Context context) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.vivo.Tips",
                "com.vivo.Tips.MainActivity");
        intent.setComponent(comp);
        intent.putExtra("discoveryId", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            if (context instanceof Activity) {
                if (!mResIdInit) {
                    initResId(context.getApplicationContext());
                }
                ((Activity) context)
                        .overridePendingTransition(task_open_enter_resId,
                                task_open_exit_resId);
            }
        } catch (ActivityNotFoundException e) {
            LogUtils.i(TAG, "tips not found.");
            induceInstallTips(context);
        } catch (Exception e) {
            LogUtils.i(TAG, "jumpToTipsExplore error." + e.toString());
        }
    }

    /**
     * The install button calls the installer method below. The negative button has no listener, so
     * it only dismisses the dialog, and DialogButtonStyleRom13 is applied when the dialog shows.
     */
    private static void induceInstallTips(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.tips_install_noti);
        builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                installVivoTips(context);
            }
        });
        builder.setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonStyleRom13(context));
        dialog.show();
    }

    /**
     * Opens the package installer for an APK file under the system root directory, with the MIME
     * type looked up from the "apk" extension. The try covers errors while building the Uri or
     * intent; launch errors are already caught inside startActivitySafety.
     */
    private static void installVivoTips(Context context) {
        try {
            Uri fileUri = Uri.fromFile(new File(Environment.getRootDirectory(),
                    "custom/app/VivoTips/VivoTips.apk"));
            Intent apkIntent = new Intent(Intent.ACTION_VIEW);
            apkIntent.setDataAndType(fileUri, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension("apk"));
            apkIntent.putExtra("installDir", true);
            // CLEAR_TASK together with NEW_TASK clears any existing task of the target before it
            // starts. The grant flags pass URI permissions along with the file Uri.
            apkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivitySafety(context, apkIntent);
        } catch (Exception e) {
            LogUtils.i(TAG, "induceInstallTips error." + e.toString());
        }
    }

    /**
     * Chooses the storage cleaner package: the platform-dependent security app when it is
     * installed, otherwise the base manager package. The intent action is the same either way.
     */
    public static void jumpToSpaceClean(Context context) {
        Intent intent = new Intent("com.iqoo.secure.action.SPACE_MANAGER");
        if (CommonUtils.isAppAvailable(context, APIVersionUtils.isTier() ? "com.vivo.imanager" :
                "com.iqoo.secure")) {
            //系统软件管家
            intent.setPackage(APIVersionUtils.isTier() ? "com.vivo.imanager"
                    : "com.iqoo.secure");
        } else {
            //base管家
            intent.setPackage("com.vivo.basemanager");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tells the target which package launched it.
        intent.putExtra("from", context.getPackageName());
        intent.putExtra("extra_back_function", 1);
        try {
            startActivitySafety(context, intent);
        } catch (Exception e) {
            LogUtils.d(TAG, "jumpToSpaceClean exception " + e);
        }
    }


    /**
     * 跳转到手机设置主界面
     */
    public static void jumpToSettingWithAnim(Context context) {
        // Opens the main settings screen but applies the close animation pair rather than the open
        // one. Failures, including a missing activity, are only logged.
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.settings");
            context.startActivity(intent);
            if (context instanceof Activity) {
                if (!mResIdInit) {
                    initResId(context.getApplicationContext());
                }
                ((Activity) context)
                        .overridePendingTransition(activity_close_enter_resId,
                                activity_close_exit_resId);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "jumpToSettingWithAnim: Exception e = " + e.getMessage());
        }
    }

}
