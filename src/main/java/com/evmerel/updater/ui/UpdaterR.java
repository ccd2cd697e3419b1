/*
 * Picks, once per process, which ids the updater UI uses for button backgrounds, colors and corner
 * radius, and holds fixed ids for notifications and dialogs. Drawable, Color and Dimen each fill
 * their public static fields in a static initializer that runs the first time the class is
 * touched. Each initializer runs the same chain of APIVersionUtils checks: isTier() first, then
 * isOverRom with 13.0f, 12.0f and 9.0f, then a fallback. Callers read the fields directly, so the
 * chosen values stay as set unless other code assigns them. NotificationId and DialogId hold only
 * constants and need no setup.
 */
package com.evmerel.updater.ui;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;

public class UpdaterR {
	public static final class Drawable{
		/**
		 * Both fields start at 0, but every branch below assigns both, so after the class loads
		 * neither reads 0.
		 */
		public static int stress_button_background_id = 0;
		public static int week_button_background_id = 0;

		static{
			// 背景资源替换
			if (APIVersionUtils.isTier()) {
				// isTier() is tested before any version check, so when it holds the tier ids win
				// whatever isOverRom would return; the branches run top to bottom and only the
				// first true one applies.
				stress_button_background_id = R.drawable.stress_button_background_tier;
				week_button_background_id = R.drawable.week_button_background_tier;
			} else if (APIVersionUtils.isOverRom(13.0f)) {
				// The 13.0f test sits above 12.0f and 9.0f, so if more than one holds, this one
				// wins; reordering the checks would change which ids are picked.
				stress_button_background_id = R.color.stress_button_color_rom13;
				week_button_background_id = R.drawable.week_button_background_rom13;
			} else if (APIVersionUtils.isOverRom(12.0f)) {
				stress_button_background_id = R.drawable.stress_button_background_rom12;
				week_button_background_id = R.drawable.week_button_background_rom12;
			} else if (APIVersionUtils.isOverRom(9.0f)) {
				stress_button_background_id = R.drawable.stress_button_background_rom9;
				week_button_background_id = R.drawable.week_button_background_rom9;
			} else{
				// The fallback reuses the tier ids, so a device matching none of the tests gets
				// the same backgrounds as the isTier() case.
				stress_button_background_id = R.drawable.stress_button_background_tier;
				week_button_background_id = R.drawable.week_button_background_tier;
			}
		}
	}
	
	/**
	 * Nine color ids chosen by the same check order as Drawable; each of the five branches assigns
	 * all nine, so none is left at 0.
	 */
	public static final class Color{
		/**
		 * A compile-time constant, the same on every device and not set by the check chain below.
		 */
		public static final int OS_STYLE_COLOR = 0xFFFF5666;
		
		public static int stress_button_color_id = 0;
		public static int stress_button_end_color_id = 0;
		public static int downloading_color_id = 0;
		public static int downloading_end_color_id = 0;
		public static int week_button_color_id = 0;
		public static int stress_bg_text_color_id = 0;
		public static int weak_bg_text_color_id = 0;
		public static int stress_selector_text_color_id = 0;
		public static int weak_selector_text_color_id = 0;
		
		static {
			// 颜色资源替换
			if (APIVersionUtils.isTier()) {
				// Here the button, end and downloading colors all share one id, so start and end
				// are the same color.
				stress_button_color_id = R.color.stress_button_color_tier;
				stress_button_end_color_id = R.color.stress_button_color_tier;
				downloading_color_id = R.color.stress_button_color_tier;
				downloading_end_color_id = R.color.stress_button_color_tier;
				week_button_color_id = R.color.week_button_color_theme;
				stress_bg_text_color_id = R.color.stress_bg_text_color_theme;
				weak_bg_text_color_id = R.color.weak_button_text_color_tier;
				stress_selector_text_color_id = R.color.stress_selector_text_color_tier;
				weak_selector_text_color_id = R.color.weak_button_text_color_tier;
			} else if (APIVersionUtils.isOverRom(13.0f)) {
				stress_button_color_id = R.color.stress_button_color_rom13;
				// -1 is not a usable id; here there is no end color, so code resolving this field
				// or downloading_end_color_id must treat -1 as absent rather than pass it to a
				// resource lookup.
				stress_button_end_color_id = -1;
				downloading_color_id = R.color.white_rom13;
				downloading_end_color_id = -1;
				week_button_color_id = R.color.week_button_color_rom13;
				// The only branch that takes a platform color instead of an app id.
				stress_bg_text_color_id = android.R.color.black;
				weak_bg_text_color_id = R.color.weak_button_text_color_rom13;
				stress_selector_text_color_id = R.color.weak_button_text_color_rom13;
				weak_selector_text_color_id = R.color.stress_white_text_color_theme;
			} else if (APIVersionUtils.isOverRom(12.0f)) {
				stress_button_color_id = R.color.stress_button_color_rom12;
				stress_button_end_color_id = R.color.stress_button_end_color_rom12;
				downloading_color_id = R.color.stress_button_color_rom12;
				downloading_end_color_id = R.color.stress_button_end_color_rom12;
				week_button_color_id = R.color.week_button_color_theme;
				stress_bg_text_color_id = R.color.stress_bg_text_color_theme;
				weak_bg_text_color_id = R.color.stress_button_color_rom12;//和深色按钮颜色一样
				stress_selector_text_color_id = R.color.stress_bg_text_color_theme;
				weak_selector_text_color_id = R.color.stress_white_text_color_theme;
			} else if (APIVersionUtils.isOverRom(9.0f)) {
				stress_button_color_id = R.color.stress_button_color_rom9;
				stress_button_end_color_id = R.color.stress_button_color_rom9;
				downloading_color_id = R.color.stress_button_color_rom9;
				downloading_end_color_id = R.color.stress_button_color_rom9;
				week_button_color_id = R.color.week_button_color_theme;
				stress_bg_text_color_id = R.color.stress_bg_text_color_theme;
				weak_bg_text_color_id = R.color.stress_button_color_rom9_tran;
				stress_selector_text_color_id = R.color.stress_selector_text_color_tier;
				weak_selector_text_color_id = R.color.stress_button_color_rom9_tran;
			}else{
				// The fallback assigns exactly the same nine ids as the isTier() branch.
				stress_button_color_id = R.color.stress_button_color_tier;
				stress_button_end_color_id = R.color.stress_button_color_tier;
				downloading_color_id = R.color.stress_button_color_tier;
				downloading_end_color_id = R.color.stress_button_color_tier;
				week_button_color_id = R.color.week_button_color_theme;
				stress_bg_text_color_id = R.color.stress_bg_text_color_theme;
				weak_bg_text_color_id = R.color.weak_button_text_color_tier;
				stress_selector_text_color_id = R.color.stress_selector_text_color_tier;
				weak_selector_text_color_id = R.color.weak_button_text_color_tier;
			}
		}
	}

	
	
	/**
	 * One corner-radius id, chosen by the same check order; the fallback again equals the tier
	 * value.
	 */
	public static final class Dimen{
	    public static int button_radius_id = 0;
	    static{
		// 圆角半径资源替换
			if (APIVersionUtils.isTier()) {
				button_radius_id = R.dimen.button_radius_tier;
			}else if (APIVersionUtils.isOverRom(13.0f)) {
				button_radius_id = R.dimen.button_radius_rom13;
			} else if (APIVersionUtils.isOverRom(12.0f)) {
				button_radius_id = R.dimen.button_radius_rom12;
			} else if (APIVersionUtils.isOverRom(9.0f)) {
				button_radius_id = R.dimen.button_radius_rom9;
			} else{
				button_radius_id = R.dimen.button_radius_tier;
			}
	    }
	}
	
	/**
	 * Every value here is distinct; if these are passed to NotificationManager.notify, a repeated
	 * id would replace the earlier notification. New ids must avoid all used values, including
	 * 1201 and 10001, which sit outside the 1000s and 2000s groups.
	 */
	public static final class NotificationId {
		public static final int noti_smart_switch_induce = 1002;
		public static final int noti_smart_install_failed_sim_secure = 1003;
		public static final int noti_close_sim_secure = 1004;
		public static final int noti_install_service = 1005;
		public static final int noti_download_status = 1006;
		public static final int noti_install_succeed = 1007;
		public static final int noti_copy_service = 1008;
		// 下载安装类通知
		public static final int noti_install_progress_ab = 2000;
		public static final int noti_instal_or_update_result = 2001;
		public static final int noti_install_pause_ab = 2002;
		public static final int noti_install_induce = 1201;
		//new version
		public static final int noti_new_version_arrived = 10001;
		
		//封测提示
		public static final int noti_closed_beta_to_be_open = 1100;
		public static final int noti_closed_beta_opening = 1101;
		
		//公测提示
		public static final int noti_public_beta_opening = 1102;
	}
	public static final class DialogId {
		public static final int dialog_network_disconnect = 1000;
		
		//封测 :1200-1299
		public static final int dialog_closed_beta_has_ended = 1200;
		public static final int dialog_closed_beta_apply_succeed = 1201;
		/**
		 * 1207 follows 1201 in source order but all of 1200-1207 are taken, so the next
		 * closed-beta id is 1208.
		 */
		public static final int dialog_closed_beta_apply_error = 1207;
		public static final int dialog_closed_beta_not_allowed_apply = 1202;
		public static final int dialog_closed_beta_cancel_apply_confirm = 1203;
		public static final int dialog_closed_beta_cancel_apply_failed = 1204;
		public static final int dialog_closed_beta_exit_confirm = 1205;
		public static final int dialog_closed_beta_exit_failed = 1206;
		
		//公测 :1300-1399
		public static final int dialog_public_beta_has_ended = 1300;
		public static final int dialog_public_beta_not_allowed = 1301;
		public static final int dialog_public_beta_join_failed = 1302;
		public static final int dialog_public_beta_exit_confirm = 1303;
		public static final int dialog_public_beta_exit_failed = 1304;
		
		//试用版隐私条款 :1400-1499
		public static final int dialog_trial_version_privacy_terms_id = 1400;
		public static final int dialog_trial_privacy_terms_withdrawal_failed = 1401;
		public static final int dialog_trial_privacy_terms_withdrawal_confirm = 1402;
		public static final int dialog_trial_privacy_terms_withdrawal_failed_request = 1403;
	}
}
