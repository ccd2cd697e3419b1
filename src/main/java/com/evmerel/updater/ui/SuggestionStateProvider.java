/*
 * Content provider that other apps call to ask whether an update-notice suggestion is finished.
 * Only the call method does work; query, insert, update, delete and getType return null or 0. A
 * getSuggestionState call with extras reads a candidate id and a component name, decides
 * completeness, logs it and returns it in the result bundle. Only the two update activities can be
 * reported incomplete, and only while the notice is pending on a matching OS for the default user.
 */
package com.evmerel.updater.ui;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;

import e0.UpdateNoticeUtils;

/**
 * 更新公告提供者，用于给第三方接入App确认更新公告的状态
 */
public class SuggestionStateProvider extends ContentProvider {
    private static final String TAG = "Updater/SuggestionStateProvider";
    private static final String METHOD_GET_SUGGESTION_STATE = "getSuggestionState";
    private static final String EXTRA_CANDIDATE_ID = "candidate_id";
    private static final String RESULT_IS_COMPLETE = "candidate_is_complete";

    @Override
    public boolean onCreate() {
        // Nothing to set up; the provider keeps no state between calls.
        return false;
    }

    /**
     * 检查更新公告是否完成
     *
     */
    private boolean isSuggestionComplete(Context context, @NonNull ComponentName componentName) {
        // Any component other than UpdateTempActivity or UpdateActivity falls through to true.
        String className = componentName.getClassName();
        if (TextUtils.equals(className, UpdateTempActivity.class.getName())
                || TextUtils.equals(className, UpdateActivity.class.getName())) {
            // Reads the system setting bbk_update_notice, using 0 when it is absent.
            int mSystemAppState = Settings.System.getInt(context.getApplicationContext().
                    getContentResolver(), "bbk_update_notice", 0);
            // False needs all four conditions: current default user, isOS4 or isVos6_0, the
            // setting equal to 1, and the notice not yet handled. Failing any one of them returns
            // true.
            if (CommonUtils.isCurrentDefaultUser() && (APIVersionUtils.isOS4() || APIVersionUtils.isVos6_0())) {
                if (mSystemAppState == 1 && !UpdateNoticeUtils.isNoticeHandled(context, true)) {
                    // 返回更新公告状态未完成
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Always returned. It is empty when the method name differs or extras are null, so a
        // missing candidate_is_complete key means the request was not recognised.
        Bundle result = new Bundle();
        if (METHOD_GET_SUGGESTION_STATE.equals(method) && extras != null) {
            // The id is used only in the log line and may be null.
            String id = extras.getString(EXTRA_CANDIDATE_ID);
            ComponentName componentName = extras.getParcelable(Intent.EXTRA_COMPONENT_NAME);
            boolean isSuggestionComplete;
            if (componentName == null) {
                // 如果找不到component name则返回已完成使之继续
                isSuggestionComplete = true;
            } else {
                isSuggestionComplete = isSuggestionComplete(getContext(), componentName);
            }
            LogUtils.d(TAG, "Suggestion " + id + " complete: " + isSuggestionComplete);
            result.putBoolean(RESULT_IS_COMPLETE, isSuggestionComplete);
        }
        return result;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] strings, @Nullable String s, @Nullable String[] strings1, @Nullable String s1) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }
}
