package com.vivo.ic.dm;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.vivo.ic.BaseLib;
import com.vivo.ic.dm.impl.DownloadIntercepter;
import com.vivo.ic.dm.impl.DownloadLifeListener;
import com.vivo.ic.dm.network.IHttpDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's download engine com.vivo.ic.dm.DownloadManager, which is not available
 * off the device. A small HTTP downloader: each download is a record (kept in a SQLite table so it
 * survives the process) fetched with HttpURLConnection, resumed with a Range request from the bytes
 * already on disk, paused and restarted on network changes (allowed_network_types 2 = Wi-Fi only),
 * with status and progress reported to the DownloadLifeListeners.
 */
public class DownloadManager {
    private static final String TAG = "DM/DownloadManager";
    private static final int NETWORK_MOBILE = 1;
    private static final int NETWORK_WIFI = 2;
    private static final int STOP_NONE = 0;
    private static final int STOP_PAUSE = 1;
    private static final int STOP_NETWORK = 2;
    private static final int STOP_CANCEL = 3;

    private static DownloadManager sInstance;

    private final List<DownloadLifeListener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<Long, DownloadInfo> mDownloads = new ConcurrentHashMap<>();
    private Context mContext;
    private DownloadConfig mConfig;
    private Store mStore;
    private ExecutorService mExecutor;

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    public synchronized void init(DownloadConfig config) {
        if (mConfig != null) {
            return;
        }
        mConfig = config;
        mContext = BaseLib.getContext();
        mStore = new Store(mContext);
        mExecutor = Executors.newFixedThreadPool(config.mConcurrentNum);
        for (DownloadInfo info : mStore.loadAll()) {
            mDownloads.put(info.mId, info);
        }
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (config.mAutoStartDownload) {
            // downloads that were running when the process went away carry on
            for (DownloadInfo info : mDownloads.values()) {
                if (info.mStatus == Downloads.Impl.STATUS_PENDING || info.mStatus == Downloads.Impl.STATUS_RUNNING) {
                    enqueue(info);
                }
            }
        }
    }

    public void addDownloadListener(DownloadLifeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Adds a download from the values "uri", "_data" (target file), "title", "visibility" and
     * "allowed_network_types"; returns its id.
     */
    public long start(ContentValues values) {
        DownloadInfo info = new DownloadInfo();
        info.mUri = values.getAsString("uri");
        info.mFileName = values.getAsString("_data");
        info.mTitle = values.getAsString("title");
        Integer visibility = values.getAsInteger("visibility");
        info.mVisibility = visibility != null ? visibility : 0;
        Integer types = values.getAsInteger("allowed_network_types");
        info.mAllowedNetworkTypes = types != null ? types : (mConfig.mAllowDownloadInMobile ? 0 : NETWORK_WIFI);
        info.mStatus = Downloads.Impl.STATUS_PENDING;
        File file = new File(info.mFileName);
        info.mCurrentBytes = file.exists() ? file.length() : 0;
        info.mId = mStore.insert(info);
        mDownloads.put(info.mId, info);
        if (mConfig.mAutoStartDownload) {
            // the engine's service picks the new record up after start has handed its id back
            new Handler(Looper.getMainLooper()).post(() -> enqueue(info));
        }
        return info.mId;
    }

    public void pause(long id) {
        DownloadInfo info = mDownloads.get(id);
        if (info == null || Downloads.Impl.isStatusSuccess(info.mStatus)) {
            return;
        }
        synchronized (info) {
            if (info.mRunning) {
                info.mStopRequest = STOP_PAUSE;
                return;
            }
        }
        info.mStatus = Downloads.Impl.STATUS_PAUSED_BY_APP;
        mStore.save(info);
        for (DownloadLifeListener listener : mListeners) {
            listener.onDownloadPaused(info, Downloads.Impl.STATUS_PAUSED_BY_APP);
        }
    }

    /** Applies the values to the downloads whose column equals the value, then restarts them. */
    public void resumeWithConditions(String column, String value, ContentValues values) {
        for (long id : mStore.queryIds(column, value)) {
            DownloadInfo info = mDownloads.get(id);
            if (info == null) {
                continue;
            }
            if (values != null) {
                Integer types = values.getAsInteger("allowed_network_types");
                if (types != null) {
                    info.mAllowedNetworkTypes = types;
                }
                Integer visibility = values.getAsInteger("visibility");
                if (visibility != null) {
                    info.mVisibility = visibility;
                }
            }
            if (Downloads.Impl.isStatusSuccess(info.mStatus)) {
                continue;
            }
            synchronized (info) {
                if (info.mRunning) {
                    info.mStopRequest = STOP_NONE;
                    continue;
                }
                info.mStatus = Downloads.Impl.STATUS_PENDING;
            }
            mStore.save(info);
            enqueue(info);
        }
    }

    /**
     * Removes the downloads whose column equals the value, with the files of unfinished ones. A finished
     * package stays: the app cancels the record when the install starts and deletes files itself.
     */
    public void cancel(String column, String value) {
        for (long id : mStore.queryIds(column, value)) {
            DownloadInfo info = mDownloads.remove(id);
            mStore.delete(id);
            if (info == null) {
                continue;
            }
            synchronized (info) {
                if (info.mRunning) {
                    // the worker deletes the file when it stops
                    info.mStopRequest = STOP_CANCEL;
                    continue;
                }
            }
            if (!Downloads.Impl.isStatusSuccess(info.mStatus)) {
                new File(info.getTargetPath()).delete();
            }
        }
    }

    private void enqueue(final DownloadInfo info) {
        synchronized (info) {
            if (info.mRunning) {
                return;
            }
            info.mRunning = true;
            info.mStopRequest = STOP_NONE;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runDownload(info);
                } catch (Throwable t) {
                    Log.e(TAG, "download " + info.mId + " crashed", t);
                    finishWithError(info, Downloads.Impl.STATUS_HTTP_DATA_ERROR, t.toString());
                } finally {
                    synchronized (info) {
                        info.mRunning = false;
                        if (info.mStopRequest == STOP_CANCEL) {
                            new File(info.getTargetPath()).delete();
                        }
                    }
                    if (mConfig.mNotifier != null) {
                        mConfig.mNotifier.updateActive(mDownloads.values());
                    }
                }
            }
        });
    }

    private void runDownload(DownloadInfo info) throws IOException {
        for (DownloadLifeListener listener : mListeners) {
            listener.onBeforeDownload(info);
        }
        if (!isNetworkAllowed(info)) {
            setStatus(info, Downloads.Impl.STATUS_WAITING_FOR_NETWORK);
            return;
        }
        HttpURLConnection conn = null;
        try {
            for (DownloadLifeListener listener : mListeners) {
                listener.onBeforeRequest(info);
            }
            File file = new File(info.getTargetPath());
            long existing = file.exists() ? file.length() : 0;
            conn = (HttpURLConnection) new URL(info.mUri).openConnection();
            conn.setConnectTimeout(mConfig.mConnectTimeoutMs);
            conn.setReadTimeout(mConfig.mReadTimeoutMs);
            conn.setInstanceFollowRedirects(true);
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            info.mRequestUri = conn.getURL().toString();
            if (code == 416 && existing > 0 && existing == info.mTotalBytes) {
                finishWithSuccess(info);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                final HttpURLConnection failed = conn;
                IHttpDownload httpDownload = new IHttpDownload() {
                    @Override
                    public String toString() {
                        return failed.getURL().toString();
                    }
                };
                for (DownloadLifeListener listener : mListeners) {
                    listener.onRequestFailed(info, httpDownload);
                }
                finishWithError(info, code, "HTTP " + code);
                return;
            }
            for (DownloadLifeListener listener : mListeners) {
                listener.onAfterRequest(info);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long start = append ? existing : 0;
            long length = conn.getContentLengthLong();
            info.mCurrentBytes = start;
            info.mTotalBytes = length >= 0 ? start + length : -1;
            setStatus(info, Downloads.Impl.STATUS_RUNNING);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            if (transfer(info, conn.getInputStream(), new FileOutputStream(file, append))) {
                if (info.mTotalBytes >= 0 && info.mCurrentBytes != info.mTotalBytes) {
                    finishWithError(info, Downloads.Impl.STATUS_HTTP_DATA_ERROR,
                            "length mismatch " + info.mCurrentBytes + "/" + info.mTotalBytes);
                } else {
                    info.mTotalBytes = info.mCurrentBytes;
                    finishWithSuccess(info);
                }
            }
        } catch (StopRequestException e) {
            finishWithError(info, e.mFinalStatus, e.getMessage());
        } catch (IOException e) {
            File dir = new File(info.getTargetPath()).getParentFile();
            if (!isNetworkConnected()) {
                setStatus(info, Downloads.Impl.STATUS_WAITING_FOR_NETWORK);
            } else if (dir != null && info.mTotalBytes > 0
                    && dir.getUsableSpace() < info.mTotalBytes - info.mCurrentBytes) {
                info.mStatus = Downloads.Impl.STATUS_PAUSED_BY_APP;
                info.mErrorMsg = e.toString();
                mStore.save(info);
                for (DownloadLifeListener listener : mListeners) {
                    listener.onDownloadPaused(info, Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR);
                }
            } else {
                finishWithError(info, Downloads.Impl.STATUS_HTTP_DATA_ERROR, e.toString());
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Copies the body; returns true when it reached its end, false when stopped on request. */
    private boolean transfer(DownloadInfo info, InputStream in, FileOutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long lastReport = SystemClock.elapsedRealtime();
        long bytesSinceReport = 0;
        try {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                info.mCurrentBytes += len;
                bytesSinceReport += len;
                int stop = info.mStopRequest;
                if (stop != STOP_NONE) {
                    out.flush();
                    onStopped(info, stop);
                    return false;
                }
                long now = SystemClock.elapsedRealtime();
                if (now - lastReport >= mConfig.mProgressGapMs) {
                    long speed = bytesSinceReport * 1000 / Math.max(1, now - lastReport);
                    lastReport = now;
                    bytesSinceReport = 0;
                    mStore.save(info);
                    for (DownloadLifeListener listener : mListeners) {
                        listener.onDownloadSizeChange(info, info.mCurrentBytes, info.mTotalBytes, speed);
                        listener.onDownloadSpeedChange(info, speed);
                    }
                    if (mConfig.mNotifier != null) {
                        mConfig.mNotifier.updateActive(mDownloads.values());
                    }
                }
            }
            out.flush();
            return true;
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    private void onStopped(DownloadInfo info, int stop) {
        if (stop == STOP_CANCEL) {
            return;
        }
        if (stop == STOP_NETWORK) {
            setStatus(info, Downloads.Impl.STATUS_WAITING_FOR_NETWORK);
            return;
        }
        info.mStatus = Downloads.Impl.STATUS_PAUSED_BY_APP;
        mStore.save(info);
        for (DownloadLifeListener listener : mListeners) {
            listener.onDownloadPaused(info, Downloads.Impl.STATUS_PAUSED_BY_APP);
        }
    }

    private void setStatus(DownloadInfo info, int status) {
        info.mStatus = status;
        mStore.save(info);
        for (DownloadLifeListener listener : mListeners) {
            listener.onDownloadStatusChanged(info, status);
        }
    }

    private void finishWithSuccess(DownloadInfo info) {
        info.mStatus = Downloads.Impl.STATUS_SUCCESS;
        info.mErrorMsg = null;
        mStore.save(info);
        for (DownloadLifeListener listener : mListeners) {
            listener.onDownloadSizeChange(info, info.mCurrentBytes, info.mTotalBytes, 0);
            listener.onDownloadSucceed(info, Downloads.Impl.STATUS_SUCCESS);
        }
        if (mConfig.mNotifier != null) {
            mConfig.mNotifier.notifyFinished(info);
        }
    }

    private void finishWithError(DownloadInfo info, int status, String message) {
        Log.w(TAG, "download " + info.mId + " failed: " + status + " " + message);
        info.mStatus = status;
        info.mErrorMsg = message;
        if (mDownloads.containsKey(info.mId)) {
            mStore.save(info);
        }
        for (DownloadLifeListener listener : mListeners) {
            listener.onDownloadFailed(info, status);
        }
        if (mConfig.mNotifier != null) {
            mConfig.mNotifier.notifyFinished(info);
        }
    }

    /**
     * Unless the app intercepts it, a network change pauses the running downloads the new network
     * does not allow and restarts the waiting ones it allows.
     */
    private void onNetworkChanged() {
        DownloadIntercepter intercepter = mConfig.mIntercepter;
        if (intercepter != null && intercepter.handleNetChange()) {
            return;
        }
        List<Long> paused = new ArrayList<>();
        List<DownloadInfo> restart = new ArrayList<>();
        for (DownloadInfo info : mDownloads.values()) {
            boolean allowed = isNetworkAllowed(info);
            synchronized (info) {
                if (info.mRunning && !allowed && info.mStopRequest == STOP_NONE) {
                    info.mStopRequest = STOP_NETWORK;
                    paused.add(info.mId);
                } else if (!info.mRunning && allowed && info.mStatus == Downloads.Impl.STATUS_WAITING_FOR_NETWORK) {
                    restart.add(info);
                }
            }
        }
        if (!paused.isEmpty()) {
            long[] ids = toArray(paused);
            for (DownloadLifeListener listener : mListeners) {
                listener.onDownloadPausedByNetChange(ids);
            }
            if (mConfig.mNotifier != null) {
                mConfig.mNotifier.showNetPauseNotification();
            }
        }
        if (!restart.isEmpty()) {
            List<Long> ids = new ArrayList<>();
            for (DownloadInfo info : restart) {
                ids.add(info.mId);
                enqueue(info);
            }
            for (DownloadLifeListener listener : mListeners) {
                listener.onDownloadStartByNetChange(toArray(ids));
            }
        }
    }

    private static long[] toArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    private boolean isNetworkConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    private boolean isNetworkAllowed(DownloadInfo info) {
        NetworkInfo network = activeNetwork();
        if (network == null || !network.isConnected()) {
            return false;
        }
        if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            int types = info.mAllowedNetworkTypes;
            return (types & NETWORK_WIFI) == 0 || (types & NETWORK_MOBILE) != 0;
        }
        return true;
    }

    /** The persisted download records. */
    private static class Store extends SQLiteOpenHelper {
        private static final String TABLE = "downloads";
        private static final List<String> COLUMNS = Arrays.asList("_id", "uri", "_data", "actual_path", "title",
                "visibility", "allowed_network_types", "status", "current_bytes", "total_bytes", "error_msg",
                "request_uri");

        Store(Context context) {
            super(context, "vivo_ic_downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT,"
                    + " actual_path TEXT, title TEXT, visibility INTEGER, allowed_network_types INTEGER,"
                    + " status INTEGER, current_bytes INTEGER, total_bytes INTEGER, error_msg TEXT, request_uri TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private static ContentValues toValues(DownloadInfo info) {
            ContentValues values = new ContentValues();
            values.put("uri", info.mUri);
            values.put("_data", info.mFileName);
            values.put("actual_path", info.mActualPath);
            values.put("title", info.mTitle);
            values.put("visibility", info.mVisibility);
            values.put("allowed_network_types", info.mAllowedNetworkTypes);
            values.put("status", info.mStatus);
            values.put("current_bytes", info.mCurrentBytes);
            values.put("total_bytes", info.mTotalBytes);
            values.put("error_msg", info.mErrorMsg);
            values.put("request_uri", info.mRequestUri);
            return values;
        }

        synchronized long insert(DownloadInfo info) {
            return getWritableDatabase().insert(TABLE, null, toValues(info));
        }

        synchronized void save(DownloadInfo info) {
            getWritableDatabase().update(TABLE, toValues(info), "_id=?", new String[]{String.valueOf(info.mId)});
        }

        synchronized void delete(long id) {
            getWritableDatabase().delete(TABLE, "_id=?", new String[]{String.valueOf(id)});
        }

        synchronized List<Long> queryIds(String column, String value) {
            List<Long> ids = new ArrayList<>();
            if (!COLUMNS.contains(column)) {
                return ids;
            }
            Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"_id"}, column + "=?",
                    new String[]{value}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
            return ids;
        }

        synchronized List<DownloadInfo> loadAll() {
            List<DownloadInfo> list = new ArrayList<>();
            Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    DownloadInfo info = new DownloadInfo();
                    info.mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    info.mUri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
                    info.mFileName = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    info.mActualPath = cursor.getString(cursor.getColumnIndexOrThrow("actual_path"));
                    info.mTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    info.mVisibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
                    info.mAllowedNetworkTypes = cursor.getInt(cursor.getColumnIndexOrThrow("allowed_network_types"));
                    info.mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    info.mCurrentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"));
                    info.mTotalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
                    info.mErrorMsg = cursor.getString(cursor.getColumnIndexOrThrow("error_msg"));
                    info.mRequestUri = cursor.getString(cursor.getColumnIndexOrThrow("request_uri"));
                    list.add(info);
                }
            } finally {
                cursor.close();
            }
            return list;
        }
    }
}
