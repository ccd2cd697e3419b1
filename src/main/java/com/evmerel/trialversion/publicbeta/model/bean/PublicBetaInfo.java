/*
 * Models the beta server's reply, which Gson fills by field name: a retcode/msg envelope plus data
 * holding a BetaBean with recruitment details and an ExtBean with this user's status. The derived
 * checks walk getData() and return safe defaults when a level is missing, so callers need no null
 * checks. The field initializers in BetaBean and ExtBean survive when the JSON omits a key,
 * because Gson builds these classes through their implicit no-argument constructors. Those
 * defaults feed directly into isRecruitOver and getRemainType.
 */
package com.evmerel.trialversion.publicbeta.model.bean;

public class PublicBetaInfo {

    @Override
    public String toString() {
        return "PublicBetaInfo{" +
                "retcode=" + retcode +
                ", msg='" + msg + '\'' +
                ", data=" + (data != null ? data.toString() : null) +
                '}';
    }


    /**
     * retcode is tested only by requestSucceed, which decides whether BasePublicBetaRequestTask
     * passes the reply on or reports failure.
     */
    private int retcode;
    private String msg;
    private DataBean data;

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Returns null when data or data.betaInfo is absent.
     */
    public DataBean.BetaBean getBetaInfo() {
        return getData() != null ? getData().getBetaInfo() : null;
    }

    public DataBean.ExtBean getExt() {
        return getData() != null ? getData().getExt() : null;
    }

    /**
     * Returns 0 when no BetaBean is present, and a count of 0 already makes isRecruitOver true.
     */
    private long getEnrollmentRemain() {
        if (getBetaInfo() != null) {
            return getBetaInfo().getEnrollmentRemain();
        }
        return 0;
    }

    public boolean isJoined() {
        return getExt() != null && getExt().isJoined();
    }

    public boolean isFull() {
        return getExt() != null && getExt().isFull();
    }

    /**
     * Both times come from the server reply, so the device clock plays no part; for example,
     * deadline 10000 and systemTime 4000 give 6000. The method returns -1 without a BetaBean, and
     * with no deadline in the JSON the default Long.MAX_VALUE minus systemTime stays very large.
     */
    public long getRemainTimeInMillis() {
        if (getBetaInfo() != null) {
            return getBetaInfo().getDeadline() - getBetaInfo().getSystemTime();
        }
        return -1;
    }

    /**
     * Recruitment counts as over when seats are used up, time has run out, or ext says full. For
     * example, 5 seats, 6000 ms left and not full gives false. A missing enrollmentRemain (default
     * -1) also counts as over, because -1 <= 0.
     */
    public boolean isRecruitOver() {
        return getEnrollmentRemain() <= 0 || getRemainTimeInMillis() <= 0 || isFull();
    }

    /**
     * Returns 2 only when enrollmentRemain is exactly -1, its default when the key is absent. Any
     * other value gives 1, including 0 and the case with no BetaBean, where the helper returns 0.
     */
    public int getRemainType() {
        return getEnrollmentRemain() != -1 ? 1 : 2;
    }

    public boolean requestSucceed() {
        // Codes 200, 0 and 210 all count as success; any other value sends the task down its
        // failure path.
        return retcode == 200 || retcode == 0 || retcode == 210;
    }

    public static class DataBean {

        private BetaBean betaInfo;
        private ExtBean ext;

        public ExtBean getExt() {
            return ext;
        }

        public void setExt(ExtBean ext) {
            this.ext = ext;
        }

        public BetaBean getBetaInfo() {
            return betaInfo;
        }

        public void setBetaInfo(BetaBean betaInfo) {
            this.betaInfo = betaInfo;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "betaInfo=" + (betaInfo != null ? betaInfo.toString() : null) +
                    ", ext=" + (ext != null ? ext.toString() : null) +
                    '}';
        }

        public static class BetaBean {

            private int betaId;
            private String projectVersion;
            private int batchNumber;
            /**
             * -1 marks a count the server did not send, and getRemainType keys off that value.
             */
            private long enrollmentRemain = -1;
            private String betaLog;
            private long systemTime;
            /**
             * Defaults to Long.MAX_VALUE so that a missing deadline never reads as expired.
             */
            private long deadline = Long.MAX_VALUE;
            private long expectPushTime;
            private long outTime = 600L;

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
             * Two overloads exist, for int and long; both store into the same long field.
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

            @Override
            public String toString() {
                return "BetaBean{" +
                        "betaId=" + betaId +
                        ", projectVersion='" + projectVersion + '\'' +
                        ", batchNumber=" + batchNumber +
                        ", enrollmentRemain=" + enrollmentRemain +
                        ", betaLog='" + betaLog + '\'' +
                        ", systemTime=" + systemTime +
                        ", deadline=" + deadline +
                        ", expectPushTime=" + expectPushTime +
                        ", outTime=" + outTime +
                        '}';
            }
        }

        public static class ExtBean {

            private boolean joined;
            /**
             * The field name isfull is what Gson matches against the JSON key, while the accessors
             * are named full.
             */
            private boolean isfull;
            /**
             * Stays -1 until a reply carries resCode; PublicBetaApplyTask copies the server's
             * value into the cached info.
             */
            private int resCode = -1;
            private String resMsg;

            public boolean isJoined() {
                return joined;
            }

            public void setJoined(boolean joined) {
                this.joined = joined;
            }

            public boolean isFull() {
                return isfull;
            }

            public void setFull(boolean full) {
                isfull = full;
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

            @Override
            public String toString() {
                return "ExtBean{" +
                        "joined=" + joined +
                        ", isfull=" + isfull +
                        ", resCode=" + resCode +
                        ", resMsg='" + resMsg + '\'' +
                        '}';
            }
        }
    }
}
