/*
 * Caches downloadable HTML update-log bundles for two package kinds, "ota_pacakge" (fota) and
 * "vgc_package", one subfolder per version under each kind's cache folder, and builds the URLs a
 * WebView loads to show them. A singleton keeps a per-version download status for each kind in
 * memory, rebuilds it from the "updater" preferences at construction and writes every change back,
 * so a finished download is still known after a restart. getLogHtmlPathAndCacheIt checks whether
 * each version's bundle is present and finished. If one is not, it starts a background download,
 * hash check and unzip, then returns an online log URL from getBaseLogUrl, which
 * getLogUrlCustomize extends with display parameters. Other methods build local paths, prune
 * folders of versions that are not installed, and read parsed log text from preferences or the
 * bundle's data.js.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.UpdateLogInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.cota.CotaUtils;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.worker.HeavyWorker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WebHelper {
    private static final String TAG = "Updater/WebHelper";
    private static WebHelper sInstance;
    private Context mContext;
    public static final String KEY_FOTA_UPDATE_LOG = "update_log";
    public static final String KEY_SVG_UPDATE_LOG = "svg_update_log";
    private static String sOldRootFolderDot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cache/.SystemUpdater/LogCache/";
    private static String sOldRootFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cache/SystemUpdater/LogCache/";
    /**
     * Set by initLogCacheDir each time the singleton is built; callers append the version string
     * directly to it to form a version folder, and then "/index/..." inside that folder.
     */
    private static String sFotaLogCacheFolder;
    private static String sVgcLogCacheFolder;
    /**
     * Maps a version string to its fota bundle status; read and written only through the
     * synchronized status methods, which also mirror it to preferences.
     */
    private HashMap<String, LogDownloadStatus> mFotaLogDownloadStatusRecords;
    private HashMap<String, LogDownloadStatus> mVgcLogDownloadStatusRecords;
    /**
     * hasSDSufficientCapacity compares against the same value written as a literal.
     */
    private static final int SD_MIN_SIZE = 10000000;
    private static final String DOWNLOAD_STATUS_IN_PREFERENCE = "res_download_is_end";
    private static final String VGC_DOWNLOAD_STATUS_IN_PREFERENCE = "vgc_res_download_is_end";
    /**
     * Set by refreshLogCache when a cached bundle for an already known version has to be replaced;
     * the next successful unzip passes it to CommonUtils.setsNeedClearLogCache and then clears it.
     */
    private static boolean isLogRefreshed = false;

    /**
     * The class stores only DOWNLOADING and DOWNLOAD_FINISH; DOWNLOAD_NOT_START is what
     * getLogDownloadStatus returns for a version with no record.
     */
    private enum LogDownloadStatus {
        DOWNLOADING, DOWNLOAD_FINISH, DOWNLOAD_NOT_START
    }

    /**
     * The maps must exist before initLogDownloadStatusRecords runs, because it fills them through
     * recordLogDownloadStatus.
     */
    private WebHelper(Context context) {
        mFotaLogDownloadStatusRecords = new HashMap<>();
        mVgcLogDownloadStatusRecords = new HashMap<>();
        mContext = context;
        initLogDownloadStatusRecords();
        initLogCacheDir();
    }

    private void initLogCacheDir() {
        sFotaLogCacheFolder = CommonUtils.getUpdaterLogDataDirectory(mContext.getApplicationContext(), "ota_pacakge");
        sVgcLogCacheFolder = CommonUtils.getUpdaterLogDataDirectory(mContext.getApplicationContext(), "vgc_package");
    }

    /**
     * The first call stores the application context, so the singleton never holds an Activity;
     * later calls ignore their argument and return the same instance.
     */
    public synchronized static WebHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WebHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private String getsLogCacheFolder() {
        return sFotaLogCacheFolder;
    }

    private String getsVgcLogCacheFolder() {
        return sVgcLogCacheFolder;
    }

    /**
     * The bundle counts as present when its index/index.html exists. Any kind other than
     * "vgc_package" is checked in the fota folder.
     */
    private boolean judgeVersionLogIntegrity(String packagePath, String version) {
        String filePath = sFotaLogCacheFolder + version + "/index/index.html";
        String h5IndexPath;
        if ("vgc_package".equals(packagePath)) {
            h5IndexPath = sVgcLogCacheFolder + version + "/index/index.html";
        } else {
            h5IndexPath = filePath;
        }
        return new File(h5IndexPath).exists();
    }

    /**
     * Strictly greater than 10000000, in whatever unit CommonUtils.getSdcardAvailableSize reports.
     */
    private boolean hasSDSufficientCapacity() {
        return 10000000L < CommonUtils.getSdcardAvailableSize();
    }

    /**
     * Clears all three traces of a version: the parsed log in preferences, the status record with
     * its preference flag, and the bundle folder. A kind other than "ota_pacakge" resolves to the
     * vgc folder here.
     */
    public void deleteUpdateLog(final String packagePath, final String version) {
        PrefsUtils.deleteUpdateLogInfo(mContext, packagePath, version);
        deleteLogDownloadRecord(packagePath, version);
        IOUtils.deleteFile(getH5FilePath(packagePath, version));
    }

    /**
     * Keeps only the folder of the installed fota version and the folder of the installed vgc
     * version; every other version folder is removed.
     */
    public void deleteUselessVersionH5() {
        deleteUselessVersionH5Except("ota_pacakge", VersionUtils.getSoftVersion());
        deleteUselessVersionH5Except("vgc_package", VersionUtils.getVgcSoftVersion());
    }

    /**
     * Runs on a worker thread. Each subfolder name of the kind's cache folder is compared with the
     * kept versions, and each one not listed is removed through deleteUpdateLog, which also clears
     * its records. For example, with folders "1.0" and "2.0" and versions {"2.0"}, only "1.0" is
     * deleted; with no versions given, every folder is deleted. An unknown kind does nothing.
     */
    public void deleteUselessVersionH5Except(final String packagePath, final String... versions) {
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            public void run() {
                File rootFolder = null;
                if ("ota_pacakge".equals(packagePath)) {
                    rootFolder = new File(WebHelper.getInstance(mContext).getsLogCacheFolder());
                } else if ("vgc_package".equals(packagePath)) {
                    rootFolder = new File(WebHelper.getInstance(mContext).getsVgcLogCacheFolder());
                }
                if (rootFolder == null) {
                    return;
                }
                // list() returns null when the folder does not exist or is not a directory, so a
                // missing cache folder is skipped.
                String[] versionList = rootFolder.list();
                if (versionList != null) {
                    for (String folder : versionList) {
                        boolean contains = false;
                        String[] folderArray = versions;
                        int len = folderArray.length;

                        int i = 0;
                        while (true) {
                            if (i >= len) {
                                break;
                            }

                            String isNeedSave = folderArray[i];
                            if (folder.equals(isNeedSave)) {
                                contains = true;
                                break;
                            }

                            ++i;
                        }

                        if (!contains) {
                            LogUtils.i("Updater/WebHelper", "delete oldVersion folder: " + folder);
                            deleteUpdateLog(packagePath, folder);
                        }
                    }
                }

            }
        });
    }

    /**
     * True only when index.html exists and the status is DOWNLOAD_FINISH. A missing index also
     * wipes the version's records and folder, so a download left half-written is reset. An index
     * that exists while the status is still DOWNLOADING returns false and is left alone.
     */
    public boolean isVersionLogExist(String packagePath, String version) {
        boolean judgePass = judgeVersionLogIntegrity(packagePath, version);
        if (!judgePass) {
            deleteUpdateLog(packagePath, version);
            return false;
        } else {
            LogDownloadStatus downloadStatus = getLogDownloadStatus(packagePath, version);
            return downloadStatus == LogDownloadStatus.DOWNLOAD_FINISH;
        }
    }

    /**
     * Returns true only when COTA is enabled, the version is non-empty, the COTA standard is
     * non-empty and not "N", VersionUtils.iSVgc() holds, and a current COTA version is set. The
     * exception is a COTA status of "1" with an online log URL already saved for the spliced key,
     * which returns false.
     */
    public boolean hasCotaEntrance(String packagePath, String version) {
        String currentCotaStandard = CotaUtils.getCotaStandard();
        if (CotaUtils.isCotaEnabled() && !TextUtils.isEmpty(version) && !TextUtils.isEmpty(currentCotaStandard) && !"N".equals(currentCotaStandard)) {
            if (!VersionUtils.iSVgc()) {
                return false;
            } else {
                String currentCotaVersion = CotaUtils.getCotaCurrentVersion();
                String currentCotaStatus = CotaUtils.getCotaStatus();
                if ("1".equals(currentCotaStatus) && isVersionLogOnlineUrlExist(VersionUtils.getVersionSplice(packagePath, version))) {
                    return false;
                } else {
                    return !TextUtils.isEmpty(currentCotaVersion);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true as soon as the cached version folder and its index.html are found, before the
     * background copy into the fota folder has finished. Only a successful copy removes the parent
     * of logCachePath and marks the version finished. For example, the parent of
     * "/x/cache/LogCache/" is "/x/cache".
     */
    private boolean copyLogToPackageCatorgyIfExist(final String logCachePath, final String version) {
        if (IOUtils.isFileExist(logCachePath + version) && IOUtils.isFileExist(logCachePath + version + "/index/index.html")) {
            SimpleScheduler.runOnWorkerThread(new Runnable() {
                public void run() {
                    boolean copySuccess = IOUtils.folderCopy(logCachePath + version + "/", sFotaLogCacheFolder + version + "/");
                    if (copySuccess) {
                        String dirPath = (new File(logCachePath)).getParent();
                        if (dirPath != null) {
                            IOUtils.deleteFile(dirPath);
                        }

                        recordLogDownloadStatus("ota_pacakge", version, LogDownloadStatus.DOWNLOAD_FINISH);
                    }

                }
            });
            return true;
        } else {
            return false;
        }
    }

    public boolean isVersionLogDownloading(String packagePath, String version) {
        LogDownloadStatus downloadStatus = getLogDownloadStatus(packagePath, version);
        return downloadStatus == LogDownloadStatus.DOWNLOADING;
    }

    /**
     * "ota_pacakge" gives the fota index path; any other kind gives the vgc one.
     */
    public String getH5IndexFilePath(String packagePath, String version) {
        return "ota_pacakge".equals(packagePath) ? getNewH5IndexFilePath(version) : sVgcLogCacheFolder + version + "/index/index.html";
    }

    /**
     * "vgc_package" gives the vgc data.js path; any other kind gives the fota one.
     */
    public String getDataJsFilePath(String packagePath, String version) {
        return "vgc_package".equals(packagePath) ? sVgcLogCacheFolder + version + "/index/data.js" : sFotaLogCacheFolder + version + "/index/data.js";
    }

    public String getH5FilePath(String packagePath, String version) {
        return "ota_pacakge".equals(packagePath) ? getNewH5FilePath(version) : sVgcLogCacheFolder + version;
    }

    private String getNewH5IndexFilePath(String version) {
        return sFotaLogCacheFolder + version + "/index/index.html";
    }

    private String getNewH5DataJsFilePath(String version) {
        return sFotaLogCacheFolder + version + "/index/data.js";
    }

    private String getNewH5FilePath(String version) {
        return sFotaLogCacheFolder + version;
    }

    /**
     * Returns "" when external storage is not in the "mounted" state or when both infos are null.
     * Otherwise it always returns the online URL from getBaseLogUrl with autoRecord true, which
     * also saves that URL, whether or not a download starts.
     */
    public String getLogHtmlPathAndCacheIt(UpdateInfo2 fotaUpdateInfo, UpdateInfo2 vgcUpdateInfo) {
        boolean isSDCardMounted = Environment.getExternalStorageState().equals("mounted");
        // Read before the existence checks, and used only when one of the bundles is missing.
        boolean isSDCapacitySufficient = hasSDSufficientCapacity();
        if (!isSDCardMounted) {
            LogUtils.e("Updater/WebHelper", "Don't cache ,for SD card no mount");
            return "";
        } else if (fotaUpdateInfo == null && vgcUpdateInfo == null) {
            return "";
        } else {
            boolean fotaVersionExist = false;
            if (fotaUpdateInfo != null) {
                // isVersionLogExist may delete a half-written bundle as a side effect.
                fotaVersionExist = isVersionLogExist("ota_pacakge", fotaUpdateInfo.getVersion());
            }

            boolean vgcVersionExist = false;
            if (vgcUpdateInfo != null) {
                vgcVersionExist = isVersionLogExist("vgc_package", vgcUpdateInfo.getVersion());
            }

            boolean isVersionLogExist;
            // False when any info that was passed lacks a finished bundle. For example, a finished
            // fota bundle with a null vgc info gives true, and no download starts.
            if (fotaUpdateInfo != null && !fotaVersionExist || vgcUpdateInfo != null && !vgcVersionExist) {
                isVersionLogExist = false;
            } else {
                isVersionLogExist = true;
            }

            LogUtils.i("Updater/WebHelper", "fotaUpdateInfo: " + fotaUpdateInfo + " , vgcUpdateInfo: " + vgcUpdateInfo);
            LogUtils.i("Updater/WebHelper", "fotaVersionExst: " + fotaVersionExist + " , vgcVersionExist: " + vgcVersionExist);
            if (!isVersionLogExist) {
                if (!isSDCapacitySufficient) {
                    LogUtils.e("Updater/WebHelper", "Don't cache ,for SD card has not enough storage!");
                    return getBaseLogUrl(fotaUpdateInfo, vgcUpdateInfo, true);
                }

                // Returns at once; the downloads run in the background, so the returned URL points
                // online even on the call that starts caching.
                downloadH5(fotaUpdateInfo, vgcUpdateInfo);
            }

            return getBaseLogUrl(fotaUpdateInfo, vgcUpdateInfo, true);
        }
    }

    /**
     * With autoRecord true, the URL uses the server log URLs and is saved per version. With false,
     * it uses local index.html and data.js paths and saves nothing. The vgc part counts only when
     * the argument is a VgcUpdateInfo. The log version comes from the fota UpdateInfo, else from
     * the VgcUpdateInfo, and defaults to 1.
     */
    public String getBaseLogUrl(UpdateInfo2 fotaUpdateInfo, UpdateInfo2 vgcUpdateInfo, boolean autoRecord) {
        VgcUpdateInfo vgcUpdateInfo2 = null;
        if (vgcUpdateInfo != null && vgcUpdateInfo instanceof VgcUpdateInfo) {
            vgcUpdateInfo2 = (VgcUpdateInfo) vgcUpdateInfo;
        }

        int versionCode = 1;
        if (fotaUpdateInfo instanceof UpdateInfo) {
            versionCode = ((UpdateInfo) fotaUpdateInfo).getLogVer();
        } else if (vgcUpdateInfo instanceof VgcUpdateInfo) {
            versionCode = ((VgcUpdateInfo) vgcUpdateInfo).getLogVer();
        }

        String baseLogUrl = null;
        String versionShow = "";
        String fullVersion = "";
        long fileSize = 0L;
        if (fotaUpdateInfo != null && vgcUpdateInfo2 != null) {
            // Both kinds: the fota page is shown and given the vgc data through datalink, for
            // example "<fotaLogUrl>?bgcolor=transparent&datalink=<vgcH5Link>". The size shown is
            // the sum of both package lengths.
            baseLogUrl = (autoRecord ? fotaUpdateInfo.getLogUrl() : getH5IndexFilePath("ota_pacakge", fotaUpdateInfo.getVersion())) + "?bgcolor=transparent&datalink=" + (autoRecord ? vgcUpdateInfo2.getH5Link() : getDataJsFilePath("vgc_package", vgcUpdateInfo2.getVersion()));
            String vgcVersion = VersionUtils.isNewBuildVersion() ? vgcUpdateInfo2.getVersionShow() : vgcUpdateInfo2.getVersion();
            versionShow = vgcVersion;
            fullVersion = VersionUtils.getVersionSplice(fotaUpdateInfo.getVersion(), vgcUpdateInfo2.getVersion());
            fileSize = fotaUpdateInfo.getFileLength() + vgcUpdateInfo2.getFileLength();
        } else if (fotaUpdateInfo != null) {
            baseLogUrl = (autoRecord ? fotaUpdateInfo.getLogUrl() : getH5IndexFilePath("ota_pacakge", fotaUpdateInfo.getVersion())) + "?bgcolor=transparent";
            versionShow = "";
            fullVersion = VersionUtils.getVersionSplice(fotaUpdateInfo.getVersion(), null);
            fileSize = fotaUpdateInfo.getFileLength();
        } else if (vgcUpdateInfo2 != null) {
            baseLogUrl = (autoRecord ? vgcUpdateInfo2.getLogUrl() : getH5IndexFilePath("vgc_package", vgcUpdateInfo2.getVersion())) + "?bgcolor=transparent";
            if (VersionUtils.isNewBuildVersion()) {
                versionShow = vgcUpdateInfo2.getVersionShow();
            } else {
                versionShow = vgcUpdateInfo2.getVersion();
            }
            // The three-argument splice also takes the vgc display version.
            fullVersion = VersionUtils.getVersionSplice(null, vgcUpdateInfo2.getVersion(), vgcUpdateInfo2.getVersionShow());
            fileSize = vgcUpdateInfo2.getFileLength();
        }
        UpdateInfo availableUpdate1 = DownloadInfoManager.getInstance(mContext).getAvailableUpdate();
        VgcUpdateInfo availableUpdate2 = DownloadInfoManager.getInstance(mContext).getAvailableVgcUpdate();
        // Subtracts the hang bytes that DownloadInfoManager reports for a kind, but only when it
        // also holds an available update of that kind.
        if (fotaUpdateInfo != null && availableUpdate1 != null) {
            fileSize -= DownloadInfoManager.getInstance(mContext).getHangBytes("ota_pacakge");
        }
        if (vgcUpdateInfo2 != null && availableUpdate2 != null) {
            fileSize -= DownloadInfoManager.getInstance(mContext).getHangBytes("vgc_package");
        }
        // Appends "&logHead=<system version>_<full version>(<formatted size>)".
        baseLogUrl = baseLogUrl + "&logHead=" + VersionUtils.getSystemVersion() + "_" + fullVersion + "(" + CommonUtils.getPackageSize(fileSize) + ")";
        if (autoRecord) {
            // Saved under the full version and, when present, under the display version, so
            // isVersionLogOnlineUrlExist finds the URL by either key.
            saveOnlineLogUrl(fullVersion, baseLogUrl, versionCode);
            if (!TextUtils.isEmpty(versionShow)) {
                saveOnlineLogUrl(versionShow, baseLogUrl, versionCode);
            }
        }

        // The file_size parameter is a separate value: the size stored under "log_note_file_size_"
        // plus the full version, with a default of 300000000, formatted by
        // CommonUtils.getPackageSize.
        baseLogUrl = getLogUrlCustomize(baseLogUrl, versionCode, CommonUtils.getPackageSize(PrefsUtils.getLong(mContext, "log_note_file_size_" + fullVersion, 300000000L)));
        return baseLogUrl;
    }

    /**
     * Before storing, removes each saved "log_online_url_ver_" key that StringUtils.stringContains
     * does not match against the new version, the installed full version, the installed fota
     * version or the installed vgc version. This keeps the stored URLs limited to relevant
     * versions. The log version is one global value, overwritten by each call.
     */
    private void saveOnlineLogUrl(String version, String url, int logVer) {
        String currentVersion = VersionUtils.getSoftVersion();
        String currentVgcVersion = VersionUtils.getVgcSoftVersion();
        String currentFullVersion = VersionUtils.getVersionSplice(currentVersion, currentVgcVersion);
        Map sharedPreferences = PrefsUtils.getAll(mContext, "updater");

        for (Object o : sharedPreferences.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key;
            if ((key = (String) entry.getKey()) != null && key.startsWith("log_online_url_ver_")) {
                LogUtils.d("Updater/WebHelper", "key:" + key + ", version:" + version + "currentVersion:" + currentFullVersion);
                if (!StringUtils.stringContains(key, version) && !StringUtils.stringContains(key, currentFullVersion) && !StringUtils.stringContains(key, currentVersion) && !StringUtils.stringContains(key, currentVgcVersion)) {
                    PrefsUtils.removePrefs(mContext, key);
                }
            }
        }

        PrefsUtils.putStringApply(mContext, "log_online_url_ver_" + version, url);
        PrefsUtils.putInt(mContext, "webView_log_version", logVer);
    }

    /**
     * Appends the query parameters in a fixed order. Notes are shown only when
     * CommonUtils.isWebViewShowNotes() holds and the log version is at least 2, so a log version
     * of 1 always gives isShowNotes=0.
     */
    public String getLogUrlCustomize(String logUrl, int fotaLogVer, String fileSize) {
        String customizeUrl = logUrl;
        String language = LanguageUtils.matchLanguage(mContext);
        customizeUrl = customizeUrl + "&language=" + language;
        boolean isDarkMode = CommonUtils.isDarkMode(mContext);
        customizeUrl = customizeUrl + "&isdarkmode=" + (isDarkMode ? 1 : 0);
        customizeUrl = customizeUrl + "&version=" + CommonUtils.getLogStyleVersion();
        customizeUrl = customizeUrl + "&version_new=" + CommonUtils.getLogStyleVersion();
        boolean isShowNotes = CommonUtils.isWebViewShowNotes() && fotaLogVer >= 2;
        customizeUrl = customizeUrl + "&isShowNotes=" + (isShowNotes ? 1 : 0);
        customizeUrl = customizeUrl + "&isShowSuperLink=1";
        customizeUrl = customizeUrl + "&file_size=" + fileSize;
        String countryRegion = VersionUtils.getCountryRegion();
        customizeUrl = customizeUrl + "&cy=" + countryRegion;
        LogUtils.encryptStringLog(mContext, "Updater/WebHelper", "log Url: ", customizeUrl);
        return customizeUrl;
    }

    /**
     * Builds a local file URL for the installed versions. The fota page is preferred over the vgc
     * page, and null is returned when neither bundle is finished. Both isVersionLogExist calls may
     * delete a half-written bundle.
     */
    public String getCurrentVersionLogUrl(String fullFotaVerion, String fotaVersion, String vgcVersion) {
        boolean isFotaLogExist = isVersionLogExist("ota_pacakge", fotaVersion);
        boolean isVgcLogExist = isVersionLogExist("vgc_package", vgcVersion);
        LogUtils.d(TAG, "isFotaLogExist: " + isFotaLogExist + ", isVgcLogExist: " + isVgcLogExist);
        LogUtils.d(TAG, "fullFotaVerion: " + fullFotaVerion + "fotaVersion: " + fotaVersion + ", vgcVersion: " + vgcVersion);
        String baseLogUrl = null;
        String url;
        if (isFotaLogExist) {
            url = getH5IndexFilePath("ota_pacakge", fotaVersion);
            baseLogUrl = url;
        } else if (isVgcLogExist) {
            url = getH5IndexFilePath("vgc_package", vgcVersion);
            baseLogUrl = url;
        }

        if (baseLogUrl == null) {
            return null;
        } else {
            String logUrl;
            // Four ways to start the query: a non-export build, a vgc device, a finished fota
            // bundle whose installed-version data.js exists, and a title fallback.
            if (!ConstantsUtils.ISEXPORT) {
                logUrl = baseLogUrl + "?language=" + LanguageUtils.matchLanguage(mContext) + "&logHead=" + VersionUtils.getVersionSplice(fullFotaVerion, vgcVersion);
            } else if (VersionUtils.iSVgc()) {
                baseLogUrl = baseLogUrl + "?language=" + LanguageUtils.matchLanguage(mContext);
                baseLogUrl = baseLogUrl + "&logHead=" + VersionUtils.getVersionSplice(fullFotaVerion, vgcVersion);
                logUrl = baseLogUrl;
            } else if (isFotaLogExist && IOUtils.isFileExist(getInstance(mContext).getH5FilePath("ota_pacakge", VersionUtils.getSoftVersion() + "/index/data.js"))) {
                baseLogUrl = baseLogUrl + "?language=" + LanguageUtils.matchLanguage(mContext);
                baseLogUrl = baseLogUrl + "&logHead=" + fullFotaVerion;
                logUrl = baseLogUrl;
            } else {
                // The title string is followed directly by the full fota version, with no
                // separator.
                baseLogUrl = baseLogUrl + "?logtitle=" + mContext.getResources().getString(R.string.up_title);
                baseLogUrl = baseLogUrl + fullFotaVerion;
                logUrl = baseLogUrl;
            }

            logUrl = logUrl + "&bgcolor=transparent";
            // The vgc data is linked into the fota page only when both bundles are finished.
            if (isFotaLogExist && isVgcLogExist) {
                logUrl = logUrl + "&datalink=" + getDataJsFilePath("vgc_package", vgcVersion);
            }

            return logUrl;
        }
    }

    /**
     * Rebuilds both status maps from preferences. Only flags that are true are restored, as
     * DOWNLOAD_FINISH; false flags are skipped, so those versions read as DOWNLOAD_NOT_START. Each
     * restore writes true back through recordLogDownloadStatus. A value under these prefixes that
     * is not a Boolean throws ClassCastException.
     */
    private synchronized void initLogDownloadStatusRecords() {
        Map sharedPreferences = PrefsUtils.getAll(mContext, "updater");

        for (Object o : sharedPreferences.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String logInfo = "Key = " + (String) entry.getKey() + ", Value = " + entry.getValue();
            LogUtils.encryptStringLog(mContext, "Updater/WebHelper", "sp values: ", logInfo);
            String version;
            // Keys of the vgc form begin with "vgc_", so they never match this prefix and the two
            // branches are exclusive. For example, "res_download_is_end_1.2" yields version "1.2".
            if (((String) entry.getKey()).startsWith("res_download_is_end")) {
                version = ((String) entry.getKey()).replace("res_download_is_end_", "");
                if ((Boolean) entry.getValue()) {
                    recordLogDownloadStatus("ota_pacakge", version, LogDownloadStatus.DOWNLOAD_FINISH);
                }
            } else if (((String) entry.getKey()).startsWith("vgc_res_download_is_end")) {
                version = ((String) entry.getKey()).replace("vgc_res_download_is_end_", "");
                if ((Boolean) entry.getValue()) {
                    recordLogDownloadStatus("vgc_package", version, LogDownloadStatus.DOWNLOAD_FINISH);
                }
            }
        }

    }

    /**
     * An unknown kind, or a version with no record, gives DOWNLOAD_NOT_START.
     */
    private synchronized LogDownloadStatus getLogDownloadStatus(String packagePath, String version) {
        if ("ota_pacakge".equals(packagePath)) {
            return mFotaLogDownloadStatusRecords.containsKey(version) ? mFotaLogDownloadStatusRecords.get(version) : LogDownloadStatus.DOWNLOAD_NOT_START;
        } else {
            return "vgc_package".equals(packagePath) ? (mVgcLogDownloadStatusRecords.containsKey(version) ? mVgcLogDownloadStatusRecords.get(version) : LogDownloadStatus.DOWNLOAD_NOT_START) : LogDownloadStatus.DOWNLOAD_NOT_START;
        }
    }

    /**
     * Any status other than DOWNLOAD_FINISH is saved as false, which is not restored after a
     * restart. Calls with an unknown kind are ignored.
     */
    private synchronized void recordLogDownloadStatus(String packagePath, String version, LogDownloadStatus status) {
        if ("ota_pacakge".equals(packagePath)) {
            mFotaLogDownloadStatusRecords.put(version, status);
            if (status == LogDownloadStatus.DOWNLOAD_FINISH) {
                PrefsUtils.putBoolean(mContext, "res_download_is_end_" + version, true);
            } else {
                PrefsUtils.putBoolean(mContext, "res_download_is_end_" + version, false);
            }
        } else if ("vgc_package".equals(packagePath)) {
            mVgcLogDownloadStatusRecords.put(version, status);
            if (status == LogDownloadStatus.DOWNLOAD_FINISH) {
                PrefsUtils.putBoolean(mContext, "vgc_res_download_is_end_" + version, true);
            } else {
                PrefsUtils.putBoolean(mContext, "vgc_res_download_is_end_" + version, false);
            }
        }

    }

    /**
     * Removes both the in-memory record and the preference flag, so the version reads
     * DOWNLOAD_NOT_START afterwards.
     */
    private synchronized void deleteLogDownloadRecord(String packagePath, String version) {
        if ("ota_pacakge".equals(packagePath)) {
            if (mFotaLogDownloadStatusRecords.containsKey(version)) {
                mFotaLogDownloadStatusRecords.remove(version);
            }

            PrefsUtils.removePrefs(mContext, "res_download_is_end_" + version);
        } else if ("vgc_package".equals(packagePath)) {
            if (mVgcLogDownloadStatusRecords.containsKey(version)) {
                mVgcLogDownloadStatusRecords.remove(version);
            }

            PrefsUtils.removePrefs(mContext, "vgc_res_download_is_end_" + version);
        }

    }

    /**
     * Checks each bundle again and queues a download for each one missing. The vgc bundle is
     * skipped when APIVersionUtils.isOcean() holds. The cookie clearing runs on a separate thread,
     * so it is not ordered against the queued downloads.
     */
    private void downloadH5(UpdateInfo2 fotaUpdateInfo, UpdateInfo2 vgcUpdateInfo) {
        boolean clearCache = false;
        if (fotaUpdateInfo != null && !isVersionLogExist("ota_pacakge", fotaUpdateInfo.getVersion())) {
            downloadLogFromServer("ota_pacakge", fotaUpdateInfo.getVersion(), fotaUpdateInfo.getLogZip(), fotaUpdateInfo.getLogVerfyValue(), sFotaLogCacheFolder, fotaUpdateInfo.getLogVerfyType());
            clearCache = true;
        }

        if (vgcUpdateInfo != null && !APIVersionUtils.isOcean() && !isVersionLogExist("vgc_package", vgcUpdateInfo.getVersion())) {
            downloadLogFromServer("vgc_package", vgcUpdateInfo.getVersion(), vgcUpdateInfo.getLogZip(), vgcUpdateInfo.getLogVerfyValue(), sVgcLogCacheFolder, vgcUpdateInfo.getLogVerfyType());
            clearCache = true;
        }

        if (clearCache) {
            SimpleScheduler.runOnWorkerThread(new Runnable() {
                public void run() {
                    CookieManager.getInstance().removeSessionCookies((ValueCallback) null);
                    CookieManager.getInstance().removeAllCookies((ValueCallback) null);
                    CookieManager.getInstance().flush();
                }
            });
        }

    }

    /**
     * Runs on the heavy worker. Marking DOWNLOADING first makes isVersionLogDownloading true, and
     * keeps isVersionLogExist false until the unzip succeeds. The old version folder and index
     * folder are removed before the archive is fetched into the index folder.
     */
    private void downloadLogFromServer(final String packagePath, final String version, final String logUrl, final String logZipEncryptValue, final String orginRootDirectory, final int encryptType) {
        HeavyWorker.postHeavy(new Runnable() {
            public void run() {
                recordLogDownloadStatus(packagePath, version, LogDownloadStatus.DOWNLOADING);
                if ("ota_pacakge".equals(packagePath)) {
                    IOUtils.deleteFile(new File(sFotaLogCacheFolder + version));
                } else if ("vgc_package".equals(packagePath)) {
                    IOUtils.deleteFile(new File(sVgcLogCacheFolder + version));
                }

                boolean isSDCapacitySufficient = hasSDSufficientCapacity();
                // Low space is only reported here; the download below is skipped when the check
                // fails.
                LogUtils.check(isSDCapacitySufficient, "space is not enough is download resources!");
                String rootDirectory = orginRootDirectory + version + "/index";
                IOUtils.deleteFile(new File(rootDirectory));
                (new File(rootDirectory)).mkdirs();
                DownloadThread downloadThread = new DownloadThread();
                LogUtils.encryptStringLog(mContext, "Updater/WebHelper", "dl h5: ", "version: " + version + "; url: " + logUrl + "; encryptValue: " + logZipEncryptValue);
                if (isSDCapacitySufficient && downloadThread.downloadUrl(logUrl, rootDirectory)) {
                    // The archive is saved under the file name taken from its URL, inside the
                    // index folder.
                    File fileTemp = new File(rootDirectory + "/" + DownloadThread.getFileNameInUrl(logUrl));
                    boolean isLegal;
                    // Type 1 checks a SHA-256 digest; any other type checks MD5.
                    if (encryptType == 1) {
                        Sha256Utils sha256 = new Sha256Utils();
                        isLegal = sha256.checkCompleteness(logZipEncryptValue, fileTemp.getAbsolutePath());
                    } else {
                        MD5Utils md5 = new MD5Utils();
                        isLegal = md5.checkCompleteness(logZipEncryptValue, fileTemp.getAbsolutePath());
                    }

                    LogUtils.check(isLegal, "H5 resource encrypt check failed!");
                    // When the digest does not match, nothing is unzipped and the status stays
                    // DOWNLOADING. Once the archive is removed, a later isVersionLogExist finds no
                    // index.html and clears the records.
                    if (isLegal) {
                        try {
                            boolean upZipResult = upZipFile(fileTemp, rootDirectory);
                            if (upZipResult) {
                                recordLogDownloadStatus(packagePath, version, LogDownloadStatus.DOWNLOAD_FINISH);
                                // Hands over whether this bundle replaced a stale one, then resets
                                // the flag for the next download.
                                CommonUtils.setsNeedClearLogCache(isLogRefreshed);
                                isLogRefreshed = false;
                            } else {
                                // A rejected or partly written archive clears the version
                                // entirely, so the next request downloads it again.
                                deleteUpdateLog(packagePath, version);
                            }
                        } catch (Exception e) {
                            LogUtils.e("Updater/WebHelper", "upXipFile failed!", e);
                        }
                    }

                    // The archive is removed whether the check and unzip passed or not; only the
                    // extracted files stay.
                    IOUtils.deleteFile(fileTemp);
                } else {
                    deleteUpdateLog(packagePath, version);
                }

            }
        });
    }

    /**
     * Extracts the entries in archive order into folderPath. Returns true only when every entry
     * was written. It returns false at the first entry with a ".." path part, at the first write
     * error, or on any other exception. Entries written before a failure stay on disk, and the
     * ZipFile is closed in every case.
     */
    private boolean upZipFile(File zipFile, String folderPath) {
        ZipFile zf = null;

        try {
            zf = new ZipFile(zipFile);
            Enumeration<?> entries = zf.entries();
            byte[] buffer = new byte[1024];

            // The outer loop runs only once; it ends with the return after all entries.
            while (true) {
                while (entries.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) entries.nextElement();
                    if (hasParentReference(ze.getName())) {
                        LogUtils.e("Updater/WebHelper", "invalid zip entry: " + ze.getName());
                        return false;
                    }
                    if (ze.isDirectory()) {
                        LogUtils.d("Updater/WebHelper", "ze.getName() = " + ze.getName());
                        String dirstr = folderPath + "/" + ze.getName();
                        // Re-decode the entry name as GB2312
                        dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
                        LogUtils.d("Updater/WebHelper", "str = " + dirstr);
                        File f = new File(dirstr);
                        // mkdir creates only the last directory level; file entries create their
                        // own parents through getRealFileName.
                        f.mkdir();
                    } else {
                        LogUtils.d("Updater/WebHelper", "ze.getName() = " + ze.getName());
                        OutputStream os = null;
                        InputStream is = null;

                        try {
                            // getRealFileName creates the parent directories first, since
                            // FileOutputStream does not.
                            os = new BufferedOutputStream(new FileOutputStream(getRealFileName(folderPath + "/", ze.getName())));
                            is = new BufferedInputStream(zf.getInputStream(ze));

                            while (true) {
                                int count;
                                if ((count = is.read(buffer, 0, 1024)) == -1) {
                                    break;
                                }

                                os.write(buffer, 0, count);
                            }
                        } catch (IOException e) {
                            LogUtils.e("Updater/WebHelper", "upZipFile", e);
                            boolean entryResult = false;
                            return entryResult;
                        } finally {
                            CommonUtils.closeStream(os);
                            CommonUtils.closeStream(is);
                        }
                    }
                }

                boolean unzipResult = true;
                return unzipResult;
            }
        } catch (Exception e3) {
            LogUtils.e("Updater/WebHelper", "upZipFile", e3);
        } finally {
            CommonUtils.closeStream(zf);
        }

        return false;
    }

    /**
     * A null name counts as unsafe. Backslashes are treated as separators, so "a/../b" and
     * "a\..\b" are rejected, while "a..b/c" is accepted because no part is exactly "..".
     */
    private static boolean hasParentReference(String entryName) {
        if (entryName == null) {
            return true;
        }
        for (String part : entryName.replace('\\', '/').split("/")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates each directory level of the entry name under baseDir and returns the file in the
     * last one. For example, baseDir "/r/index/" and name "css/main.css" create "/r/index/css/"
     * and return "/r/index/css/main.css"; a name without "/" goes straight into baseDir. A failed
     * mkdirs is only logged; the following FileOutputStream then fails.
     */
    private File getRealFileName(String baseDir, String absFileName) {
        String[] dirs = absFileName.split("/");
        File ret;
        int i;
        if (dirs.length > 1) {
            for (i = 0; i < dirs.length - 1; ++i) {
                baseDir = baseDir + dirs[i] + "/";
                ret = new File(baseDir);
                if (!ret.exists()) {
                    if (ret.mkdirs()) {
                        LogUtils.i("Updater/WebHelper", "create dir = " + baseDir + "/" + dirs[i]);
                    } else {
                        LogUtils.e("Updater/WebHelper", ret.getAbsolutePath() + " make failed!");
                    }
                }
            }

            ret = new File(baseDir, dirs[dirs.length - 1]);
            return ret;
        } else {
            ret = new File(baseDir, absFileName);
            return ret;
        }
    }

    /**
     * When a new info has the same version as the current or previous info but a different verify
     * value, the cached bundle is stale and is deleted so the next request downloads it again. The
     * current info is checked first. For fota, only a match with the current info sets
     * isLogRefreshed; for vgc, either match sets it.
     */
    public void refreshLogCache(UpdateInfo2 newFotaInfo, UpdateInfo2 newVgcInfo, UpdateInfo2 curFotaInfo, UpdateInfo2 preFotaInfo, VgcUpdateInfo curVgcInfo, VgcUpdateInfo preVgcInfo) {
        if (newFotaInfo != null) {
            if (curFotaInfo != null && curFotaInfo.getVersion().equals(newFotaInfo.getVersion()) && !curFotaInfo.getLogVerfyValue().equals(newFotaInfo.getLogVerfyValue())) {
                deleteUpdateLog("ota_pacakge", newFotaInfo.getVersion());
                isLogRefreshed = true;
            } else if (preFotaInfo != null && preFotaInfo.getVersion().equals(newFotaInfo.getVersion()) && !preFotaInfo.getLogVerfyValue().equals(newFotaInfo.getLogVerfyValue())) {
                deleteUpdateLog("ota_pacakge", newFotaInfo.getVersion());
            }
        }

        if (newVgcInfo != null) {
            if (curVgcInfo != null && curVgcInfo.getVersion().equals(newVgcInfo.getVersion()) && !curVgcInfo.getLogVerfyValue().equals(newVgcInfo.getLogVerfyValue())) {
                deleteUpdateLog("vgc_package", newVgcInfo.getVersion());
                isLogRefreshed = true;
            } else if (preVgcInfo != null && preVgcInfo.getVersion().equals(newVgcInfo.getVersion()) && !preVgcInfo.getLogVerfyValue().equals(newVgcInfo.getLogVerfyValue())) {
                deleteUpdateLog("vgc_package", newVgcInfo.getVersion());
                isLogRefreshed = true;
            }
        }

    }

    /**
     * Reads only the fota data.js. The file is expected to hold one assignment, such as "var data
     * = [...];", which becomes "[...]" after the split, the removal of ";" and the trim. With more
     * than one "=", the whole text goes to Gson, and a parse failure returns null. An empty file
     * deletes the fota bundle.
     */
    private List<UpdateLogInfo> getLogFromJS(String version) {
        LogUtils.i("Updater/WebHelper", "get log from dataJs: " + version);
        List<UpdateLogInfo> updateLog = null;
        if (IOUtils.isFileExist(getNewH5DataJsFilePath(version))) {
            String json = IOUtils.readFile(getNewH5DataJsFilePath(version));
            if (!TextUtils.isEmpty(json)) {
                String[] strs = json.split("=");
                if (strs.length == 2) {
                    json = strs[1].replace(";", "").trim();
                }

                try {
                    Gson gson = new Gson();
                    Type type = (new TypeToken<List<UpdateLogInfo>>() {
                    }).getType();
                    updateLog = gson.fromJson(json, type);
                } catch (Exception e) {
                    LogUtils.e("Updater/WebHelper", "gson updateLog error: " + e);
                }

                return updateLog;
            } else {
                LogUtils.i("Updater/WebHelper", "JS is empty.");
                this.deleteUpdateLog("ota_pacakge", version);
                return null;
            }
        } else {
            LogUtils.i("Updater/WebHelper", "dataJs is not exist.");
            return updateLog;
        }
    }

    /**
     * Returns null when no log text is found for the version and language, or when the text is not
     * valid JSON.
     */
    public UpdateLogInfo getLogInfo(String version) {
        String logInfo = getLog(version);
        if (!TextUtils.isEmpty(logInfo)) {
            try {
                Gson gson = new Gson();
                UpdateLogInfo updateLog = gson.fromJson(logInfo, UpdateLogInfo.class);
                return updateLog;
            } catch (JsonSyntaxException e) {
                LogUtils.e("Updater/WebHelper", "gson error:" + e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Looks in the "log_info" preferences first, keyed by version and matched language. On a miss,
     * it takes the first data.js entry with that language, saves it there as JSON for later calls,
     * and returns it. It returns "" when nothing matches.
     */
    private String getLog(String version) {
        String language = LanguageUtils.matchLanguage(mContext);
        String logInfo = PrefsUtils.getString(mContext, this.getLogKey(version, language), "", "log_info");
        if (!TextUtils.isEmpty(logInfo)) {
            LogUtils.i("Updater/WebHelper", "get log from prefs: " + logInfo);
            return logInfo;
        } else {
            List<UpdateLogInfo> logFromJS = getLogFromJS(version);
            if (logFromJS == null) {
                return "";
            } else {
                Iterator logIt = logFromJS.iterator();

                while (logIt.hasNext()) {
                    UpdateLogInfo updateLog = (UpdateLogInfo) logIt.next();
                    if (updateLog != null && updateLog.getLanguage().equals(language)) {
                        try {
                            Gson gson = new Gson();
                            logInfo = gson.toJson(updateLog, UpdateLogInfo.class);
                            PrefsUtils.putString(mContext, this.getLogKey(version, language), logInfo, "log_info");
                            return logInfo;
                        } catch (Exception e) {
                            LogUtils.e("Updater/WebHelper", "Gson error:" + e);
                        }
                    }
                }
                return "";
            }
        }
    }

    /**
     * For example, version "1.0" and language "en" give "update_log-1.0-en".
     */
    public String getLogKey(String version, String language) {
        return "update_log" + "-" + version + "-" + language;
    }

    /**
     * Reads the key that saveOnlineLogUrl writes; a version whose key was pruned reads as absent.
     */
    public boolean isVersionLogOnlineUrlExist(String version) {
        return !TextUtils.isEmpty(PrefsUtils.getString(mContext, "log_online_url_ver_" + version, ""));
    }

    public String getVersionLogOnlineUrl(String version) {
        return PrefsUtils.getString(mContext, "log_online_url_ver_" + version, "");
    }

}
