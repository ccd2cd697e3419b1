/*
 * Static lookups that return fixed color and dimension resource IDs for preference rows. The IDs
 * come from this library's R and from the list-item widget's R, and callers resolve them to actual
 * values.
 */
package androidx.preference;

public class PreferenceResUtils {
    public static int getTitleThemeColorResID() {
        return R.color.minelin_preference_title_text_color;
    }
    public static int getSummaryThemeColorResID() {
        return R.color.minelin_preference_summary_text_color;
    }
    public static int getSubTitleThemeColorResID() {
        return R.color.minelin_preference_subtitle_text_color;
    }
    /**
     * Picks between two subtitle colors by the flag: true returns the vos6_0 color and false
     * returns the vos5_0 one.
     */
    public static int getSubTitleColorResID(boolean isVos6) {
        return isVos6 ? com.torviria.widget.listitem.R.color.torviria_vlistitem_subtitle_color_vos6_0 : com.torviria.widget.listitem.R.color.torviria_vlistitem_subtitle_color_vos5_0;
    }
    public static int getCategoryTitleColorResID() {
        return com.torviria.widget.listitem.R.color.torviria_vlistitem_heading_title_color_vos6_0;
    }
    public static int getCategoryTitleThemeColorResID() {
        return R.color.minelin_preference_category_text_color_light;
    }
    public static int getListStartAndEndMargin() {
        return com.torviria.widget.listitem.R.dimen.torviria_vlistitem_normal_margin_start_vos5_0;
    }
    public static int getTitleColorResID() {
        return com.torviria.widget.listitem.R.color.torviria_vlistitem_content_title_color_vos5_0;
    }

    /**
     * Returns the same ID as the no-argument overload, whatever version is passed.
     */
    public static int getTitleColorResID(float vivoVersion) {
        return com.torviria.widget.listitem.R.color.torviria_vlistitem_content_title_color_vos5_0;
    }

    public static int getBackgroundThemeColorResID() {
        return R.color.preference_selected_background_color;
    }
}
