/*
 * Supplies three string parts per region (in, asia, ru) through IUrl: x returns the region's label
 * such as "in-usrsys-api", y returns "iqoo" when Utils.isIqooBrand() is true and "vivoglobal"
 * otherwise, and z always returns "com". No class holds state.
 */
package com.evmerel.account.base.utils;

/**
 * 各地区用户系统接口域名的组成部分
 *
 */
public class UrlUtils {

	public static class InUsysUrl implements IUrl {

		@Override
		public String x() {
			return "in-usrsys-api";
		}

		/**
		 * The brand is checked on each call rather than cached, so y follows whatever
		 * Utils.isIqooBrand reports at that moment.
		 */
		@Override
		public String y() {
			if (Utils.isIqooBrand()) {
				return "iqoo";
			} else {
				return "vivoglobal";
			}

		}

		@Override
		public String z() {
			return "com";
		}
	}

	public static class AisaUsysUrl implements IUrl {

		@Override
		public String x() {
			return "asia-usrsys-api";
		}

		@Override
		public String y() {
			if (Utils.isIqooBrand()) {
				return "iqoo";
			} else {
				return "vivoglobal";
			}

		}

		@Override
		public String z() {
			return "com";
		}
	}

	public static class RuUsysUrl implements IUrl {

		@Override
		public String x() {
			return "ru-usrsys-api";
		}

		@Override
		public String y() {
			if (Utils.isIqooBrand()) {
				return "iqoo";
			} else {
				return "vivoglobal";
			}

		}

		@Override
		public String z() {
			return "com";
		}
	}

	interface IUrl {

		String x();

		String y();

		String z();
	}

}
