/*
 * Exposes the remote process's services through ContentProvider.call, where each known method name
 * fills a new Bundle. The Bundle holds a binder under "download" or "updateManger", or a
 * "dialogOnShow" boolean that is false when no UpdateTipsService instance exists. An unknown
 * method returns null, and the query, insert, update, delete and getType operations do nothing.
 */
package com.evmerel.updater.remote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.evmerel.updater.remote.abinstall.UpdateManager;
import com.evmerel.updater.remote.download.UpdateDownloadManager;

/**
 * The ":remote" process's door (authority com.vivo.updater.remote): CommonUtils.getRemoteBundle
 * calls it to get the download and A/B binders and to ask whether a tips dialog is on show.
 */
public class RemoteProvider extends ContentProvider {
    private static final String TAG = "Updater/remote/RemoteProvider";

    /**
     * The ":remote" process itself is set up by the application (AppFeature starts AppFeature2).
     */
    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; no setup happens here.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        RemoteLog.logDebug(TAG, "call " + method);
        Bundle bundle = new Bundle();
        if ("getDownloadBinder".equals(method)) {
            // The binder object itself goes into the Bundle, so the calling process can talk to it
            // directly after this one call.
            bundle.putBinder("download", UpdateDownloadManager.getInstance(getContext()));
        } else if ("getUpdateManager".equals(method)) {
            bundle.putBinder("updateManger", UpdateManager.getInstance(getContext()));
        } else if ("hasAnyDialogOnShow".equals(method)) {
            UpdateTipsService service = UpdateTipsService.getInstance();
            // A null service counts as no dialog on show, the same as false from the service.
            bundle.putBoolean("dialogOnShow", service != null && service.isAnyAlertDialogShowing());
        } else if ("isNewVersionDialogOnShow".equals(method)) {
            UpdateTipsService service = UpdateTipsService.getInstance();
            // Uses the same "dialogOnShow" key as the previous method but checks only the download
            // induce dialog.
            bundle.putBoolean("dialogOnShow", service != null && service.isDownloadInduceDialogShowing());
        } else {
            // An unknown name gets null rather than an empty Bundle, so a caller can tell the two
            // cases apart.
            return null;
        }
        return bundle;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
