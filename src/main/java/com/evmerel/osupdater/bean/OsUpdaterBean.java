/*
 * Models a beta-recruitment result. BetaBean holds the round's ID, version, log, enrollment count,
 * deadline and server time, while ExtBean holds the user's join flag and result code. Most outer
 * getters go through hasBeta and fall back to -1, empty string or 0 when it fails. The remaining
 * time comes from JoinStatusUtils using the deadline and server time, and isRecruitOver combines
 * that with the enrollment count.
 */
package com.evmerel.osupdater.bean;

import com.evmerel.osupdater.utils.JoinStatusUtils;

public class OsUpdaterBean {

    private BetaBean betaInfo;
    private ExtBean ext;

    public void setBetaBean(BetaBean betaBean) {
        this.betaInfo = betaBean;
    }

    public ExtBean getExt() {
        return ext;
    }

    public void setExt(ExtBean ext) {
        this.ext = ext;
    }

    /**
     * A beta counts only with a BetaBean whose betaId is 0 or above; a BetaBean with betaId never
     * set has 0 and so counts.
     */
    public boolean hasBeta() {
        return betaInfo != null && betaInfo.getBetaId() > -1;
    }

    public int getBeatId() {
        if (hasBeta()) {
            return betaInfo.getBetaId();
        }
        return -1;
    }

    public int getBatchNumer() {
        return hasBeta() ? betaInfo.getBatchNumber() : -1;
    }

    public String getBetaLog() {
        return hasBeta() ? betaInfo.getBetaLog() : "";
    }

    public String getProjectVersion() {
        return hasBeta() ? betaInfo.getProjectVersion() : "";
    }

    public long getEnrollmentRemain() {
        return hasBeta() ? betaInfo.getEnrollmentRemain() : 0;
    }

    public boolean isJoined() {
        return ext != null && ext.isJoined();
    }

    /**
     * Raw value from calculateRemainTime; getRemainTime divides it as milliseconds.
     */
    public long getRemainTimeInMillins() {
        if (hasBeta()) {
            return JoinStatusUtils.calculateRemainTime(betaInfo.getDeadline(), betaInfo.getSystemTime());
        }
        return -1;
    }

    /**
     * Returns one coarse number with no unit: whole days above a day, else whole hours above an
     * hour, else whole minutes above a minute, else 0. For example, 90,000,000 gives 1, 7,200,000
     * gives 2, and 30,000 gives 0. Exactly 86,400,000 is not above a day, so it gives 24.
     */
    public long getRemainTime() {
        if (hasBeta()) {
            long time = JoinStatusUtils.calculateRemainTime(betaInfo.getDeadline(), betaInfo.getSystemTime());
            if (time > 24 * 60 * 60 * 1000) {
                time = time/(24 * 60 * 60 * 1000);
            } else if (time > 60 * 60 * 1000) {
                time = time/(60 * 60 * 1000);
            } else if (time > 60 * 1000) {
                time = time/(60 * 1000);
            } else {
                time = 0;
            }
            return time;
        }
        return -1;
    }

    /**
     * Without a beta, enrollment falls back to 0, so recruitment reads as over.
     */
    public boolean isRecruitOver() {
        return getEnrollmentRemain() <= 0 || getRemainTimeInMillins() <= 0;
    }

    public int getRescode() {
        return ext != null ? ext.getResCode() : -1;
    }

    /**
     * The BetaBean default enrollment of Long.MAX_VALUE yields 2; any set count yields 1, and so
     * does the no-beta fallback of 0.
     */
    public int getRemainType() {
        if (getEnrollmentRemain() < Long.MAX_VALUE) {
            return 1;
        }

        return 2;
    }

    public long getDeadline() {
        if (hasBeta()) {
            return betaInfo.getDeadline();
        }
        return 0;
    }

    /**
     * These three getters check only for a non-null BetaBean, not hasBeta, so an invalid betaId
     * still returns its values.
     */
    public long getExpectPushTime() {
        return betaInfo != null ? betaInfo.expectPushTime : 0;
    }

    public long getCurrentServerTime() {
        return betaInfo != null ? betaInfo.getSystemTime() : 0;
    }

    public long getOutTime() {
        // 600 matches the BetaBean default outTime.
        return betaInfo != null ? betaInfo.getOutTime() : 600;
    }

    public static class ExtBean {
        private boolean joined;
        /**
         * hasUpdated and resCode stay -1 until a setter runs.
         */
        private int hasUpdated = -1;
        private int resCode = -1;
        private String resMsg;

        public boolean isJoined() {
            return joined;
        }

        public void setJoined(boolean joined) {
            this.joined = joined;
        }

        public int getHasUpdated() {
            return hasUpdated;
        }

        public void setHasUpdated(int hasUpdated) {
            this.hasUpdated = hasUpdated;
        }

        public int getResCode() {
            return resCode;
        }

        public void setResCode(int resCode) {
            this.resCode = resCode;
        }

        public String getResMsg() {
            return resMsg;
        }

        public void setResMsg(String resMsg) {
            this.resMsg = resMsg;
        }
    }

    public static class BetaBean {

        private int betaId;
        private String projectVersion;
        // 还剩余的测试人数
        private long enrollmentRemain = Long.MAX_VALUE;
        private int batchNumber;
        private String betaLog;
        private long systemTime;
        private long expectPushTime;
        // 招募截止时间
        private long deadline = Long.MAX_VALUE;
        private long outTime = 600;

        public int getBetaId() {
            return betaId;
        }

        public void setBetaId(int betaId) {
            this.betaId = betaId;
        }

        public String getProjectVersion() {
            return projectVersion;
        }

        public void setProjectVersion(String projectVersion) {
            this.projectVersion = projectVersion;
        }

        public int getBatchNumber() {
            return batchNumber;
        }

        public void setBatchNumber(int batchNumber) {
            this.batchNumber = batchNumber;
        }

        public long getEnrollmentRemain() {
            return enrollmentRemain;
        }

        /**
         * Both setEnrollmentRemain overloads write the same long field; this one widens an int.
         */
        public void setEnrollmentRemain(int enrollmentRemain) {
            this.enrollmentRemain = enrollmentRemain;
        }

        public String getBetaLog() {
            return betaLog;
        }

        public void setBetaLog(String betaLog) {
            this.betaLog = betaLog;
        }

        public void setEnrollmentRemain(long enrollmentRemain) {
            this.enrollmentRemain = enrollmentRemain;
        }

        public long getSystemTime() {
            return systemTime;
        }

        public void setSystemTime(long systemTime) {
            this.systemTime = systemTime;
        }

        public long getDeadline() {
            return deadline;
        }

        public void setDeadline(long deadline) {
            this.deadline = deadline;
        }

        public long getExpectPushTime() {
            return expectPushTime;
        }

        public void setExpectPushTime(long expectPushTime) {
            this.expectPushTime = expectPushTime;
        }

        public long getOutTime() {
            return outTime;
        }

        public void setOutTime(long outTime) {
            this.outTime = outTime;
        }
    }
}
