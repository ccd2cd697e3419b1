package e0;

import android.content.Context;

import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.utils.PrefsUtils;

/**
 * "Update notice handled" flag: the notice for a new version counts as handled once the update
 * screen has shown that version.
 */
public class UpdateNoticeUtils {
    /**
     * One key for both kinds of update, so a version marked handled for one kind also counts as
     * handled for the other.
     */
    private static final String KEY_HANDLED_VERSION = "update_notice_handled_version";

    /**
     * Records the version the update screen is showing (the stored update info of the given kind).
     */
    public static void setNoticeHandled(Context context, boolean isActive) {
        UpdateInfo info = PrefsUtils.getUpdateInfo(context, isActive);
        // Without a version nothing is written, and any earlier handled version stays.
        if (info != null && info.getVersion() != null) {
            PrefsUtils.putString(context, KEY_HANDLED_VERSION, info.getVersion());
        }
    }

    /**
     * True when there is no stored update of the given kind, or its version was already shown.
     */
    public static boolean isNoticeHandled(Context context, boolean isActive) {
        UpdateInfo info = PrefsUtils.getUpdateInfo(context, isActive);
        if (info == null || info.getVersion() == null) {
            return true;
        }
        // Exact, case-sensitive match; if nothing is stored the default null never equals.
        return info.getVersion().equals(PrefsUtils.getString(context, KEY_HANDLED_VERSION, null));
    }
}
