/*
 * Holds one closed-beta response: a return code plus a DataBean that wraps status numbers
 * (ExtBean) and beta details (BetaInfoBean). The outer class adds null-safe shortcuts that reach
 * through data. It also has three predicates that require both parts to be present and then test
 * exact status values to decide which user action is offered. Presenters read the cached instance
 * from their model and call these predicates before applying, cancelling or exiting. They use
 * isAllowedApply to enforce a wait after a previous exit.
 */
package com.evmerel.trialversion.closedbeta.model.bean;

public class ClosedBetaInfo {

    private DataBean data;
    private int retcode;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    /**
     * Returns null instead of throwing when data is absent, so callers need one null check rather
     * than two.
     */
    public DataBean.BetaInfoBean getBetaInfo() {
        return getData() != null ? getData().getBetaInfo() : null;
    }

    public DataBean.ExtBean getExt() {
        return getData() != null ? getData().getExt() : null;
    }

    @Override
    public String toString() {
        return "ClosedBetaInfo{" +
                "data=" + (data == null ? null : data.toString())+
                ", retCode=" + retcode +
                '}';
    }

    /**
     * True only when both parts exist, alphaBatchStatus is exactly 4 and applyStatus is exactly
     * 100. Any other pair, such as 4 with 101 or 3 with 100, refuses the apply.
     */
    public boolean canApply() {
        return getBetaInfo() != null && getExt() != null
                && getExt().getAlphaBatchStatus() == 4
                && getExt().getApplyStatus() == 100;
    }

    /**
     * canApply, canCancelApply and canExitBeta each demand a different applyStatus (100, 101,
     * 102), so at most one of the three can be true for the same instance.
     */
    public boolean canCancelApply() {
        return getBetaInfo() != null && getExt() != null && getExt().getApplyStatus() == 101;
    }

    public boolean canExitBeta() {
        return getBetaInfo() != null && getExt() != null && getExt().getApplyStatus() == 102;
    }

    /**
     * Payload wrapper. Either member may be null when the response omits it, which is why the
     * outer shortcuts check data first.
     */
    public static class DataBean {

        private ExtBean ext;
        /**
         * Stored under the name alphaInfo but exposed only through getBetaInfo and setBetaInfo.
         */
        private BetaInfoBean alphaInfo;

        public ExtBean getExt() {
            return ext;
        }

        public void setExt(ExtBean ext) {
            this.ext = ext;
        }

        public BetaInfoBean getBetaInfo() {
            return alphaInfo;
        }

        public void setBetaInfo(BetaInfoBean betaInfo) {
            this.alphaInfo = betaInfo;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "ext=" + (ext == null ? null : ext.toString()) +
                    ", betaInfo=" + (alphaInfo != null ? alphaInfo.toString() : null) +
                    '}';
        }

        /**
         * Raw status numbers. applyStatus and alphaBatchStatus drive the outer predicates and the
         * presenter's view states. resultStatus is read by the presenters after a cancel, an exit
         * or an exam submission.
         */
        public static class ExtBean {

            private int alphaBatchStatus;
            private int applyStatus;
            private int resultStatus;

            public int getAlphaBatchStatus() {
                return alphaBatchStatus;
            }

            public void setAlphaBatchStatus(int alphaBatchStatus) {
                this.alphaBatchStatus = alphaBatchStatus;
            }

            public int getApplyStatus() {
                return applyStatus;
            }

            public void setApplyStatus(int applyStatus) {
                this.applyStatus = applyStatus;
            }

            public int getResultStatus() {
                return resultStatus;
            }

            public void setResultStatus(int resultStatus) {
                this.resultStatus = resultStatus;
            }

            @Override
            public String toString() {
                // Labels do not all match the field names; alphaBatchStatus prints as betaStatus.
                return "ExtBean{" +
                        "betaStatus=" + alphaBatchStatus +
                        ", applyStatus=" + applyStatus +
                        ", resultStatus=" + resultStatus +
                        '}';
            }
        }

        /**
         * Beta details. isAllowedApply compares systemTime and lastExitTime in milliseconds, while
         * outTime is a count of seconds.
         */
        public static class BetaInfoBean {

            private int alphaId;
            private String alphaTitle;
            private String alphaLog;
            private long enrollStartTime;
            private long enrollEndTime;
            private String examUrl;
            private int examId;
            private String timeZone;
            private int outTime;
            private long systemTime;
            private long lastExitTime;

            public int getAlphaId() {
                return alphaId;
            }

            public void setAlphaId(int alphaId) {
                this.alphaId = alphaId;
            }

            public String getAlphaTitle() {
                return alphaTitle;
            }

            public void setAlphaTitle(String alphaTitle) {
                this.alphaTitle = alphaTitle;
            }

            public String getAlphaLog() {
                return alphaLog;
            }

            public void setAlphaLog(String alphaLog) {
                this.alphaLog = alphaLog;
            }

            public String getTimeZone() {
                return timeZone;
            }

            public void setTimeZone(String timeZone) {
                this.timeZone = timeZone;
            }

            public long getEnrollStartTime() {
                return enrollStartTime;
            }

            public void setEnrollStartTime(long enrollStartTime) {
                this.enrollStartTime = enrollStartTime;
            }

            public long getEnrollEndTime() {
                return enrollEndTime;
            }

            public void setEnrollEndTime(long enrollEndTime) {
                this.enrollEndTime = enrollEndTime;
            }

            public String getExamUrl() {
                return examUrl;
            }

            public void setExamUrl(String examUrl) {
                this.examUrl = examUrl;
            }

            public int getExamId() {
                return examId;
            }

            public void setExamId(int examId) {
                this.examId = examId;
            }

            public int getOutTime() {
                return outTime;
            }

            public void setOutTime(int outTime) {
                this.outTime = outTime;
            }

            public long getSystemTime() {
                return systemTime;
            }

            public void setSystemTime(long systemTime) {
                this.systemTime = systemTime;
            }

            public long getLastExitTime() {
                return lastExitTime;
            }

            public void setLastExitTime(long lastExitTime) {
                this.lastExitTime = lastExitTime;
            }

            // Allowed once more than outTime seconds have passed since the last exit.
            public boolean isAllowedApply() {
                // Integer division drops the remainder before a strict comparison. Example:
                // systemTime 700500 and lastExitTime 100000 give 600500 ms, which becomes 600 s.
                // With outTime 600 the result is false; with 599 it is true.
                long elapsed = systemTime - lastExitTime;
                return (elapsed / 1000L) > outTime;
            }

            @Override
            public String toString() {
                // Labels differ from the fields (alphaId prints as betaId, alphaTitle as
                // betaVersion, examUrl as testPaperUrl), so search logs by these labels.
                return "BetaInfoBean{" +
                        "betaId=" + alphaId +
                        ", betaVersion='" + alphaTitle + '\'' +
                        ", betaInfo='" + alphaLog + '\'' +
                        ", timeZoneId='" + timeZone + '\'' +
                        ", startApplyTime=" + enrollStartTime +
                        ", deadlineApplyTime=" + enrollEndTime +
                        ", systemTime:" + systemTime +
                        ", lastExitTime:" + lastExitTime +
                        ", testPaperUrl='" + examUrl + '\'' +
                        ", testPaperId=" + examId +
                        ", outTime=" + outTime +
                        '}';
            }
        }
    }
}
