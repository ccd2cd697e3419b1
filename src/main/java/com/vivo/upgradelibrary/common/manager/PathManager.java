/*
 * Decides where upgrade packages are stored and manages the files there, as one process-wide
 * instance. ModuleBridgeManager.initialize passes in the context; getDownloadPath then chooses, on
 * first use, between the shared external folder and the app's private files folder from the ROM
 * flag, API level, system UID, install permission and storage state, and caches the result. Most
 * other methods build on that path: file names from buildFilePath, validity and delete checks that
 * also need mounted storage when the path is external, and SHA-256 checks through Sha256Task.
 * Static helpers copy files, create them with parents and rename patch metadata to apk.
 */
package com.vivo.upgradelibrary.common.manager;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.utils.DeviceInfoUtils;
import com.vivo.upgradelibrary.common.utils.ReflectUtils2;
import com.vivo.upgradelibrary.common.utils.Sha256Task;
import com.vivo.upgradelibrary.common.utils.SystemUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class PathManager {
    /**
     * Null until setContext; while null, getDownloadPath makes no choice and returns the current
     * path as is.
     */
    private Context context;

    /**
     * Empty means not chosen yet; getDownloadPath treats empty as the signal to choose again.
     */
    private String downloadPath = "";

    private PathManager() {
    }

    public static PathManager getInstance() {
        return PathManagerHolder.instance;
    }

    static final class PathManagerHolder {
        static PathManager instance = new PathManager();
    }

    /**
     * The context must be non-null, since getApplicationContext is called on it before anything
     * else.
     */
    public void setContext(Context context) {
        if (context.getApplicationContext() == null) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Forces the shared external folder regardless of the rules in getDownloadPath and without
     * checking that storage is mounted.
     */
    public void refreshDownloadPath() {
        this.downloadPath = getExternalDefaultPath();
    }

    public void setDownloadPath(String path) {
        LogUtil.debug("PathManager", "=============setDownloadPath :" + path + "=============");
        this.downloadPath = path;
    }

    /**
     * Computes only when the path is empty and a context exists; a stored non-empty path is
     * returned unchanged until setDownloadPath or refreshDownloadPath replaces it.
     */
    public String getDownloadPath() {
        if (TextUtils.isEmpty(this.downloadPath) && this.context != null) {
            boolean isSystemUid = SystemUtils.isSystemUid(this.context);
            boolean hasSilentPermission = DeviceInfoUtils.hasInstallPermission(this.context);
            // Chooses between the shared external download folder and the app's private files folder
            boolean useExternalStorage = false;
            // With the ReflectUtils2 ROM flag set, external is chosen below API 24, or from 24 on
            // for a system-UID app without install permission; for example API 30, system UID and
            // no permission gives external.
            if (ReflectUtils2.isVivoRom) {
                if (Build.VERSION.SDK_INT < 24 || (!hasSilentPermission && isSystemUid)) {
                    useExternalStorage = true;
                }
            } else if (Build.VERSION.SDK_INT < 24) {
                useExternalStorage = true;
            } else if (isSystemUid) {
                // On other ROMs from API 24, only a system-UID app whose external root is readable
                // and writable goes external; a non-system app falls through to the private
                // folder.
                if (!isExternalStorageMounted()) {
                    LogUtil.info("PathManager", "initpath , isExternalStorageOK is false");
                    // Returning here leaves downloadPath empty, so the next call runs the whole
                    // choice again instead of caching a fallback.
                    return this.downloadPath;
                }
                useExternalStorage = canWriteExternalStorage();
            }
            if (useExternalStorage) {
                // Every external choice still requires the mounted state; otherwise the empty path
                // is returned uncached, as above.
                if (!isExternalStorageMounted()) {
                    LogUtil.info("PathManager", "initpath , isExternalStorageOK is false");
                    return this.downloadPath;
                }
                this.downloadPath = getExternalDefaultPath();
            } else {
                this.downloadPath = getInternalDefaultPath();
            }
            StringBuilder builder = new StringBuilder();
            builder.append("initpath : ").append(this.downloadPath)
                    .append(" , systemUID is ").append(isSystemUid)
                    .append(" , hasSilentPermission is ").append(hasSilentPermission);
            LogUtil.info("PathManager", builder.toString());
        }
        return this.downloadPath;
    }

    /**
     * Works without a context; e.g. an external root of /storage/emulated/0 gives
     * /storage/emulated/0/Download/upgrade/, whose trailing slash getDownloadFile relies on.
     */
    public static String getExternalDefaultPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().getPath())
                .append("/Download/upgrade/");
        return sb.toString();
    }

    /**
     * Needs setContext first, since it reads the context's files directory directly.
     */
    public String getInternalDefaultPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.context.getFilesDir())
                .append("/Download/upgrade/");
        return sb.toString();
    }

    /**
     * An external path is usable only while storage is mounted; an internal path only has to be
     * non-empty.
     */
    public boolean hasUsablePath() {
        if (isOnExternalStorage()) {
            return isExternalStorageMounted() && !TextUtils.isEmpty(getDownloadPath());
        }
        return !TextUtils.isEmpty(getDownloadPath());
    }

    /**
     * Gives filesDir/downloadopt/uppre- plus the absolute hash of the package name; for "a", whose
     * hashCode is 97, that is uppre-97. Math.abs leaves Integer.MIN_VALUE negative. The file
     * itself is not created.
     */
    public File getPreDownloadFile(String pkgName) {
        if (this.context == null || TextUtils.isEmpty(pkgName)) {
            return null;
        }
        File file = new File(this.context.getFilesDir(), "downloadopt");
        return new File(file, "uppre-" + Math.abs(pkgName.hashCode()));
    }

    /**
     * Plain concatenation, so it depends on the download path ending in a separator; with an empty
     * path the result is a relative file name.
     */
    public File getDownloadFile(String fileName) {
        StringBuilder sb = new StringBuilder();
        sb.append(getDownloadPath()).append(fileName);
        return new File(sb.toString());
    }

    /**
     * The path must name an existing regular file, not a directory, and when the download folder
     * is external the storage must also be mounted.
     */
    public boolean isFileValid(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (isOnExternalStorage()) {
            if (!isExternalStorageMounted() || !file.isFile() || !file.exists()) {
                return false;
            }
            return true;
        } else if (!file.isFile() || !file.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The external check follows the configured download folder, not where filePath itself lies. A
     * failed delete is not reported.
     */
    public void deleteFile(String filePath) {
        if (isOnExternalStorage()) {
            if (isExternalStorageMounted() && isFileValid(filePath)) {
                new File(filePath).delete();
                LogUtil.debug("PathManager", "deleteFile: " + filePath);
            }
        } else if (isFileValid(filePath)) {
            new File(filePath).delete();
            LogUtil.debug("PathManager", "deleteFile: " + filePath);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage, or an exception while reading the
     * state, gives false.
     */
    public static boolean isExternalStorageMounted() {
        try {
            String state = Environment.getExternalStorageState();
            LogUtil.debug("PathManager", "ExternalStorageState: " + state);
            return Environment.MEDIA_MOUNTED.equals(state);
        } catch (Exception e) {
            LogUtil.error("PathManager", "Exception:" + e, e);
            return false;
        }
    }

    /**
     * Calls getDownloadPath, so it may trigger the first path choice; the test is a string prefix
     * match against the external root.
     */
    public boolean isOnExternalStorage() {
        return !TextUtils.isEmpty(getDownloadPath()) && getDownloadPath().startsWith(Environment.getExternalStorageDirectory().getPath());
    }

    public static boolean isPathOnExternalStorage(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith(Environment.getExternalStorageDirectory().getPath());
    }

    public static boolean canWriteExternalStorage() {
        File directory = new File(Environment.getExternalStorageDirectory().getPath());
        return directory.canRead() && directory.canWrite();
    }

    /**
     * Up to API 28 another app (the store) reads the file from shared storage, so an internal file
     * is copied there when storage permission is granted.
     */
    public boolean shouldCopyToExternal() {
        return Build.VERSION.SDK_INT <= 28 && DeviceInfoUtils.hasStoragePermission();
    }

    /**
     * Checks only that the full apk exists, not its hash.
     */
    public boolean isApkDownloaded(String pkgName) {
        return isFileValid(buildFilePath(pkgName, false));
    }

    /**
     * Names carry this app's package name: for host com.example.host, pkgName com.example.host
     * gives <path>com.example.host.apk and pkgName x gives <path>com.example.host_x.apk, or .patch
     * when patchFile is true.
     */
    public String buildFilePath(String pkgName, boolean patchFile) {
        StringBuilder path = new StringBuilder(60);
        path.append(getDownloadPath());
        if (PackageInfoManager.getInstance().getPackageName().equals(pkgName)) {
            path.append(PackageInfoManager.getInstance().getPackageName());
        } else {
            path.append(PackageInfoManager.getInstance().getPackageName());
            path.append("_").append(pkgName);
        }
        if (patchFile) {
            path.append(".patch");
        } else {
            path.append(".apk");
        }
        return path.toString();
    }

    /**
     * Calls Sha256Task.checkSha256 directly and returns its code; null is returned without any
     * check when info is null or path is empty.
     */
    public static String verifyFileSha256(AppUpdateInfo info, String path) {
        String errCode = null;
        if (!(info == null || TextUtils.isEmpty(path))) {
            Sha256Task task = new Sha256Task(Sha256Task.Mode.CHECK_MD5);
            errCode = Sha256Task.checkSha256(path, info.getSha256(), null,
                    PackageInfoManager.getInstance().getSourceDir());
        }
        return errCode;
    }

    /**
     * Asynchronous counterpart of verifyFileSha256 for the downloaded apk: the result reaches
     * listener through the task, and nothing runs when info is null.
     */
    public static void checkDownload(String pkgName, AppUpdateInfo info, Sha256Task.Sha256Callback listener) {
        String path = PathManagerHolder.instance.buildFilePath(pkgName, false);
        LogUtil.debug("PathManager", "checkDownload file");
        if (info != null) {
            if (TextUtils.isEmpty(path)) {
                path = PathManagerHolder.instance.buildFilePath(pkgName, false);
            }
            Sha256Task task = new Sha256Task(Sha256Task.Mode.CHECK_MD5);
            task.setCallback(listener);
            String[] strs = new String[]{path, info.getSha256(), null, PackageInfoManager.getInstance().getSourceDir()};
            // Below API 14 plain execute is used; otherwise the task is submitted to
            // Sha256Task.THREAD_POOL_EXECUTOR.
            if (Build.VERSION.SDK_INT < 14) {
                task.execute(strs);
            } else {
                task.executeOnExecutor(Sha256Task.THREAD_POOL_EXECUTOR, strs);
            }
        }
    }

    /**
     * Deletes each uppre- file in downloadopt except the one named like keep; keeping uppre-97
     * removes uppre-12 but leaves other names alone. Needs both a context and keep.
     */
    public void cleanPurgeableFiles(File keep) {
        if (this.context != null && keep != null) {
            File dir = new File(this.context.getFilesDir(), "downloadopt");
            if (dir.exists() && dir.isDirectory() && dir.listFiles() != null) {
                for (File child : dir.listFiles()) {
                    if (child != null) {
                        String name = child.getName();
                        String keepName = keep.getName();
                        if (name.startsWith("uppre-") && !name.equals(keepName)) {
                            child.delete();
                            LogUtil.debug("PathManager", "cleanPurgeableFiles " + name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parent directories are created first because createNewFile fails without them; an
     * IOException from that call propagates.
     */
    public static void createFileIfAbsent(File file) throws IOException {
        if (file != null && !file.exists()) {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
    }

    /**
     * Creates dest if needed and copies in one transferTo call; exceptions are logged and
     * swallowed, so callers get no failure signal.
     */
    public static void copyFile(File src, File dest) {
        FileInputStream fis;
        FileChannel fcIn = null;
        FileOutputStream fos;
        FileChannel fcOut = null;
        try {
            createFileIfAbsent(dest);
            fis = new FileInputStream(src);
            fcIn = fis.getChannel();
            fos = new FileOutputStream(dest);
            fcOut = fos.getChannel();
            fcIn.transferTo(0, fcIn.size(), fcOut);
        } catch (Exception e) {
            LogUtil.error("PathManager", "Exception:" + e);
        } finally {
            closeChannel(fcIn);
            closeChannel(fcOut);
        }
    }

    private static void closeChannel(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException err) {
                LogUtil.error("PathManager", "Exception:" + err, err);
            }
        }
    }

    /**
     * Recursive: files go through deleteFile, so on unmounted external storage nothing is removed.
     * The result only reports whether dir itself was deleted, which fails while any child remains.
     */
    public boolean deleteDirectory(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        File[] files = dirFile.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    deleteFile(files[i].getAbsolutePath());
                } else {
                    deleteDirectory(files[i].getAbsolutePath());
                }
            }
        }
        return dirFile.delete();
    }

    /**
     * Turns patch metadata into full-apk metadata: patch is cleared and only the final .patch
     * suffix is swapped, so app.patch becomes app.apk.
     */
    public static void toApkInfo(AppUpdateInfo info) {
        if (info != null) {
            info.patch = "";
            if (info.filename != null && info.filename.endsWith(".patch")) {
                StringBuilder builder = new StringBuilder(info.filename);
                builder.replace(builder.lastIndexOf(".patch"), builder.length(), ".apk");
                info.filename = builder.toString();
            }
        }
    }
}
