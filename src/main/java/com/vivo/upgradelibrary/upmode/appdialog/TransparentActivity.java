/*
 * Starts APK installation from an activity with no UI of its own: startInstallActivity packs the
 * path into an intent extra and launches this activity, whose onCreate reads the extra back,
 * passes the path to ManagerInstallHelper.install and finishes. Both sides must use the same extra
 * key, upgrade_apk_path.
 */
package com.vivo.upgradelibrary.upmode.appdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.core.install.helper.ManagerInstallHelper;

/**
 * 透明Activity，用于拉起apk安装
 *
 */
public class TransparentActivity extends Activity {
	private static final String TAG = "TransparentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.log(TAG, "onCreate");
		Intent intent = getIntent();
		if (null != intent) {
			String apkPath = "";
			// If reading the extra throws, apkPath keeps its empty value and the install is
			// skipped.
			try {
				apkPath = intent.getStringExtra("upgrade_apk_path");
			} catch (Exception e) {
				LogUtil.logError(TAG, "intent error ", e);
			}
			if (!TextUtils.isEmpty(apkPath)) {
				ManagerInstallHelper.install(TransparentActivity.this, apkPath);
			}
			// Reached whether or not the install call ran, so after a non-null intent the activity
			// does not stay open.
			finish();
		}
	}

    /** * 提供启动接口外部调用 */
	public static boolean startInstallActivity(Context context, String apkPath) {
		if (null != context && !TextUtils.isEmpty(apkPath)) {
			Intent installIntent = new Intent(context, TransparentActivity.class);
			// Android requires this flag when startActivity is called from a context that is not
			// an Activity, such as an application or service context.
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.putExtra("upgrade_apk_path", apkPath);
			try {
				context.startActivity(installIntent);
			} catch (Exception e) {
				LogUtil.logError(TAG, "error", e);
				LogUtil.log(TAG, "startInstallActivity failed ,return false");
				return false;
			}
			// True only means startActivity did not throw; the install outcome is not known here.
			LogUtil.log(TAG, "startInstallActivity success ,return true");
		} else {
			LogUtil.log(TAG, "startInstallActivity param null,return!");
			return false;
		}
		return true;
	}
}
