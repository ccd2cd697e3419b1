/*
 * Starts and binds the package copy service, then hands it the package path once the binding
 * connects. Callers set the path with setPackagePath, start the service with copyPackage, then
 * bind with bindCopyService. onServiceConnected reads the stored path and calls startCopy, so the
 * path must be set before binding. unbindCopyService releases the binding and only logs if
 * unbinding throws.
 */
package com.evmerel.local.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evmerel.local.model.callback.CopyServiceCallback;
import com.evmerel.local.service.PackageCopyService;
import com.evmerel.updater.utils.LogUtils;

public class PackageCopyModel {

    private static final String TAG = "Updater/PackageCopyModel";
    private Intent copyIntent;
    private Context context;
    private PackageCopyService.LocalBinder copyService;
    private String packagePath;

    public PackageCopyModel(Context context) {
        super();
        this.context = context;
    }

    /**
     * The extra named "reason" carries the argument; callers here pass the literal "copy", while the
     * real path travels through setPackagePath.
     */
    public void copyPackage(String packagePath) {
        copyIntent = new Intent(context, PackageCopyService.class);
        copyIntent.putExtra("reason", packagePath);
        context.startService(copyIntent);
    }

    public void bindCopyService() {
        // BIND_AUTO_CREATE creates the service if it is not already running; the copy itself
        // begins in onServiceConnected, not here.
        copyIntent = new Intent(context, PackageCopyService.class);
        context.bindService(copyIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindCopyService() {
        try {
            context.unbindService(connection);
        }catch (Exception e){
            LogUtils.i(TAG,"unbindCopyService error."+e.toString());
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.d(TAG, "onServiceConnected: " + name.toString());
            // The binder is cast to the service's LocalBinder; packagePath is whatever was last
            // set, and null if setPackagePath was never called.
            copyService = (PackageCopyService.LocalBinder) service;
            copyService.startCopy(packagePath);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.d(TAG, "onServiceDisconnected");
            copyService.setCallback((CopyServiceCallback) null);
            copyService = null;
        }
    };

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }
}
