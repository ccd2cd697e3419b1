/*
 * Downloads one or more URLs into a directory in parallel on a pool of four threads and reports
 * whether the batch succeeded. downloadALlUrls submits one SingleDownloadThread per URL, shuts the
 * pool down, then polls once per second for it to finish, giving up after about a minute. Workers
 * share the outer instance's success flag and error message. A failing worker clears the flag,
 * records its message and shuts the whole pool down, so queued downloads are dropped. A timeout or
 * interrupt returns false with its own message.
 */
package com.evmerel.updater.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

class DownloadThread {
    private static final String TAG = "Updater/WebHelper/Download";
    /**
     * Starts true and is only set false by a worker; nothing here resets it, so a failure stays
     * visible for later calls on the same instance.
     */
    private boolean isDownloadSucceed = true;
    /**
     * Holds the latest failure reason, written by a failing worker, the timeout or an interrupt;
     * it stays empty while nothing fails.
     */
    private String mLogDlErrorMsg = "";

    public String getLogDlErrorMsg() {
        return mLogDlErrorMsg;
    }

    DownloadThread() {
    }

    /**
     * Wraps the single URL in a list so it goes through the same pooled download and wait logic as
     * a batch.
     */
    boolean downloadUrl(String realUrl, String fullPath) {
        ArrayList<String> realUrls = new ArrayList<>();
        realUrls.add(realUrl);
        return downloadALlUrls(realUrls, fullPath);
    }

    public boolean downloadALlUrls(ArrayList<String> realUrls, String fullPath) {
        // At most four downloads run at once; extra URLs queue until a thread frees up.
        ExecutorService mExecutorService = Executors.newFixedThreadPool(4);
        for (String realUrl : realUrls) {
            SingleDownloadThread downloadThread = new SingleDownloadThread(mExecutorService, realUrl, fullPath);
            // A worker that already failed may have shut the pool down; then the remaining URLs
            // are not submitted, and the catch covers a shutdown that lands between this check and
            // execute.
            boolean threadIsShutdown = mExecutorService.isShutdown();
            if (!threadIsShutdown) {
                try {
                    mExecutorService.execute(downloadThread);
                } catch (RejectedExecutionException e) {
                    LogUtils.i(TAG, "The download pool was shut down, skipping remaining urls !");
                    break;
                }
            }
        }

        // shutdown lets queued tasks still run but accepts no new ones, which is the state
        // awaitTermination waits for.
        mExecutorService.shutdown();
        int checkCounts = 0;
        while (true) {
            try {
                // Termination happens both when every download ends and when a failing worker
                // stops the pool, so the flag decides the result.
                if (mExecutorService.awaitTermination(1, TimeUnit.SECONDS)) {
                    if (isDownloadSucceed) {
                        LogUtils.i(TAG, "All download Thread is finished !");
                        return true;
                    }
                    return false;
                } else {
                    // Each timed-out wait adds about one second, so the 61st failed wait, roughly
                    // one minute in, ends the loop.
                    checkCounts++;
                    // 1 minute overtime
                    if (checkCounts > 60) {
                        mExecutorService.shutdownNow();
                        LogUtils.i(TAG, "The time gone over ,but the download thread did not finished !");
                        mLogDlErrorMsg = "checkCounts=" + checkCounts;
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                LogUtils.i(TAG, "The main download thread is interrupted !");
                // Stops the workers so they do not keep writing files after the caller has been
                // told the download failed.
                mExecutorService.shutdownNow();
                mLogDlErrorMsg = "interrupted exception=" + e.getMessage();
                return false;
            }
        }
    }

    /**
     * Trims the URL and keeps the text after its last slash, e.g. "a/b/c.bin" gives "c.bin"; with
     * no slash the whole trimmed string is returned.
     */
    static String getFileNameInUrl(String url) {
        url = url.trim();
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Extends Thread but is only handed to the pool as a Runnable, so its own thread is never
     * started.
     */
    private class SingleDownloadThread extends Thread {
        private ExecutorService threadPool;
        private String url;
        private String savePath;

        SingleDownloadThread(ExecutorService threadPool, String url, String path) {
            super();
            this.threadPool = threadPool;
            this.url = url;
            this.savePath = path;
        }

        public void run() {
            InputStream is = null;
            OutputStream out = null;
            // The file name comes only from the URL's last segment, so two URLs ending in the same
            // name write to the same file.
            String filePath = savePath + "/" + getFileNameInUrl(url);
            File destFile = new File(filePath);
            // Removes an earlier copy first, so if the connection fails before the output opens,
            // no old file remains.
            if (destFile.exists()) {
                destFile.delete();
            }
            try {
                URL tempUrl = new URL(url);
                URLConnection conn = tempUrl.openConnection();
                is = conn.getInputStream();
                // Copies in 1024-byte chunks until read returns -1 at end of stream; a failure
                // midway leaves a partial file.
                byte[] buffer = new byte[1024];
                int len = 0;
                out = new FileOutputStream(filePath);
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                LogUtils.i(TAG, "dl finished");
            } catch (Exception e) {
                LogUtils.e(TAG, "Download thread occurred an error when downloading source :" + url, e);
                isDownloadSucceed = false;
                mLogDlErrorMsg = "download excepiton=" + e.getMessage();
                // Fails the batch fast: queued URLs never start and running workers are
                // interrupted.
                threadPool.shutdownNow();
            } finally {
                // Each stream is closed in its own try, so an error closing the output still lets
                // the input close.
                try{
                    if (out != null) {
                        out.close();
                    }
                }catch (IOException io){
                    LogUtils.e(TAG, "SingleDownloadThread IOException " + io);
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, "SingleDownloadThread close wxception " + e);
                }

            }
            return;
        }
    }
}
