/*
 * Builds a locale code string for the current locale. Export builds delegate to a strings
 * library's matcher and log the result. Other builds derive the code from the resource
 * configuration's locale.
 */
package com.evmerel.updater.utils;

import android.content.Context;
import android.content.res.Configuration;


import java.util.Locale;

public final class LanguageUtils {

	private static final String TAG = "Updater/LanguageUtils";

	/**
	 * 查找匹配当前语言格式
	 * 
	 */
	public static String matchLanguage(Context context) {
		if (ConstantsUtils.ISEXPORT) {
			String language = com.vivo.strings.LanguageUtils
					.getMatchLanguage(context);
			LogUtils.i(TAG, "local:" + Locale.getDefault().toString() + "  match:" + language);
			return language;
		}
		Configuration config = context.getResources().getConfiguration();
		Locale local = config.locale;
		// Chinese for mainland, Hong Kong and Taiwan, plus US English, return only the country.
		// For example, zh_TW gives "TW" and en_US gives "US", while en_GB gives "GB_en" and a
		// plain fr locale with no country gives "_fr".
		boolean isChinese = ("CN".equals(local.getCountry()) && "zh"
				.equals(local.getLanguage()))
				|| ("HK".equals(local.getCountry()) && "zh".equals(local
						.getLanguage()))
				|| ("TW".equals(local.getCountry()) && "zh".equals(local
						.getLanguage()))
				|| ("US".equals(local.getCountry()) && "en".equals(local
						.getLanguage())) ? true : false;
		return local.getCountry() + (isChinese ? "" : "_" + local.getLanguage());
	}

}
