/*
 * Holds the silent-install settings attached to an update. AssistantBean wraps an optional
 * SilenceInstallBean, whose fields carry the battery floor, time window, lock and boot limits,
 * auto-download condition and localized reminder texts. The outer helpers read through that nested
 * bean and treat a missing one as silent install being off. RemindJsonBean supplies one language's
 * title and content through the MultiLanguage interface.
 */
package com.vivo.updaterassistant.constant;

public class AssistantBean {

    /**
     * May be null; isSilent and isMobileAutoDlAllowed both treat null as silent install being off.
     */
    public SilenceInstallBean silenceInstall;

    public SilenceInstallBean getSilenceInstall() {
        return silenceInstall;
    }

    /**
     * Returns true only when silent install is on and the auto-download condition is exactly
     * "mobile". The isSilent check comes first, so the nested bean is known to be non-null before
     * it is read. An empty or null condition gives false because the literal is the receiver of
     * equals.
     */
    public boolean isMobileAutoDlAllowed() {
        if (!isSilent()) {
            return false;
        }

        SilenceInstallBean bean = getSilenceInstall();
        return "mobile".equals(bean.getAutoDlCondition());
    }

    public boolean isSilent() {
        return silenceInstall != null && silenceInstall.isSilenceInstall();
    }

    public void setSilenceInstall(SilenceInstallBean silenceInstall) {
        this.silenceInstall = silenceInstall;
    }

    /**
     * Settings holder whose fields are public and also exposed through getters and setters.
     * Defaults apply when a value is never set: sleepTime 30, all three limit flags true, and
     * empty strings for the time and text fields.
     */
    public static class SilenceInstallBean {

        public boolean isSilenceInstall;
        public int battery;
        public String beginTime = "";
        public String endTime = "";
        public boolean isAllDay;
        public boolean isConsoleLimit = true;
        public boolean isPinLimit = true;
        public boolean isSecureBootLimit = true;
        public long sleepTime = 30;
        public String autoDlCondition = "";
        public String remindMethod = "";
        /**
         * Reminder texts, one per language; may be null, and callers hand it to a language picker
         * that chooses a single entry.
         */
        public java.util.List<RemindJsonBean> remindJson;

        /**
         * Compares the enable flag, battery, begin and end times, all-day flag, three limit flags
         * and sleep time. autoDlCondition, remindMethod and remindJson play no part, so two beans
         * that differ only in those fields are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            else if (obj instanceof SilenceInstallBean) {
                SilenceInstallBean bean = (SilenceInstallBean) obj;
                boolean result = true;
                if (bean.isSilenceInstall == this.isSilenceInstall && bean.battery == this.battery && bean.beginTime.equals(this.beginTime) && bean.isConsoleLimit == this.isConsoleLimit && bean.endTime.equals(this.endTime) && bean.isAllDay == this.isAllDay && bean.isPinLimit == this.isPinLimit && bean.isSecureBootLimit == this.isSecureBootLimit && bean.sleepTime == this.sleepTime) {
                    return result;
                }
                result = false;
                return result;
            }
            else {
                return false;
            }
        }

        public String getAutoDlCondition() {
            return autoDlCondition;
        }

        // the battery threshold never goes below 15
        public int getBattery() {
            // The clamp is written back into the field, so a stored value of 10 becomes 15 on the
            // first read, and setBattery(10) followed by getBattery() returns 15.
            if (battery < 15) {
                battery = 15;
            }
            return battery;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public java.util.List<RemindJsonBean> getRemindJson() {
            return remindJson;
        }

        public String getRemindMethod() {
            return remindMethod;
        }

        public long getSleepTime() {
            return sleepTime;
        }

        public boolean isAllDay() {
            return isAllDay;
        }

        public boolean isConsoleLimit() {
            return isConsoleLimit;
        }

        public boolean isPinLimit() {
            return isPinLimit;
        }

        public boolean isSecureBootLimit() {
            return isSecureBootLimit;
        }

        public boolean isSilenceInstall() {
            return isSilenceInstall;
        }

        public void setAllDay(boolean allDay) {
            isAllDay = allDay;
        }

        public void setAutoDlCondition(String autoDlCondition) {
            this.autoDlCondition = autoDlCondition;
        }

        public void setBattery(int battery) {
            this.battery = battery;
        }

        public void setBeginTime(String beginTime) {
            this.beginTime = beginTime;
        }

        public void setConsoleLimit(boolean consoleLimit) {
            isConsoleLimit = consoleLimit;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setPinLimit(boolean pinLimit) {
            isPinLimit = pinLimit;
        }

        public void setRemindJson(java.util.List<RemindJsonBean> remindJson) {
            this.remindJson = remindJson;
        }

        public void setRemindMethod(String remindMethod) {
            this.remindMethod = remindMethod;
        }

        public void setSecureBootLimit(boolean secureBootLimit) {
            isSecureBootLimit = secureBootLimit;
        }

        public void setSilenceInstall(boolean silenceInstall) {
            isSilenceInstall = silenceInstall;
        }

        public void setSleepTime(long sleepTime) {
            this.sleepTime = sleepTime;
        }

        /**
         * Prints only the nine core settings under short labels; the auto-download condition,
         * remind method and reminder list are left out.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193AssistantBean\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193 \n");
            sb.append("isS: ");
            sb.append(isSilenceInstall());
            sb.append("\n");
            sb.append("b: ");
            // Going through getBattery here means that printing the bean also clamps a low battery
            // value in place.
            sb.append(getBattery());
            sb.append("\n");
            sb.append("bt: ");
            sb.append(getBeginTime());
            sb.append("\n");
            sb.append("et: ");
            sb.append(getEndTime());
            sb.append("\n");
            sb.append("isad: ");
            sb.append(isAllDay());
            sb.append("\n");
            sb.append("iscl: ");
            sb.append(isConsoleLimit());
            sb.append("\n");
            sb.append("ispl: ");
            sb.append(isPinLimit());
            sb.append("\n");
            sb.append("issbl: ");
            sb.append(isSecureBootLimit());
            sb.append("\n");
            sb.append("st: ");
            sb.append(getSleepTime());
            sb.append("\n");
            sb.append("\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191AssistantBean\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191");
            return sb.toString();
        }

        /**
         * Serializable, so an entry can be stored or passed as a whole; the MultiLanguage contract
         * lets a generic picker choose among entries by their code.
         */
        public static class RemindJsonBean implements com.vivo.updaterassistant.constant.MultiLanguage, java.io.Serializable {

            public String content;
            public String language;
            public String title;

            public RemindJsonBean() {
            }

            public String getContent() {
                return content;
            }

            /**
             * The code used for language matching is the language field itself, so getCountryCode
             * and getLanguage always return the same value.
             */
            @Override
            public String getCountryCode() {
                return language;
            }

            public String getLanguage() {
                return language;
            }

            public String getTitle() {
                return title;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public void setLanguage(String language) {
                this.language = language;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("language: ");
                sb.append(language);
                sb.append(",title: ");
                sb.append(title);
                sb.append(",content: ");
                sb.append(content);
                return sb.toString();
            }
        }

    }
}
