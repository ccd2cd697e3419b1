/*
 * Carries one app update result: status and message, target version, full-package and patch
 * download data with sizes and hashes, and flags for silent install, store redirection and dialog
 * or toast state. Concrete subclasses supply newInstance and downGradeLevel; the rest is plain
 * fields, accessors and logging. getRealSize picks between patch and full size by whether a patch
 * URL is set. All instances and both nested classes format toString through one static separator,
 * which the String constructor replaces for every object at once. The sha256 accessors read and
 * write the md5 and patchMd5 fields.
 */
package com.vivo.upgradelibrary.upmode.appdialog;

import android.text.TextUtils;

import java.util.List;

public abstract class AppUpdateInfo {

    public int modeFlag = 0;

    /**
     * Starts at -1 when the default constructor is used; the int constructor stores the passed
     * error code here instead.
     */
    public int stat = -1;
    /**
     * Protected so subclasses can set it directly; outside code goes through setJumpToStore and
     * the final isJumpToStore, and toString prints it as isJumpToStore.
     */
    protected boolean jumpToStore;
    public String msg = null;
    public String filename = null; // 文件名
    public int vercode = 0; // 版本号
    public String vername = null; // 版本名称
    public int level = -1;
    public int originalLevel = -1;
    /**
     * getRealSize treats a null or empty value here as no patch and reports size instead of
     * patchSize.
     */
    public String patch = null; // 差分包的url
    public int size = -1; // apk大小
    public int patchSize = -1; // 补丁apk的大小
    public PatchProperty patchProperties = null;
    public String description = null; // 更新描述
    public int patchVersion = -1;
    public String durl = null; // 最新包下载地址
    public boolean needUpdate = false; // 是否需要更新
    public boolean willShowDialog = false; // 是否将会展示
    public boolean haveToasted = false; // 是否已经toast提示
    public boolean userMode = false;//是否为用户模式更新
    public int allowSiUpdate = 0;
    public boolean isSlient = false;
    public long silentCurrentDownTime; //静默升级下载文件成功时间
    public long silentDownloadTime;
    public int silentDownUpgradeReason; // 静默升级时满足的下载条件
    public boolean isInstallOptimal;
    /**
     * Also the storage behind getSha256 and setSha256, and printed through getSha256 under the md5
     * label.
     */
    public String md5 = null; // 最新包md5值
    public String patchMd5 = null; // 补丁包md5值
    /**
     * Private and reachable only through getPkgName and setPkgName; toString does not print it.
     */
    private String pkgName;
    protected String thParam; //升级渠道打点上报请求参数
    public int appstoreUpdate;      // 应用市场更新开关，默认为0
    public int showAppstoreGuide;

    public int showSilentGuide;

    public SilentInstallConfig sic;

    public AppUpdateInfo() {

    }

    public AppUpdateInfo(int error) {
        stat = error;
    }

    /**
     * 设置所有实例 toString 使用的分隔符
     */
    public AppUpdateInfo(String separator) {
        // Assigning the static field affects objects created before and after this one, and the
        // nested classes too; the new object itself keeps every field at its default, with stat at
        // -1.
        AppUpdateInfo.separator = separator;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public abstract void downGradeLevel(int level);

    /**
     * Example: with patch "" and size 5000 this returns 5000; with patch set to any non-empty URL
     * and patchSize 1200 it returns 1200. An unset size or patchSize yields -1, widened to long.
     */
    public long getRealSize() {
        if (TextUtils.isEmpty(patch)) {
            return size;
        } else {
            return patchSize;
        }
    }

    public abstract AppUpdateInfo newInstance();

    public void setThParam(String param) {
        this.thParam = param;
    }

    public void setJumpToStore(boolean jumpToStore) {
        this.jumpToStore = jumpToStore;
    }

    public final boolean isJumpToStore() {
        return jumpToStore;
    }

    public final String getThParam() {
        return this.thParam;
    }

    /**
     * Not final, so a subclass override also changes the md5 value that toString prints.
     */
    public String getSha256() {
        return md5;
    }

    public String getPatchSha256() {
        return patchMd5;
    }

    public void setSha256(String md5) {
        this.md5 = md5;
    }

    public void setPatchSha256(String md5) {
        this.patchMd5 = md5;
    }

    /**
     * Static and non-final: shared by every instance and both nested classes, and changed globally
     * by the String constructor; defaults to a comma and a space.
     */
    protected static String separator = ", ";

    /**
     * 服务端静默安装控制 Data class
     *
     */
    public static class SilentInstallConfig {
        /**
         * Defaults to true; regainCount and regainTime default to 0.
         */
        public boolean condition = true;
        public int regainCount = 0;
        public int regainTime = 0;
        public static class InstallTime{
            public int insTiming;
            public int insExtra;
        }
        /**
         * May stay null, in which case toString omits the parenthesized list.
         */
        public List<InstallTime> insTime;

        @Override
        public String toString(){
            // Every value, including the last, is followed by the separator. Example with defaults
            // and one entry (1, 5): [condition:true, regainCount:0, regainTime:0, (insTime:1,
            // insExtra:5, )].
            final StringBuilder sb = new StringBuilder(60);
            sb.append("[");
            sb.append("condition:");
            sb.append(condition);
            sb.append(AppUpdateInfo.separator);
            sb.append("regainCount:");
            sb.append(regainCount);
            sb.append(AppUpdateInfo.separator);
            sb.append("regainTime:");
            sb.append(regainTime);
            sb.append(AppUpdateInfo.separator);
            if (insTime != null) {
                sb.append("(");
                for (InstallTime time : insTime) {
                    sb.append("insTime:");
                    // The ternary boxes the int, so a null list entry prints null for both insTime
                    // and insExtra instead of throwing.
                    sb.append(time == null ? null : time.insTiming);
                    sb.append(AppUpdateInfo.separator);
                    sb.append("insExtra:");
                    sb.append(time == null ? null : time.insExtra);
                    sb.append(AppUpdateInfo.separator);
                }
                sb.append(")");
            }
            sb.append("]");
            return sb.toString();
        }
    }

    public static class PatchProperty {
        public int newVersionCode; // hashpatch完整体对应的versionId
        public int oldVersionCode; // 用户手机当前app的versionId
        public long patchSize; // hashpatch差分包的大小
        public long patchSha256; // hashpatch差分包的hash值
        public long oldSha256; // 用户手机当前app的hash值

        @Override
        public String toString() {
            // Output labels differ from field names: patchSha256 and oldSha256 appear as
            // patchMd5Hash and oldMd5Hash, and the long values print as decimal numbers.
            final StringBuilder sb = new StringBuilder(60);
            sb.append("[");

            sb.append("newVersionCode:");
            sb.append(this.newVersionCode);
            sb.append(separator);
            sb.append("oldVersionCode:");
            sb.append(this.oldVersionCode);
            sb.append(separator);
            sb.append("patchSize:");
            sb.append(this.patchSize);
            sb.append(separator);
            sb.append("patchMd5Hash:");
            sb.append(this.patchSha256);
            sb.append(separator);
            sb.append("oldMd5Hash:");
            sb.append(this.oldSha256);
            sb.append(separator);
            sb.append("]");

            return sb.toString();
        }
    }

    @Override
    public String toString() {
        // Prints a fixed subset of fields in order, each followed by the shared separator;
        // patchProperties and sic delegate to their own toString, and null objects print as null.
        final StringBuilder sb = new StringBuilder(200);
        sb.append("[");

        sb.append("stat:");
        sb.append(this.stat);
        sb.append(separator);
        sb.append("msg:");
        sb.append(this.msg);
        sb.append(separator);
        sb.append("filename:");
        sb.append(this.filename);
        sb.append(separator);
        sb.append("vercode:");
        sb.append(this.vercode);
        sb.append(separator);
        sb.append("vername:");
        sb.append(this.vername);
        sb.append(separator);
        sb.append("durl:");
        sb.append(this.durl);
        sb.append(separator);
        sb.append("patch:");
        sb.append(this.patch);
        sb.append(separator);
        sb.append("patchProperties:");
        sb.append(this.patchProperties);
        sb.append(separator);
        sb.append("size:");
        sb.append(this.size);
        sb.append(separator);
        sb.append("md5:");
        // Goes through the getters rather than the fields, so subclass overrides of getSha256 and
        // getPatchSha256 show up here.
        sb.append(this.getSha256());
        sb.append(separator);
        sb.append("patchSize:");
        sb.append(this.patchSize);
        sb.append(separator);
        sb.append("patchMd5:");
        sb.append(this.getPatchSha256());
        sb.append(separator);
        sb.append("level:");
        sb.append(this.level);
        sb.append(separator);
        sb.append("description:");
        sb.append(this.description);
        sb.append(separator);
        sb.append("isSlient:");
        sb.append(this.isSlient);
        sb.append(separator);
        sb.append("isInstallOptimal:");
        sb.append(this.isInstallOptimal);
        sb.append(separator);
        sb.append("appstoreUpdate:");
        sb.append(this.appstoreUpdate);
        sb.append(separator);
        sb.append("isJumpToStore:");
        sb.append(this.jumpToStore);
        sb.append(separator);
        sb.append("th_param:");
        sb.append(this.thParam);
        sb.append(separator);
        sb.append("showSilentGuide:");
        sb.append(this.showSilentGuide);
        sb.append(separator);
        sb.append("sic:");
        sb.append(this.sic == null ? null : this.sic.toString());
        sb.append(separator);
        sb.append("]");

        return sb.toString();
    }
}
