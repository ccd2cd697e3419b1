/*
 * Decides which privacy terms bundled in a downloaded update package the user still has to accept,
 * finds the HTML to show for each, and records acceptance. Term lists and an inner zip of
 * documents are pulled out of the package on demand into a PRIVACY_TERM folder under the OTA
 * package directory. The parsed list is cached in a static field. Each listed term is checked
 * against terms accepted before (JSON in preferences) and against the version the installed app
 * declares in its manifest metadata, using region-aware version strings. recordPrivacyTerms stores
 * the merged agreed list plus the update version, which stops further prompts for that update, and
 * recordPrivacyTermsAction also writes consent rows to a content provider on a worker thread.
 */
package com.evmerel.updater.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.evmerel.updater.AppFeature;
import com.evmerel.updater.bean.PrivacyTerms;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vivo.updaterassistant.AssistantUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds no state of its own apart from the static list cache; the constructor is private, so
 * callers go through getInstance.
 */
public class PrivacyTermsHelper {
    private static final String AGREED_PRIVACY_TERMS = "agreed_privacy_terms";
    private static final String PRIVACY_TERMS_LIST_NAME = "privacyTermsList.txt";
    private static final String PRIVACY_TERMS_LIST_NAME_CY = "privacyTermsCyList.txt";
    /**
     * Has a separator on both sides, so it is appended straight to the OTA package directory and
     * followed straight by a file or folder name, e.g. dir + "/PRIVACY_TERM/" +
     * "privacyTermsList.txt".
     */
    private static final String PRIVACY_TERMS_FOLDER = File.separator + "PRIVACY_TERM" + File.separator;
    private static final String PRIVACY_TERMS_FOLDER_LINKS = "privacyLinks.txt";
    private static final String LAST_PACKAGE_VERSION_OF_PRIVACY_TERMS_AGREED = "last_package_version_of_privacy_terms_agreed";
    private static final String PRIVACY_TERM_ZIP_NAME = "privacyTerm.zip";
    /**
     * Minimum version code the package checked in recordPrivacyTermsAction must report before any
     * consent rows are inserted.
     */
    private static final int SUPPORT_VERSION_OF_ABE = 400905;
    private static final String TAG = "Updater/PrivacyTermsHelper";
    /**
     * Last list parsed by getPrivacyTermsList, shared across calls; refilled in place when the
     * lists have just been extracted.
     */
    private static List<PrivacyTerms> sPrivacyTermsList = null;

    public static final String PRIVACY_TERMS_PRE_NAME = "privacy_terms_version_";
    public static final String PRIVACY_TERMS_PRE_NAME_CY = "privacy_terms_cy_version_";
    public static final String DEFAULT_FOLDER = "en_US";
    /**
     * Content provider that receives one consent row per accepted term; the COLUMN_ constants
     * below are its column names.
     */
    private static final Uri URI = Uri.parse("content://com.vivo.abe.user.conset.record.provider");
    private static final String COLUMN_PACKAGE_NAME = "package_name";
    private static final String COLUMN_VERSION = "version";
    private static final String COLUMN_TIME = "timestamp";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_TIMEZONE = "timezone";
    private static final String COLUMN_AGREE = "agree";
    private static final String COLUMN_STATE = "state";

    private PrivacyTermsHelper() {

    }

    /**
     * The holder class is initialised on first call, so the single instance is created lazily and
     * only once.
     */
    public static PrivacyTermsHelper getInstance() {
        return PrivacyTermsHelperHolder.INSTANCE;
    }

    /**
     * Returns an empty list when there is no update, when neither list file can be found or
     * extracted, or when the JSON does not parse. List files already on disk are not extracted
     * again, so an existing folder is reused until deletePrivacyTerms removes it.
     */
    private List<PrivacyTerms> getPrivacyTermsList(Context context) {
        List<PrivacyTerms> list = new ArrayList<PrivacyTerms>();
        UpdateInfo availableUpdate = DownloadInfoManager.getInstance(context).getAvailableUpdate();
        if (availableUpdate == null) {
            return list;
        }
        String otaPackageDirectory = CommonUtils.getOTAPackageDirectory(context);
        String packagePath = otaPackageDirectory + File.separator + availableUpdate.getFileName();
        String listPath = otaPackageDirectory +  PRIVACY_TERMS_FOLDER + PRIVACY_TERMS_LIST_NAME;
        String cyListPath = otaPackageDirectory + PRIVACY_TERMS_FOLDER + PRIVACY_TERMS_LIST_NAME_CY;
        // true only when the lists were extracted from the package during this call
        boolean unzipped = false;
        boolean listExists = IOUtils.isFileExist(listPath);
        boolean cyListExists = IOUtils.isFileExist(cyListPath);
        LogUtils.i(TAG, "list is exist, file=" + listExists + ", cyFile=" + cyListExists);
        // The package is opened only when both list files are missing; a null result from
        // unzipFileByKeyword counts as not extracted and leaves the matching flag false.
        if (!listExists && !cyListExists) {
            try {
                List<File> listFiles = IOUtils.unzipFileByKeyword(packagePath, otaPackageDirectory,  PRIVACY_TERMS_LIST_NAME);
                List<File> cyListFiles = IOUtils.unzipFileByKeyword(packagePath, otaPackageDirectory,  PRIVACY_TERMS_LIST_NAME_CY);
                boolean cyListUnzipped = cyListFiles != null;
                boolean listUnzipped = listFiles != null;
                if (cyListUnzipped || listUnzipped) {
                    unzipped = true;
                }
                listExists = listUnzipped;
                cyListExists = cyListUnzipped;
            } catch (IOException | IllegalArgumentException e) {
                LogUtils.e(TAG, "getPrivacyTermsList exception " + e);
            }
        }
        if (listExists || cyListExists) {
            // the cached list is reused unless the files were just extracted
            if (unzipped || sPrivacyTermsList == null) {
                String content = null;
                // The country-specific list wins only if its text is non-empty and contains the cy
                // prefix; otherwise the plain list is read, and if neither gives text the returned
                // list stays empty.
                String cyContent = cyListExists ? IOUtils.readFile(cyListPath) : null;
                if (!TextUtils.isEmpty(cyContent) && cyContent.contains(PRIVACY_TERMS_PRE_NAME_CY)) {
                    content = cyContent;
                } else if (listExists) {
                    content = IOUtils.readFile(listPath);
                }
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // On a parse exception the returned list stays empty and the cache keeps
                        // its previous contents.
                        List<PrivacyTerms> parsedList = (List) new Gson().fromJson(content, new TypeToken<List<PrivacyTerms>>() {
                        }.getType());
                        list = parsedList;
                        if (sPrivacyTermsList == null) {
                            sPrivacyTermsList = new ArrayList();
                        } else {
                            sPrivacyTermsList.clear();
                        }
                        sPrivacyTermsList.addAll(parsedList);
                    } catch (Exception e) {
                        LogUtils.i(TAG, e.toString());
                    }
                }
            } else {
                // A copy of the cache is returned, so callers cannot change the cached list.
                list.addAll(sPrivacyTermsList);
            }
        }
        for (PrivacyTerms privacyTerms : list) {
            LogUtils.debug(TAG, "list: " + privacyTerms.toString());
        }
        return list;
    }

    /**
     * Returns true when the document zip is already present, or was just pulled out and fully
     * unpacked. There are two steps: privacyTerm.zip is first extracted from the update package,
     * then unpacked next to itself with a null keyword. The second step reads from zipPath, so the
     * first step must leave the zip there.
     */
    public synchronized boolean unZipPrivacyTermsZip(Context context) {
        boolean unzipped = false;
        UpdateInfo availableUpdate = DownloadInfoManager.getInstance(context).getAvailableUpdate();
        if (availableUpdate == null) {
            return false;
        }
        String otaPackageDirectory = CommonUtils.getOTAPackageDirectory(context);
        String packagePath = otaPackageDirectory + File.separator + availableUpdate.getFileName();
        String termsFolder = otaPackageDirectory + PRIVACY_TERMS_FOLDER;
        String zipPath = termsFolder + PRIVACY_TERM_ZIP_NAME;
        // The zip's presence alone counts as success; its unpacked contents are not checked again.
        if (IOUtils.isFileExist(zipPath)) {
            LogUtils.i(TAG, "No need to unzip.");
            unzipped = true;
        } else {
            try {
                if (IOUtils.unzipFileByKeyword(packagePath, otaPackageDirectory,  PRIVACY_TERM_ZIP_NAME) != null) {
                    try {
                        List<File> unzippedFiles = IOUtils.unzipFileByKeyword(zipPath, termsFolder, null);
                        if (unzippedFiles != null) {
                            unzipped = true;
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        LogUtils.e(TAG, "unZipPrivacyTermsZip exception " + e);
                        // Deleting the zip makes the existence check fail on the next call, so
                        // extraction is tried again instead of being reported as done.
                        IOUtils.deleteFile(zipPath);
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                LogUtils.e(TAG, "unZipPrivacyTermsZip " + e.getMessage());
            }
            LogUtils.i(TAG, "zip not exist, unZip:" + unzipped);
        }
        return unzipped;
    }

    /**
     * A term is kept when it was not agreed before and either its app is not installed, the app
     * has no metadata, or the term's resolved version is greater than the version the app
     * declares. Example: a stored agreement with the same key and version 3 hides a listed term at
     * version 3, but not one at version 4.
     */
    private List<PrivacyTerms> getNeedShowPrivacyTerms(Context context, List<PrivacyTerms> list) {
        ArrayList needShowList = new ArrayList();
        if (list == null || list.size() == 0) {
            return needShowList;
        }
        String allPrivacyTermsAgreed = getAllPrivacyTermsAgreed(context);
        List<PrivacyTerms> agreedList = new ArrayList<>();
        if (!TextUtils.isEmpty(allPrivacyTermsAgreed)) {
            try {
                // A parse failure leaves agreedList empty, so every term goes on to the
                // installed-app check.
                agreedList = (List) new Gson().fromJson(allPrivacyTermsAgreed, new TypeToken<List<PrivacyTerms>>() {
                }.getType());
            } catch (Exception e) {
                LogUtils.i(TAG, e.toString());
            }
        }
        PackageManager packageManager = AppFeature.getAppContext().getPackageManager();
        for (PrivacyTerms privacyTerms : list) {
            if (isAlreadyAgreed(privacyTerms, agreedList)) {
                LogUtils.i(TAG, "alreadyAgreed:" + privacyTerms.toString());
            } else {
                try {
                    // The app named by the term is looked up so that its manifest metadata can be
                    // read.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(privacyTerms.getPackageName(), 128);
                    if (applicationInfo != null) {
                        if (applicationInfo.metaData == null) {
                            needShowList.add(privacyTerms);
                        } else {
                            String versionMetaDataKey = privacyTerms.getVersionMetaDataKey();
                            // fall back to the plain key when the app declares no country-specific version
                            if (versionMetaDataKey.contains(PRIVACY_TERMS_PRE_NAME_CY)
                                    && !applicationInfo.metaData.containsKey(versionMetaDataKey)) {
                                versionMetaDataKey = versionMetaDataKey.replace(PRIVACY_TERMS_PRE_NAME_CY, PRIVACY_TERMS_PRE_NAME);
                            }
                            // A missing key gives the text "null", which getPrivacyVerion cannot
                            // parse and turns into 0. Example: a target of "2" against a missing
                            // key compares 2 > 0, so the term is shown.
                            String currentVersion = String.valueOf(applicationInfo.metaData.get(versionMetaDataKey));
                            LogUtils.i(TAG, "current info: " + applicationInfo.packageName + "\tkey:" + versionMetaDataKey + "\tversion:" + currentVersion);
                            int currentPrivacyVersion = getPrivacyVerion(currentVersion, VersionUtils.getCountryRegion());
                            int targetPrivacyVersion = getPrivacyVerion(privacyTerms.getVersion(), VersionUtils.getCountryRegion());
                            // An equal or lower target version is not shown, so an app that
                            // already declares the same version needs no prompt.
                            if (targetPrivacyVersion > currentPrivacyVersion) {
                                needShowList.add(privacyTerms);
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtils.e(TAG, "getNeedShowPrivacyTerms excepiton " + e);
                    needShowList.add(privacyTerms);
                }
            }
        }
        return needShowList;
    }

    /**
     * Returns an empty list when there is no available update, when the assistant reports the
     * update as silent, or when this update's version equals the one stored by recordPrivacyTerms.
     * Otherwise the package lists are loaded and filtered. It is synchronized, so extraction and
     * the static cache are never used by two threads at once through this path.
     */
    public synchronized List<PrivacyTerms> getNeedShowPrivacyTerms(Context context) {
        List<PrivacyTerms> arrayList = new ArrayList<>();
        UpdateInfo availableUpdate = DownloadInfoManager.getInstance(context).getAvailableUpdate();
        if (availableUpdate != null) {
            if (AssistantUtils.isAssistantSilent(availableUpdate)) {
                return arrayList;
            }
            String lastPackageVersionOfPrivacyTermsAgreed = getLastPackageVersionOfPrivacyTermsAgreed(context);
            LogUtils.i(TAG, "lastAgreedVersion:" + lastPackageVersionOfPrivacyTermsAgreed + "\ttargetVersion:" + availableUpdate.getVersion());
            // Agreement is tracked per update version: once recordPrivacyTerms stores this
            // version, no terms are shown again for the same update.
            if (!availableUpdate.getVersion().equals(lastPackageVersionOfPrivacyTermsAgreed)) {
                arrayList = getNeedShowPrivacyTerms(context, getPrivacyTermsList(context));
            }
        }
        LogUtils.i(TAG, "needShowPrivacyTerms size:" + arrayList.size());
        for (PrivacyTerms privacyTerms : arrayList) {
            LogUtils.debug(TAG,"needShowPrivacyTerms : " + privacyTerms.toString());
        }
        return arrayList;
    }

    /**
     * Resolves the HTML for one term and language, falling back from the cy file name to the plain
     * one and from the language folder to en_US. The last candidate tried is returned even if it
     * does not exist. Without a folder named after Build.BRAND, the layout is
     * PRIVACY_TERM/termsFolder/language/fileName.html.
     */
    public String getPrivacyTermsPath(Context context, String termsFolder, String language, String fileName) {
        String otaPackageDirectory = CommonUtils.getOTAPackageDirectory(context);
        ConcurrentHashMap concurrentHashMap = new ConcurrentHashMap();
        String path;
        String brandPath = otaPackageDirectory + PRIVACY_TERMS_FOLDER + termsFolder + File.separator + Build.BRAND;
        if (!IOUtils.isFileExist(brandPath)) {
            path = otaPackageDirectory + PRIVACY_TERMS_FOLDER + termsFolder + File.separator + language + File.separator + fileName + ".html";
            // The replacement applies only to paths containing the cy prefix: a fileName starting
            // with privacy_terms_cy_version_ becomes privacy_terms_version_ when the cy file is
            // absent.
            if (path.contains(PRIVACY_TERMS_PRE_NAME_CY) && !IOUtils.isFileExist(path)) {
                path = path.replace(PRIVACY_TERMS_PRE_NAME_CY, PRIVACY_TERMS_PRE_NAME);
            }
            if (!IOUtils.isFileExist(path)) {
                String defaultPath = otaPackageDirectory + PRIVACY_TERMS_FOLDER + termsFolder + File.separator + DEFAULT_FOLDER + File.separator +  fileName + ".html";
                if (defaultPath.contains(PRIVACY_TERMS_PRE_NAME_CY) && !IOUtils.isFileExist(defaultPath)) {
                    defaultPath = defaultPath.replace(PRIVACY_TERMS_PRE_NAME_CY, PRIVACY_TERMS_PRE_NAME);
                }
                path = defaultPath;
            }
            return path;
        }
        // With a brand folder, privacyLinks.txt can send the current region to a subfolder; empty
        // links text gives a null map, and then the brand folder itself is used.
        String links = IOUtils.readFile(brandPath + File.separator +  PRIVACY_TERMS_FOLDER_LINKS);
        Map<String, String> map = getFilesMap(concurrentHashMap, links);
        String brandFolderPath = otaPackageDirectory + PRIVACY_TERMS_FOLDER + termsFolder + File.separator + Build.BRAND + File.separator;
        String countryRegion = VersionUtils.getCountryRegion();
        // Example: the links line "IN,BD=south", region BD and an existing brand/south folder give
        // brand/south/language/fileName.html as the first candidate.
        if (map != null && map.containsKey(countryRegion) && IOUtils.isFileExist(brandFolderPath + map.get(countryRegion))) {
            brandFolderPath = brandFolderPath + map.get(countryRegion) + File.separator;
        }
        String brandFilePath = brandFolderPath + language + File.separator + fileName + ".html";
        if (brandFilePath.contains(PRIVACY_TERMS_PRE_NAME_CY) && !IOUtils.isFileExist(brandFilePath)) {
            brandFilePath = brandFilePath.replace(PRIVACY_TERMS_PRE_NAME_CY, PRIVACY_TERMS_PRE_NAME);
        }
        // Same fallback as the unbranded case, but to en_US inside the chosen brand or region
        // folder.
        if (!IOUtils.isFileExist(brandFilePath)) {
            brandFilePath = brandFolderPath + DEFAULT_FOLDER + File.separator + fileName + ".html";
            if (brandFilePath.contains(PRIVACY_TERMS_PRE_NAME_CY) && !IOUtils.isFileExist(brandFilePath)) {
                brandFilePath = brandFilePath.replace(PRIVACY_TERMS_PRE_NAME_CY, PRIVACY_TERMS_PRE_NAME);
            }
        }
        return brandFilePath;
    }

    // each line maps comma-separated regions to a folder: "region1,region2=folder"
    private Map<String, String> getFilesMap(Map<String, String> map, String content) {
        // Returns null for empty content; otherwise it fills the given map and returns it,
        // creating a map when none is passed.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (map == null) {
            map = new ConcurrentHashMap();
        }
        String[] lines = content.split("\n");
        if (lines != null && lines.length > 0) {
            for (String line : lines) {
                if (!TextUtils.isEmpty(line) && line.contains("=")) {
                    // A line with more than one "=" splits into more than two parts and is
                    // skipped. The whole line is trimmed, but keys around commas are not, so "IN,
                    // BD=x" stores " BD".
                    String[] pair = line.trim().split("=");
                    String[] keys = pair[0] != null ? pair[0].trim().split(",") : null;
                    if (keys != null && keys.length > 0 && pair.length == 2) {
                        for (String key : keys) {
                            // A region listed on several lines keeps the folder from the last of
                            // them.
                            map.put(key, pair[1]);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Merges the given terms into the stored agreed list, keyed by package name plus metadata key,
     * so a newly agreed term replaces an older entry with the same key. Example: stored [A/key1
     * v1] plus new [A/key1 v2, B/key2 v1] stores A/key1 v2 and B/key2 v1. Nothing is written when
     * list is null, and the stored order follows the HashMap.
     */
    public void recordPrivacyTerms(Context context, List<PrivacyTerms> list, String version) {
        if (list != null) {
            HashMap hashMap = new HashMap();
            String allPrivacyTermsAgreed = getAllPrivacyTermsAgreed(context);
            if (!TextUtils.isEmpty(allPrivacyTermsAgreed)) {
                try {
                    for (PrivacyTerms privacyTerms : (List<PrivacyTerms>) (List) new Gson().fromJson(allPrivacyTermsAgreed, new TypeToken<List<PrivacyTerms>>() {
                    }.getType())) {
                        hashMap.put(privacyTerms.getPackageName() + privacyTerms.getVersionMetaDataKey(), privacyTerms);
                    }
                } catch (Exception e) {
                    LogUtils.i(TAG, e.toString());
                }
            }
            for (PrivacyTerms privacyTerms2 : list) {
                hashMap.put(privacyTerms2.getPackageName() + privacyTerms2.getVersionMetaDataKey(), privacyTerms2);
            }
            ArrayList agreedList = new ArrayList(hashMap.values());
            PrefsUtils.putString(context, "agreed_privacy_terms", new Gson().toJson(agreedList), "privacy_terms");
            // Storing the update version here makes getNeedShowPrivacyTerms return an empty list
            // for this update from then on.
            PrefsUtils.putString(context, LAST_PACKAGE_VERSION_OF_PRIVACY_TERMS_AGREED, version);
        }
    }

    private String getAllPrivacyTermsAgreed(Context context) {
        return PrefsUtils.getString(context, "agreed_privacy_terms", "", "privacy_terms");
    }

    private String getLastPackageVersionOfPrivacyTermsAgreed(Context context) {
        return PrefsUtils.getString(context, LAST_PACKAGE_VERSION_OF_PRIVACY_TERMS_AGREED, "");
    }

    /**
     * True for a null term, so such a term is never shown. Otherwise a stored entry must have the
     * same metadata key and the same version once both are resolved for the current region; a
     * stored entry with a lower version does not count.
     */
    private boolean isAlreadyAgreed(PrivacyTerms privacyTerms, List<PrivacyTerms> list) {
        if (privacyTerms == null) {
            return true;
        }
        String countryRegion = VersionUtils.getCountryRegion();
        int privacyVerion = getPrivacyVerion(privacyTerms.getVersion(), countryRegion);
        for (PrivacyTerms privacyTerms2 : list) {
            if (privacyTerms.isSameMetaDataKey(privacyTerms2) && privacyVerion == getPrivacyVerion(privacyTerms2.getVersion(), countryRegion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the extracted lists, zip and documents but keeps the static list cache, so the next
     * getPrivacyTermsList extracts again and refreshes the cache.
     */
    public void deletePrivacyTerms(Context context) {
        String otaPackageDirectory = CommonUtils.getOTAPackageDirectory(context);
        IOUtils.deleteFile(otaPackageDirectory + PRIVACY_TERMS_FOLDER);
    }

    /**
     * Does nothing for a refusal. On agreement it inserts, on a worker thread, one provider row
     * per term, all sharing one timestamp and the default time zone name. Any exception, including
     * the checked package being absent, is logged and ends the work.
     */
    public void recordPrivacyTermsAction(Context context, boolean isAgree, List<PrivacyTerms> privacyTermsList) {
        if (!isAgree) {
            return;
        }

        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = context.getPackageManager();
                try {
                    // Rows are written only when this package's version code reaches
                    // SUPPORT_VERSION_OF_ABE; otherwise just the version is logged.
                    int versionCode = packageManager.getPackageInfo("com.vivo.abe", 0).versionCode;
                    if (versionCode >= PrivacyTermsHelper.SUPPORT_VERSION_OF_ABE) {
                        ContentResolver contentResolver = context.getContentResolver();
                        Long timestamp = Long.valueOf(System.currentTimeMillis());
                        String displayName = TimeZone.getDefault().getDisplayName(false, 0);
                        for (PrivacyTerms privacyTerms : privacyTermsList) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(PrivacyTermsHelper.COLUMN_PACKAGE_NAME, "com.evmerel.updater");
                            // The version is resolved for the current region, so a term with
                            // "IN=3|DEFAULT=2" records 3 in region IN and 2 elsewhere.
                            contentValues.put(PrivacyTermsHelper.COLUMN_VERSION, Integer.valueOf(PrivacyTermsHelper.this.getPrivacyVerion(privacyTerms.getVersion(), VersionUtils.getCountryRegion())));
                            contentValues.put(PrivacyTermsHelper.COLUMN_TIME, timestamp);
                            contentValues.put(PrivacyTermsHelper.COLUMN_TYPE, PrivacyTermsHelper.this.getPrivacyTermsVersion(privacyTerms));
                            contentValues.put(PrivacyTermsHelper.COLUMN_TIMEZONE, displayName);
                            contentValues.put(PrivacyTermsHelper.COLUMN_AGREE, Boolean.valueOf(isAgree));
                            contentValues.put(PrivacyTermsHelper.COLUMN_STATE, Integer.valueOf(1));
                            // retry without the state column if the provider rejects it
                            if (contentResolver.insert(PrivacyTermsHelper.URI, contentValues) == null) {
                                LogUtils.i(PrivacyTermsHelper.TAG, "insert state error, remove");
                                contentValues.remove(PrivacyTermsHelper.COLUMN_STATE);
                                contentResolver.insert(PrivacyTermsHelper.URI, contentValues);
                            }
                        }
                        LogUtils.i(PrivacyTermsHelper.TAG, "record");
                        return;
                    }
                    LogUtils.i(PrivacyTermsHelper.TAG, "abeVersionCode:" + versionCode);
                } catch (Exception e) {
                    LogUtils.i(PrivacyTermsHelper.TAG, "com.vivo.abe error:" + e.toString());
                }
            }
        });
    }

    /**
     * Returns the metadata key with its prefix removed, e.g. the prefix plus "x" gives "x". A null
     * term, a null key or a key with neither prefix gives "".
     */
    private String getPrivacyTermsVersion(PrivacyTerms privacyTerms) {
        String type = "";
        String versionMetaDataKey = privacyTerms != null ? privacyTerms.getVersionMetaDataKey() : "";

        if (versionMetaDataKey != null && versionMetaDataKey.contains(PRIVACY_TERMS_PRE_NAME)) {
            type = privacyTerms.getVersionMetaDataKey().replace(PRIVACY_TERMS_PRE_NAME, "");
        } else if (versionMetaDataKey != null && versionMetaDataKey.contains(PRIVACY_TERMS_PRE_NAME_CY)) {
            type = privacyTerms.getVersionMetaDataKey().replace(PRIVACY_TERMS_PRE_NAME_CY, "");
        }
        return type;
    }

    // version is either a plain number or "REGION=number|DEFAULT=number|..."
    public int getPrivacyVerion(String version, String countryRegion) {
        // Null or empty input returns 0, and so does any text that is not an integer.
        if (TextUtils.isEmpty(version)) {
            return 0;
        }
        String versionDigit = null;
        if (!version.contains("=")) {
            try {
                return Integer.valueOf(version).intValue();
            } catch (Exception e) {
                LogUtils.e(TAG, "getPrivacyVerion exception= " + e.getMessage());
                return 0;
            }
        } else {
            // Falls back to the DEFAULT entry when no region is known or the string has no entry
            // for it.
            if (TextUtils.isEmpty(countryRegion) || !version.contains(countryRegion + "=")) {
                countryRegion = "DEFAULT";
            }
            String[] versions = version.split("\\|");
            if (versions != null && versions.length > 0) {
                for (String countryVersion : versions) {
                    LogUtils.d(TAG,"cyvers=" + countryVersion);
                    // The contains test also matches longer names ending in the region, such as
                    // XIN= for IN, so the equalsIgnoreCase check on the part before "=" picks the
                    // exact entry. Example: "IN=3|DEFAULT=2" gives 3 for IN and 2 for FR.
                    if (countryVersion != null && countryVersion.contains(countryRegion + "=")) {
                        String[] pair = countryVersion.split("=");

                        if (pair != null && pair.length == 2 && countryRegion.equalsIgnoreCase(pair[0])) {
                            versionDigit = pair[1];
                            break;
                        }
                    }
                }
            }
            LogUtils.d(TAG,"versiondigit=" + versionDigit);
            // A missing DEFAULT entry, or an entry with several "=" signs, leaves versionDigit
            // null, so 0 is returned.
            if (TextUtils.isEmpty(versionDigit)) {
                return 0;
            }
            try {
                return Integer.valueOf(versionDigit.trim()).intValue();
            } catch (Exception e) {
                LogUtils.e(TAG, "getPrivacyVerion exception= " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * JVM class initialisation creates INSTANCE once, on first access through getInstance, with no
     * explicit locking.
     */
    private static class PrivacyTermsHelperHolder {
        private static final PrivacyTermsHelper INSTANCE = new PrivacyTermsHelper();

        private PrivacyTermsHelperHolder() {

        }
    }
}
