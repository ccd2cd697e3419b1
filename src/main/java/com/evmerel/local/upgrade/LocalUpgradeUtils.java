/*
 * Checks local OTA update zip packages against the running device and keeps the persisted state of
 * the local-upgrade flow. Zip helpers open the package with ZipFile and read text entries such as
 * META-INF/com/android/metadata and the updater-script. parseVersionFromProduct turns the raw
 * pre-/post-version strings into comparable versions, which the check methods compare with
 * VersionUtils.getSoftVersion(). Each zip helper opens its own ZipFile, so each call reads the
 * package again. The dialog and cleanup helpers, and the last-failure helpers, keep their state in
 * PopDialogUtils and PrefsUtils preferences.
 */
package com.evmerel.local.upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.evmerel.updater.AppFeature;
import com.evmerel.updater.R;
import com.evmerel.updater.cota.CotaUtils;
import com.evmerel.updater.induce.NotificationUtils;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.remote.abinstall.AbUpdateInfo;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.HttpUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SecurityUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.updater.worker.HeavyWorker;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class LocalUpgradeUtils {
    private static final String LOCAL_LAST_ERROR_TIME = "local_last_faied_time";
    private static final String LOCAL_LAST_FAIL_NAME = "local_last_failed_name";
    private static final String TAG = "Updater/LocalUpgradeUtils";
    public static boolean sLocalUpgradeFlag;

    public static String getCanUpgradeUrl(Context context) {
        return HttpUtils.getServerAddress("vgc/v2/canUpgradeMd.do", context);
    }

    /**
     * Builds the query for the can-upgrade request: base parameters from HttpUtils.getBaseUrl,
     * then newVer, an optional cuFlag, and cuWay. The whole string is encrypted with
     * SecurityUtils.encryptUrlParams and returned under the single key jvq_param.
     */
    public static String getRequestParam(Context context, String toVersion) {
        String url = "" + HttpUtils.getBaseUrl(context, true);
        url = url + HttpUtils.getEncoderString("newVer", toVersion);
        int cuFlag = VersionUtils.getCuFlag();
        int cuWayOffset = 0;
        // cuFlag is sent only when it is 0 or 1; any other value leaves the parameter out.
        if (cuFlag == 0 || cuFlag == 1) {
            url = url + HttpUtils.getEncoderString("cuFlag", Integer.valueOf(cuFlag));
        }
        String cotaStandard = CotaUtils.getCotaStandard();
        boolean isCotaEnabled = CotaUtils.isCotaEnabled();
        // COTA counts as active only when the feature is enabled and the standard is neither empty
        // nor "N".
        int cotaActive = (isCotaEnabled && !TextUtils.isEmpty(cotaStandard) && !"N".equals(cotaStandard)) ? 1 : 0;
        if (cotaActive != 0) {
            cuWayOffset = 1;
        }
        // cuWay is 2 while a COTA standard is active, 1 otherwise
        return "jvq_param=" + SecurityUtils.encryptUrlParams(context, url + HttpUtils.getEncoderString("cuWay", Integer.valueOf(cuWayOffset + 1)));
    }

    /**
     * Returns true as soon as str contains one of the given chars; with no chars it returns false.
     */
    private static boolean containsAnyChar(String str, char... cArr) {
        for (char c : cArr) {
            if (str.contains(String.valueOf(c))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the ten ASCII digits, which parseVersionFromProduct uses to test whether a token
     * holds any digit.
     */
    private static char[] getDigits(char... cArr) {
        return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    }

    /**
     * Drops everything before the first digit, e.g. "W10.3.1" becomes "10.3.1"; a token with no
     * digit gives "".
     */
    private static String trimToVersion(String str) {
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (charAt >= '0' && charAt <= '9') {
                return str.substring(i, str.length());
            }
        }
        return "";
    }

    /**
     * Returns 1 for a combined package, when the ota status property is "1", or (non-core only)
     * when the target equals the current version. It returns 2 when the version can't be parsed,
     * is rejected by isUpdateVersionValid or can't be compared. Otherwise it returns 6 when
     * getNetType reports -1, else 0.
     */
    public static int checkVersion(String path, String version, boolean core) {
        boolean CombiningPackage = hasZipEntry(path, "update_combo");
        if (CombiningPackage) {
            return 1;
        }
        String otastatus = VersionUtils.get("ro.vivo.ota.status");
        if (otastatus != null && "1".equals(otastatus)) {
            LogUtils.i(TAG, "VersionCheck: ota status test success");
            return 1;
        }
        // The target comes from the version argument, not from the package metadata; the package
        // is consulted only for its pre-version inside isUpdateVersionValid.
        String targetVersionWV = parseVersionFromProduct(version);
        if (TextUtils.isEmpty(targetVersionWV)) {
            return 2;
        }
        if (!isUpdateVersionValid(path, targetVersionWV)) {
            return 2;
        }
        // With core set, an equal version is not treated as a shortcut and falls through to the
        // network check.
        if (!core) {
            try {
                if (VersionUtils.compare(targetVersionWV, VersionUtils.getSoftVersion()) == 0) {
                    return 1;
                }
            } catch (NumberFormatException e) {
                LogUtils.d(TAG, "preServiceCheck NumberFormatException " + e.getMessage());
                return 2;
            }
        }
        return CommonUtils.getNetType(AppFeature.getAppContext()) == -1 ? 6 : 0;
    }

    /**
     * Accepts a name that starts with an OEM project prefix and contains "-update-full", or one
     * that starts with the hardware version and contains both "-patch_" and "_for_". With hardware
     * version "HW1", "HW1-patch_a_for_b.zip" passes but "HW1-patch_a.zip" does not.
     */
    public static boolean isValidPackageName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        String hardwareVersion = VersionUtils.getHardwareVersion();
        return (isMatchedOEM(fileName) && fileName.contains("-update-full")) ? true : (TextUtils.isEmpty(hardwareVersion) || !fileName.startsWith(hardwareVersion) || !fileName.contains("-patch_") || !fileName.contains("_for_")) ? false : true;
    }

    private static boolean isMatchedOEM(String fileName) {
        // The OEM project list is space-separated; each entry is trimmed and empty entries are
        // skipped.
        String[] items = VersionUtils.getOEMProjects().split(" ");
        if (items != null && items.length > 0 && fileName != null) {
            for (String item : items) {
                if (!TextUtils.isEmpty(item) && fileName.startsWith(item.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a WHERE clause over the _size and _data (file path) columns: nonzero size, a path
     * ending in ".zip", and either full-package or patch naming. It mirrors isValidPackageName,
     * but has no prefix checks.
     */
    public static String buildSelection() {
        String selection = "(_size !=0 ) AND " + buildClause(2, ".zip") + "AND ((" + buildClause(1, "-update-full") + ") OR (" + buildClause(1, "-patch_") + " AND " + buildClause(1, "_for_") + "))";
        LogUtils.d(TAG, "selectinon: " + selection);
        return selection;
    }

    // where == 1 matches anywhere in the path, otherwise only at its end
    private static String buildClause(int where, String target) {
        // For where == 1 and target "_for_" the builder holds "(_data LIKE '%_for_%') ".
        StringBuilder s = new StringBuilder();
        if (where == 1) {
            s.append("(");
            s.append("_data");
            s.append(" LIKE '%" + target + "%");
            s.append("') ");
        } else if (where == 2) {
            s.append("(");
            s.append("_data");
            s.append(" LIKE '%" + target);
            s.append("') ");
        } else {
            s.append("(");
            s.append("_data");
            s.append(" LIKE '%" + target);
            s.append("') ");
        }
        // Cuts the builder after its last ')', which drops the trailing space.
        return s.substring(0, s.lastIndexOf(")") + 1);
    }

    /**
     * path.get(index) is used as a key into files, which maps that key to the package's file path;
     * an index outside path throws IndexOutOfBoundsException.
     */
    public static boolean checkFileVersion(int index, String Version, ArrayList path, Map<String, String> files) {
        Object name = path.get(index);
        boolean monkeyTest = CommonUtils.isMonkeyTestRunning();
        LogUtils.i(TAG, "isMonkeyTest: " + monkeyTest);
        // A running monkey test always rejects the file, before the zip is opened.
        if (name == null || monkeyTest) {
            return false;
        }
        String filePath = files.get(name);
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        boolean CombiningPackage = hasZipEntry(file.getAbsolutePath(), "update_combo");
        if (CombiningPackage) {
            return true;
        }
        String otastatus = VersionUtils.get("ro.vivo.ota.status");
        if (otastatus != null && "1".equals(otastatus)) {
            return true;
        }
        if (TextUtils.isEmpty(Version)) {
            return false;
        }
        // The metadata post-version is parsed only on new build versions; otherwise its raw text
        // must equal Version exactly.
        String targetVersionWV = getPostVersion(file.getAbsolutePath());
        if (VersionUtils.isNewBuildVersion()) {
            targetVersionWV = parseVersionFromProduct(targetVersionWV);
        }
        if (TextUtils.equals(Version, targetVersionWV)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the value of the first line in entry inFileName whose key before '=' equals name,
     * trimmed. It returns "" when the zip or entry is missing or no line matches.
     */
    public static String readPropertyInZip(String path, String inFileName, String name) {
        ZipFile zipFile = null;
        InputStream inputStream = null;
        try {
            zipFile = new ZipFile(path);
            ZipEntry entry = zipFile.getEntry(inFileName);
            if (entry != null) {
                inputStream = zipFile.getInputStream(entry);
            }
        } catch (Exception e) {
            CommonUtils.closeStream(null);
            LogUtils.e(TAG, "=readPropertyInZip=", e);
        }
        String content = "";
        if (inputStream != null) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    } else if (readLine.contains(name)) {
                        String[] split = readLine.split("=");
                        if (split.length >= 2 && name.equals(split[0].trim())) {
                            // Only the text between the first and second '=' is kept, so "a=b=c"
                            // yields "b".
                            content = readLine.split("=")[1].trim();
                            break;
                        }
                        LogUtils.d(TAG, "update Zip support Item = " + content);
                    }
                }
            } catch (IOException e2) {
                LogUtils.e(TAG, "=readPropertyInZip2=", e2);
            } finally {
                try {
                    bufferedReader.close();
                } catch (Exception e3) {
                    LogUtils.e(TAG, "=readPropertyInZip3=", e3);
                }
                CommonUtils.closeStream(inputStream);
            }
        }
        // The zip is closed last, after the reader and entry stream that read from it.
        CommonUtils.closeStream(zipFile);
        return content;
    }

    /**
     * Compares each entry name exactly with targetInZip. An empty target returns false without
     * opening the zip, and any Exception while opening or iterating also gives false. Other
     * Throwables are rethrown after the zip is closed.
     */
    public static boolean hasZipEntry(String path, String targetInZip) {
        if (TextUtils.isEmpty(targetInZip)) {
            return false;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
            Enumeration en = zipFile.entries();
            while (en.hasMoreElements()) {
                if (targetInZip.equals(((ZipEntry) en.nextElement()).getName())) {
                    LogUtils.d(TAG, "isHasSpecificFile true");
                    CommonUtils.closeStream(zipFile);
                    return true;
                }
            }
            CommonUtils.closeStream(zipFile);
            return false;
        } catch (Exception e) {
            LogUtils.e(TAG, "=isHasSpecificFile=", e);
            CommonUtils.closeStream(zipFile);
            return false;
        } catch (Throwable th) {
            CommonUtils.closeStream(zipFile);
            throw th;
        }
    }

    /**
     * Joins, with no separator, every line of the entry that contains matching, and stops after
     * the first such line ending in ';'. Lines without matching are skipped even inside a
     * statement. A missing zip or entry gives "".
     */
    public static String readMatchingLinesInZip(String path, String inFileName, String matching) {
        InputStream inputStream = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
            ZipEntry entry = zipFile.getEntry(inFileName);
            if (entry != null) {
                inputStream = zipFile.getInputStream(entry);
            }
        } catch (ZipException e) {
            LogUtils.e(TAG, "readInZip ZipException " + e);
        } catch (IOException e2) {
            LogUtils.e(TAG, "readInZip IOException " + e2);
        }
        StringBuilder builder = new StringBuilder();
        if (inputStream != null) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                String readLine;
                // collect matching lines until one ends the statement with ';'
                while ((readLine = bufferedReader.readLine()) != null) {
                    if (readLine.contains(matching)) {
                        builder.append(readLine);
                        if (readLine.endsWith(";")) {
                            break;
                        }
                    }
                }
                bufferedReader.close();
            } catch (IOException e3) {
                LogUtils.e(TAG, "read in zip exception " + e3);
            }
        }
        CommonUtils.closeStream(inputStream);
        CommonUtils.closeStream(zipFile);
        return builder.toString();
    }

    /**
     * A missing property reads as "unknown", so only an explicit "yes" counts as factory mode.
     */
    public static boolean isFactoryMode() {
        return "yes".equals(VersionUtils.get("persist.sys.factory.mode", "unknown"));
    }

    /**
     * Handles two formats. An official string holds '|'-separated "<channel>,<version>" entries;
     * it returns the version of the first entry that equalsWV the current soft version and has a
     * comma, or "". Any other string is split on '_' and scanned from the last token back for one
     * that has a '.' and a digit and lacks "ard"; leading non-digits are stripped from that token.
     */
    public static String parseVersionFromProduct(String preverion) {
        LogUtils.d(TAG, "getVersionFromProductVersion pre:" + preverion);
        if (TextUtils.isEmpty(preverion)) {
            return "";
        }
        String version = "";
        if (VersionUtils.matcherOfficialVersion(preverion)) {
            String[] channelVersions = preverion.split("\\|");
            for (int k = 0; k < channelVersions.length; k++) {
                String channelVersionWV = channelVersions[k];
                String[] verAndBuildVer = channelVersionWV.split(",");
                if (VersionUtils.equalsWV(channelVersionWV, VersionUtils.getSoftVersion()) && verAndBuildVer.length > 1) {
                    LogUtils.d(TAG, "official pkg version:" + k + ", " + channelVersionWV);
                    return verAndBuildVer[1];
                }
            }
            return "";
        }
        String[] productVersions = preverion.split("\\_");
        // Tracing "X_W10.3.1_B": "B" has no '.', so "W10.3.1" is chosen and trimmed to "10.3.1";
        // if no token qualifies the result stays "".
        for (int i = productVersions.length - 1; i != -1; i--) {
            if (containsAnyChar(productVersions[i], '.') && containsAnyChar(productVersions[i], getDigits(new char[0])) && !productVersions[i].contains("ard")) {
                version = trimToVersion(productVersions[i]);
                break;
            }
        }
        LogUtils.d(TAG, "getVersionFromProductVersion post:" + version);
        return version;
    }

    /**
     * When the package metadata has no pre-version, the target must not be older than the current
     * version; e.g. current 1.5.0 against target 1.4.9 returns false. When a pre-version exists,
     * it alone decides: it must equal the current soft version exactly, whatever the target is.
     */
    public static boolean isUpdateVersionValid(String fileName, String targetVersionWV) {
        int compareResult = 0;
        if (TextUtils.isEmpty(targetVersionWV)) {
            return false;
        }
        String currentSoftVersionWV = VersionUtils.getSoftVersion();
        String preVersionWV = getPreVersion(fileName);
        LogUtils.d(TAG, "checkUpdatePackageVersion swVersion:" + currentSoftVersionWV + "--preVersion:" + preVersionWV + ", postver=" + targetVersionWV);
        if (TextUtils.isEmpty(preVersionWV)) {
            try {
                compareResult = VersionUtils.compare(targetVersionWV, currentSoftVersionWV);
            } catch (NumberFormatException e) {
                return false;
            }
            if (compareResult < 0) {
                return false;
            }
            return true;
        } else if (TextUtils.equals(currentSoftVersionWV, preVersionWV)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getPreVersion(String file) {
        // The pre-version comes back parsed, while getPostVersion returns the raw metadata text
        // and leaves parsing to its callers.
        return parseVersionFromProduct(readPropertyInZip(file, "META-INF/com/android/metadata", "pre-version"));
    }

    public static String getPostVersion(String file) {
        return readPropertyInZip(file, "META-INF/com/android/metadata", "post-version");
    }

    /**
     * Returns a property name, not its value: "ro.hardware.bbk" is the fallback when the primary
     * property is absent and reads as "unknown".
     */
    public static String getHardwareProp() {
        if (TextUtils.equals(VersionUtils.get("ro.vivo.hardware.version", "unknown"), "unknown")) {
            return "ro.hardware.bbk";
        }
        return "ro.vivo.hardware.version";
    }

    /**
     * Same fallback rule as getHardwareProp, for the product model property name.
     */
    public static String getProductModelProp() {
        if (TextUtils.equals(VersionUtils.get("ro.vivo.product.model", "unknown"), "unknown")) {
            return "ro.product.model.bbk";
        }
        return "ro.vivo.product.model";
    }

    /**
     * On old builds the version is returned unchanged. On new builds the metadata key
     * "region_verison" must equal the system region property, or "" is returned; the result then
     * depends on package-type.
     */
    public static String getCorrectUpgradeVersion(String file, String version) {
        LogUtils.d(TAG, "checkUpdatePackageVersion --upgradeVersion:" + version);
        if (!VersionUtils.isNewBuildVersion()) {
            return version;
        }
        String regionVersion = readPropertyInZip(file, "META-INF/com/android/metadata", "region_verison");
        String systemRegionVerion = VersionUtils.get("ro.vivo.system.region.version");
        if (TextUtils.isEmpty(regionVersion) || TextUtils.isEmpty(systemRegionVerion) || !regionVersion.equals(systemRegionVerion)) {
            LogUtils.i(TAG, "getCorrectUpgradeVersion, systemRegionVerion = " + systemRegionVerion + "; regionVersion = " + regionVersion);
            return "";
        }
        String type = readPropertyInZip(file, "META-INF/com/android/metadata", "package-type");
        LogUtils.i(TAG, "getCorrectUpgradeVersion package: " + type);
        if ("full".equals(type) || "patch".equals(type)) {
            // Full and patch packages yield a version only when the customize value is "V000";
            // otherwise "".
            if ("V000".equals(VersionUtils.getVgcCustomize())) {
                return parseVersionFromProduct(version);
            }
            return "";
        } else if ("official".equals(type)) {
            String currentVersion = VersionUtils.getSoftVersion();
            // The region code runs from the first 'V' up to, not including, the first 'L'; an
            // entry "V5,2.0.1" matches a current version "AV5L3" (code "V5") and yields "2.0.1".
            // Both substring calls need 'V' before 'L' or ',', or they throw
            // StringIndexOutOfBoundsException.
            String currentRegionCode = currentVersion.substring(currentVersion.indexOf("V"), currentVersion.indexOf("L"));
            // entries are "<region code>,<version>" separated by '|'
            String[] content = version.split("\\|");
            for (int i = 0; i < content.length; i++) {
                String content_str = content[i];
                String region_code = content_str.substring(content_str.indexOf("V"), content_str.indexOf(","));
                if (TextUtils.equals(currentRegionCode, region_code)) {
                    return content_str.substring(content_str.indexOf(",") + 1);
                }
            }
            return "";
        } else {
            return "";
        }
    }

    // Returns 0 when the package can be installed, otherwise the reason it can't
    public static int checkLocalPackage(Context context, File file) {
        // The checks run in a fixed order, and the first one that fails decides the code. 1: null
        // file. 2: bad parent path. 3: battery. 7: combined package. 4: device mismatch. 6:
        // version mismatch. 5: a post-version that is missing or older.
        if (file == null) {
            return 1;
        }
        // A path under /storage/otg is rejected, as is one with characters that
        // hasInvalidPathChars refuses.
        if (file.getParent() != null && (hasInvalidPathChars(file.getParent()) || file.getParent().startsWith("/storage/otg"))) {
            return 2;
        }
        if (!CommonUtils.isBatterySatisfied(context, CommonUtils.getUpdateBatteryLimit(context, false), CommonUtils.getUpdateBatteryLimit(context, false))) {
            return 3;
        }
        if (isCombinedPackage(file.getAbsolutePath())) {
            return 7;
        }
        HashMap<String, String> metadata = readMetadata(file.getAbsolutePath(), "META-INF/com/android/metadata");
        // With an updater-script, its lines naming the product-model property are searched first
        // and the hardware property is the fallback. hardwareProp then names whichever property
        // found lines, and that property's value must appear in them.
        if (hasZipEntry(file.getAbsolutePath(), "META-INF/com/google/android/updater-script")) {
            String hardwareProp = getHardwareProp();
            String productModelProp = getProductModelProp();
            String readMatchLine = readMatchingLinesInZip(file.getAbsolutePath(), "META-INF/com/google/android/updater-script", productModelProp);
            if (TextUtils.isEmpty(readMatchLine)) {
                readMatchLine = readMatchingLinesInZip(file.getAbsolutePath(), "META-INF/com/google/android/updater-script", hardwareProp);
            } else {
                hardwareProp = productModelProp;
            }
            if (!isProjectMatch(readMatchLine, hardwareProp)) {
                return 4;
            }
        } else if (!isHardwareMatch(metadata)) {
            return 4;
        }
        String targetVersion = null;
        // readMetadata never returns null, so the metadata.get calls below are reached with a map
        // that may simply be empty.
        if (metadata != null) {
            targetVersion = parseVersionFromProduct(metadata.get("pre-version"));
        }
        LogUtils.d(TAG, "preVer=" + targetVersion);
        // A pre-version, when present, must equal the current soft version; a package without one
        // passes this check.
        if (!(TextUtils.isEmpty(targetVersion) || TextUtils.equals(targetVersion, VersionUtils.getSoftVersion()))) {
            return 6;
        }
        // On new build versions the parsed post-version must also be equalsWV to the current soft
        // version.
        if (!(!VersionUtils.isNewBuildVersion() || VersionUtils.equalsWV(parseVersionFromProduct(metadata.get("post-version")), VersionUtils.getSoftVersion()))) {
            return 6;
        }
        if (isPostVersionValid(metadata)) {
            return 0;
        }
        return 5;
    }

    public static boolean isUpgradeSupported() {
        // Non-export builds are always supported; export builds need either a region property or a
        // new build version.
        return !ConstantsUtils.ISEXPORT || !TextUtils.isEmpty(VersionUtils.get("ro.vivo.system.region.version")) || VersionUtils.isNewBuildVersion();
    }

    /**
     * Under FBE every path passes. Otherwise any character other than an ASCII letter or digit,
     * the file separator, '_', '-' or '.' makes it invalid, e.g. the space in "/sdcard/My Files".
     */
    private static boolean hasInvalidPathChars(String path) {
        if (CommonUtils.isFBE()) {
            return false;
        }
        boolean invalid = false;
        for (int pos = 0; pos < path.length(); pos++) {
            char ch = path.charAt(pos);
            if ((ch < '0' || ch > '9') && ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z'))) {
                if (ch != File.separatorChar && ch != '_' && ch != '-' && ch != '.') {
                    invalid = true;
                    break;
                }
            }
        }
        return invalid;
    }

    /**
     * Parses "key=value" lines into a map that is returned even when the zip or entry can't be
     * read. Keys and values are not trimmed, later duplicate keys overwrite earlier ones, and
     * "k=a=b" stores "a".
     */
    public static HashMap<String, String> readMetadata(String path, String mime) {
        InputStream inputStream = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
            ZipEntry entry = zipFile.getEntry(mime);
            if (entry != null) {
                inputStream = zipFile.getInputStream(entry);
            }
        } catch (ZipException e) {
            LogUtils.e(TAG, "readInZip ZipException " + e);
        } catch (IOException e2) {
            LogUtils.e(TAG, "readInZip IOException " + e2);
        }
        HashMap<String, String> metadata = new HashMap<>();
        if (inputStream != null) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    } else if (readLine.contains("=")) {
                        String[] split = readLine.split("=");
                        if (split != null && split.length > 1) {
                            metadata.put(split[0], split[1]);
                        }
                    }
                }
                bufferedReader.close();
            } catch (IOException e3) {
                LogUtils.e(TAG, "read in zip exception " + e3);
            }
        }
        CommonUtils.closeStream(inputStream);
        CommonUtils.closeStream(zipFile);
        return metadata;
    }

    /**
     * The hardware-device value only has to contain the hardware version as a substring; a missing
     * key gives false.
     */
    private static boolean isHardwareMatch(Map<String, String> metadata) {
        boolean match = false;
        if (metadata != null) {
            String target = metadata.get("hardware-device");
            LogUtils.d(TAG, "target hardware-device:" + target);
            if (target != null && target.contains(VersionUtils.getHardwareVersion())) {
                match = true;
            }
        }
        return match;
    }

    /**
     * Reads the property value (absent reads as "unknown") and checks that the script text
     * contains it. With the value "PD2001" and text containing == "PD2001", it returns true; null
     * text gives false.
     */
    public static boolean isProjectMatch(String projectContent, String propertyname) {
        String propertyVersion = VersionUtils.get(propertyname, "unknown");
        LogUtils.i(TAG, "reccoveryProjectCheckSucceed-->projectContent: " + projectContent + " --->propertyVersion of real: " + propertyVersion + " ---> propertyName: " + propertyname);
        return projectContent != null && projectContent.contains(propertyVersion);
    }

    /**
     * Equal versions pass: the parsed post-version only has to be not older than the current soft
     * version.
     */
    private static boolean isPostVersionValid(Map<String, String> metadata) {
        boolean bValid = false;
        if (metadata != null) {
            String postVersion = metadata.get("post-version");
            if (postVersion != null) {
                bValid = VersionUtils.compare(parseVersionFromProduct(postVersion), VersionUtils.getSoftVersion()) >= 0;
            }
        }
        return bValid;
    }

    public static boolean isCombinedPackage(String fileName) {
        // The property is checked before the zip, so the package is not opened when the ota status
        // is "1".
        String otastatus = VersionUtils.get("ro.vivo.ota.status");
        if (otastatus != null && "1".equals(otastatus)) {
            LogUtils.i(TAG, "VersionCheck: ota status test success");
            return true;
        } else if (hasZipEntry(fileName, "update_combo")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only when the local-FBE countdown flag is set and no call is active. An A/B package in
     * update state 6 with strategy INSTALL_LOCAL, without force, shows dialog 108 within one day
     * (86400000 ms) of the recorded install time; past that day all four records are cleared.
     */
    public static void handleFbeCountDownDialog(Context context, boolean force) {
        if (PopDialogUtils.needPopCountDownDialog(context, ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE) && !CommonUtils.isCalling(context)) {
            AbUpdateInfo repository = AbUpdateManager.getInstance(context).queryAbUpdateInfo();
            String filePath = PopDialogUtils.getFbeLocalUpgradePackagePath(context);
            LogUtils.d(TAG, "filePath=" + filePath);
            if (!InstallUtils.isAbOtaPackage(filePath) || repository == null || repository.getUpdateState() != 6 || !ConstantsUtils.InstallStrategy.INSTALL_LOCAL.toString().equals(repository.getInstallStrategy()) || force) {
                // This branch acts only for non-A/B packages copied within the last day, so an A/B
                // package with force set does nothing. A low battery clears the stored path, time
                // and flag instead of showing the countdown.
                if (!InstallUtils.isAbOtaPackage(filePath) && System.currentTimeMillis() - PopDialogUtils.getFbeLocalUpgradePackageCoypDownTime(context) < 86400000) {
                    if (CommonUtils.isBatterySatisfied(context, CommonUtils.getUpdateBatteryLimit(context, false), CommonUtils.getUpdateBatteryLimit(context, false))) {
                        PopDialogUtils.showCountDownloadDialog(context, ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE, context.getResources().getString(R.string.updater_install_now), context.getResources().getString(R.string.updater_later), new File(filePath).getName(), 10L, false, false, false, "");
                        return;
                    }
                    PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(context);
                    PopDialogUtils.clearNeedPopCountDownDialogFlag(context, ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                    PopDialogUtils.clearFbeLocalUpgradePackagePath(context);
                }
            } else if (System.currentTimeMillis() - PopDialogUtils.getLocalUpgradeInstallDownTime(context) < 86400000) {
                PopDialogUtils.showOneDialog(context, 108, false, false);
                NotificationUtils.cancelNotification(context, 2000);
                NotificationUtils.cancelNotification(context, 2002);
            } else {
                PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(context);
                PopDialogUtils.clearNeedPopCountDownDialogFlag(context, ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                PopDialogUtils.clearFbeLocalUpgradePackagePath(context);
                PopDialogUtils.clearLocalUpgradeInstallDownTime(context);
            }
        }
    }

    public static void deleteLocalPackageAndReset(final Context context) {
        // The cleanup runs through HeavyWorker.runOrPostHeavy, and the A/B update is reset only
        // when the LOCAL source started it. It then deletes the local upgrade data directory and
        // clears the same four dialog records that handleFbeCountDownDialog clears.
        HeavyWorker.runOrPostHeavy(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(LocalUpgradeUtils.TAG, "deleteLocalPacakgeAndReset");
                if (BaseFrameUtils.PackageType.LOCAL.toString().equals(AbUpdateManager.getInstance(context).getCallerSrc())) {
                    AbUpdateManager.getInstance(context).resetUpdate();
                }
                IOUtils.deleteFile(CommonUtils.getLocalUpgradeDataDirectory(context));
                PopDialogUtils.clearFbeLocalUpgradePackageCoypDownTime(context);
                PopDialogUtils.clearFbeLocalUpgradePackagePath(context);
                PopDialogUtils.clearNeedPopCountDownDialogFlag(context, ConstantsUtils.DialogType.COUNTDOWN_INSTALL_LOCAL_FBE);
                PopDialogUtils.clearLocalUpgradeInstallDownTime(context);
            }
        });
    }

    /**
     * The two keys hold different things: LOCAL_LAST_ERROR_TIME stores the caller's time string
     * and LOCAL_LAST_FAIL_NAME stores epoch milliseconds.
     */
    public static void saveLastFailedTime(Context context, String time) {
        PrefsUtils.putString(context, LOCAL_LAST_ERROR_TIME, time);
    }

    public static void saveLastFailedMillis(Context context) {
        PrefsUtils.putLong(context, LOCAL_LAST_FAIL_NAME, System.currentTimeMillis());
    }

    public static String getLastFailedTime(Context context) {
        return PrefsUtils.getString(context, LOCAL_LAST_ERROR_TIME, "");
    }

    public static long getLastFailedMillis(Context context) {
        // Returns 0 when no failure was ever saved or after clearLastFailedRecords.
        return PrefsUtils.getLong(context, LOCAL_LAST_FAIL_NAME, 0L);
    }

    public static void clearLastFailedRecords(Context context) {
        PrefsUtils.removePrefs(context, LOCAL_LAST_ERROR_TIME);
        PrefsUtils.removePrefs(context, LOCAL_LAST_FAIL_NAME);
    }
}
