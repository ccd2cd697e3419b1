/*
 * Republishes the generated R ids that the SDK's code uses as constants in four nested holder
 * classes, one per resource kind: view ids, strings, drawables and colors. Each constant takes the
 * value of the R entry with the same name, so callers can reach these resources through ResIds.
 */
package com.vivo.tipssdk;

/**
 * Resource ids the SDK's views and utilities use, as aliases of the generated R.
 */
public final class ResIds {

    /**
     * No instances are made; only the nested classes' static constants are used.
     */
    private ResIds() {
    }

    /**
     * View ids, each equal to the R.id entry of the same name.
     */
    public static final class IdRes {
        public static final int load_text = R.id.load_text;
        public static final int progress = R.id.progress;
        public static final int ll_network_exception = R.id.ll_network_exception;
        public static final int iv_exception_icon = R.id.iv_exception_icon;
        public static final int network_exception_tv_refresh = R.id.network_exception_tv_refresh;
        public static final int network_exception_tv_set = R.id.network_exception_tv_set;
        public static final int tv_net_exception_tip = R.id.tv_net_exception_tip;
    }

    public static final class StringRes {
        public static final int tips_sdk_click_to_experience = R.string.tips_sdk_click_to_experience;
        public static final int tips_sdk_click_to_install_experience = R.string.tips_sdk_click_to_install_experience;
        public static final int tips_sdk_alums_save_path = R.string.tips_sdk_alums_save_path;
        public static final int tips_sdk_net_no_connect = R.string.tips_sdk_net_no_connect;
        public static final int tips_sdk_error_net = R.string.tips_sdk_error_net;
        public static final int tips_sdk_set_net = R.string.tips_sdk_set_net;
        public static final int tips_sdk_server_exception_tip = R.string.tips_sdk_server_exception_tip;
    }

    /**
     * The exception icon and the text background each come as a pair, with and without an _os
     * suffix; the no-connect icon has a single entry.
     */
    public static final class DrawableRes {
        public static final int tips_sdk_icon_network_exception = R.drawable.tips_sdk_icon_network_exception;
        public static final int tips_sdk_icon_network_exception_os = R.drawable.tips_sdk_icon_network_exception_os;
        public static final int tips_sdk_icon_net_no_connect = R.drawable.tips_sdk_icon_net_no_connect;
        public static final int tips_sdk_bg_network_exception_tv = R.drawable.tips_sdk_bg_network_exception_tv;
        public static final int tips_sdk_bg_network_exception_tv_os = R.drawable.tips_sdk_bg_network_exception_tv_os;
    }

    /**
     * The title color has the same plain and _os pair.
     */
    public static final class ColorRes {
        public static final int tips_sdk_more_title_color = R.color.tips_sdk_more_title_color;
        public static final int tips_sdk_more_title_color_os = R.color.tips_sdk_more_title_color_os;
    }
}
