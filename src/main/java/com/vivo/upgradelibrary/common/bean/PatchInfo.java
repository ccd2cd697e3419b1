package com.vivo.upgradelibrary.common.bean;

/**
 * Paths of one patch merge: the installed apk, the downloaded patch and the apk to produce.
 */
public class PatchInfo {
    /**
     * Installed apk the patch is applied to.
     */
    private String oldFilePath;
    /**
     * Downloaded patch file.
     */
    private String patchFilePath;
    /**
     * Path the merged apk is written to.
     */
    private String outputFilePath;
    /**
     * Read through getOutputFileSha256; there is no setter.
     */
    private String outputFileSha256;
    /**
     * Read through getTempDir; there is no setter.
     */
    private String tempDir;

    public String getOldFilePath() {
        return oldFilePath;
    }

    public void setOldFilePath(String oldFilePath) {
        this.oldFilePath = oldFilePath;
    }

    public String getPatchFilePath() {
        return patchFilePath;
    }

    public void setPatchFilePath(String patchFilePath) {
        this.patchFilePath = patchFilePath;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    /**
     * Expected sha256 of the merged apk; null when the caller leaves the check to the sha check
     * that follows the merge.
     */
    public String getOutputFileSha256() {
        return outputFileSha256;
    }

    /**
     * Work directory of the merge; null lets the patcher choose.
     */
    public String getTempDir() {
        return tempDir;
    }
}
