/*
 * Mirrors the update-check server reply: a return code, a message and a data block holding an
 * UpdateInfo, a VgcUpdateInfo and an UpdateExtInfo. Two shortcut getters reach into the data block
 * so callers need not check it for null first.
 */
package com.evmerel.updater.bean;

/**
 * 检查更新的服务器返回数据。
 */
public class UpdateCheckResultInfo {

    private int retcode;
    private String message;

    private DataBean data;

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public UpdateInfo getFotaUpdateInfo() {
        // Returns null both when data is absent and when data holds no pacth entry.
        return data != null ? data.getPacth() : null;
    }

    public VgcUpdateInfo getVgcUpdateInfo() {
        // Same null handling as getFotaUpdateInfo, for the vgc entry.
        return data != null ? data.getVgc() : null;
    }

    /**
     * The ext entry has no shortcut getter and is reached only through getData().getExt().
     */
    public static class DataBean {
        private UpdateInfo pacth;

        private VgcUpdateInfo vgc;

        private UpdateExtInfo ext;

        public UpdateInfo getPacth() {
            return pacth;
        }

        public void setPacth(UpdateInfo pacth) {
            this.pacth = pacth;
        }

        public VgcUpdateInfo getVgc() {
            return vgc;
        }

        public void setVgc(VgcUpdateInfo vgc) {
            this.vgc = vgc;
        }

        public UpdateExtInfo getExt() {
            return ext;
        }

        public void setExt(UpdateExtInfo ext) {
            this.ext = ext;
        }
    }

}
