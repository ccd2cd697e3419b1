/*
 * Holds the silent-install settings carried by an update's info. The outer bean derives two flags
 * from the nested SilenceInstallBean: whether silent install is switched on, and whether automatic
 * download is allowed on a mobile connection. The nested bean holds the battery floor, time
 * window, limit flags, sleep interval, pre-download condition and per-language reminder texts.
 * String fields start empty rather than null, and every limit flag starts true.
 */
package com.evmerel.updaterassistant.constant;

import com.evmerel.updater.bean.MultiLanguage;

import java.io.Serializable;
import java.util.List;

public class AssistantBean {
	private AssistantBean.SilenceInstallBean silenceInstall;

	public AssistantBean.SilenceInstallBean getSilenceInstall() {
		return silenceInstall;
	}

	public void setSilenceInstall(AssistantBean.SilenceInstallBean silenceInstall) {
		this.silenceInstall = silenceInstall;
	}

	/**
	 * Returns false when no settings bean was set, so callers can use this instead of checking
	 * getSilenceInstall for null.
	 */
	public boolean isSilent() {
		return silenceInstall != null && silenceInstall.isSilenceInstall();
	}

	public boolean isMobileAutoDlAllowed() {
		// The settings bean is non-null once isSilent passes. The literal comes first, so a null
		// condition gives false instead of throwing.
		return isSilent() && "mobile".equals(getSilenceInstall().getAutoDlCondition());
	}

	public static class SilenceInstallBean {
		private boolean isSilenceInstall;
		private int battery;
		/**
		 * Empty defaults let equals call beginTime.equals and endTime.equals without a null check,
		 * unless a setter stored null.
		 */
		private String beginTime = "";
		private String endTime = "";
		/**
		 * Because these limits default to true, a bean whose setters are never called applies the
		 * console, PIN and secure-boot checks.
		 */
		private boolean isConsoleLimit = true;
		private boolean isAllDay;
		private boolean isPinLimit = true;
		private boolean isSecureBootLimit = true;
		/**
		 * Assistant4Strategy passes 60 times this value as the sleep interval, so the default 30
		 * becomes 1800.
		 */
		private long sleepTime = 30;
		//预下载条件
		private String autoDlCondition = "";
		//静默安装提醒
		private String remindMethod = "";

		/**
		 * Unlike the string fields, this list stays null until setRemindJson is called.
		 */
		private List<RemindJsonBean> remindJson;

		@Override
		public String toString() {
			// The dump leaves out autoDlCondition, remindMethod and remindJson.
			String message = "\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193SilenceInstallBean\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193\u2193 \n";
			message += "isSilenceInstall: " + isSilenceInstall() + "\n";
			message += "battery: " + getBattery() + "\n";
			message += "beginTime: " + getBeginTime() + "\n";
			message += "endTime: " + getEndTime() + "\n";
			message += "isAllDay: " + isAllDay() + "\n";
			message += "isConsoleLimit: " + isConsoleLimit() + "\n";
			message += "isPinLimit: " + isPinLimit() + "\n";
			message += "isSecureBootLimit: " + isSecureBootLimit() + "\n";
			message += "sleepTime: " + getSleepTime() + "\n";
			message += "\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191SilenceInstallBean\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191";
			return message;
		}

		@Override
		public boolean equals(Object obj) {
			boolean isEquals = true;
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof SilenceInstallBean)) {
				return false;
			}
			SilenceInstallBean bean = (SilenceInstallBean) obj;
			// Nine fields decide equality; autoDlCondition, remindMethod and remindJson are not
			// compared. Battery is read from the field, not through getBattery.
			if (bean.isSilenceInstall != isSilenceInstall || bean.battery != battery
					|| !bean.beginTime.equals(beginTime)
					|| bean.isConsoleLimit != isConsoleLimit
					|| !bean.endTime.equals(endTime) || bean.isAllDay != isAllDay || bean.isPinLimit != isPinLimit
					|| bean.isSecureBootLimit != isSecureBootLimit
					|| bean.sleepTime != sleepTime) {
				isEquals = false;
			}
			return isEquals;
		}

		public int getBattery() {
			//电量不低于15%
			if (battery < 15) {
				battery = 15;
			}
			return battery;
		}

		public void setBattery(int battery) {
			this.battery = battery;
		}

		public String getBeginTime() {
			return beginTime;
		}

		public void setBeginTime(String beginTime) {
			this.beginTime = beginTime;
		}

		public boolean isConsoleLimit() {
			return isConsoleLimit;
		}

		public void setConsoleLimit(boolean consoleLimit) {
			isConsoleLimit = consoleLimit;
		}

		public String getEndTime() {
			return endTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public boolean isAllDay() {
			return isAllDay;
		}

		public void setAllDay(boolean allDay) {
			isAllDay = allDay;
		}

		public boolean isSilenceInstall() {
			return isSilenceInstall;
		}

		public void setSilenceInstall(boolean silenceInstall) {
			isSilenceInstall = silenceInstall;
		}

		public boolean isPinLimit() {
			return isPinLimit;
		}

		public void setPinLimit(boolean pinLimit) {
			isPinLimit = pinLimit;
		}

		public boolean isSecureBootLimit() {
			return isSecureBootLimit;
		}

		public void setSecureBootLimit(boolean secureBootLimit) {
			isSecureBootLimit = secureBootLimit;
		}

		public long getSleepTime() {
			return sleepTime;
		}

		public void setSleepTime(long sleepTime) {
			this.sleepTime = sleepTime;
		}

		public String getAutoDlCondition() {
			return autoDlCondition;
		}

		public void setAutoDlCondition(String autoDlCondition) {
			this.autoDlCondition = autoDlCondition;
		}

		public String getRemindMethod() {
			return remindMethod;
		}

		public void setRemindMethod(String remindMethod) {
			this.remindMethod = remindMethod;
		}

		public List<RemindJsonBean> getRemindJson() {
			return remindJson;
		}

		public void setRemindJson(List<RemindJsonBean> remindJson) {
			this.remindJson = remindJson;
		}

		/**
		 * Holds one reminder title and content per language. getCountryCode returns the language
		 * field, so MultiLanguage lookups by country code match against the language.
		 */
		public static class RemindJsonBean implements MultiLanguage, Serializable {
			private String language;
			private String title;
			private String content;

			public String getContent() {
				return content;
			}

			public void setContent(String content) {
				this.content = content;
			}

			public String getLanguage() {
				return language;
			}

			public void setLanguage(String language) {
				this.language = language;
			}

			public String getTitle() {
				return title;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			@Override
			public String getCountryCode() {
				return language;
			}

			@Override
			public String toString() {
				return "language: " + language + ",title: " + title + ",content: " + content;
			}
		}
	}
}
