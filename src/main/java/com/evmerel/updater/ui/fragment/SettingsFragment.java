/*
 * Builds the updater settings screen: it inflates the preference list, drops rows that do not fit
 * the device, region or build, sets switch states from VgcCustomManager and system settings, and
 * turns changes and clicks into settings writes, strategy notifications and confirmation dialogs.
 * onAttach must store the host activity, and onActivityCreated must inflate the XML before
 * initView and vgcCheckedViewStatus touch the preference fields; an idle handler then highlights
 * the row named by the launch intent. Dialog dismiss listeners re-read stored values to resync
 * switches, and deleting downloads runs on a background thread. A static provider describes the
 * screen for settings search.
 */
package com.evmerel.updater.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evmerel.local.activity.LocalUpgradeActivity;
import com.evmerel.trialversion.PrivacyTermsHelper2;
import com.evmerel.trialversion.trialversion.activity.TrialVersionActivity;
import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.install.abinstall.AbUpdateManager;
import com.evmerel.updater.install.policy.InstallUtils;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.rx.event.DownloadEvent;
import com.evmerel.updater.search.BaseSearchIndexProvider;
import com.evmerel.updater.search.Indexable;
import com.evmerel.updater.search.PayloadSearchResource;
import com.evmerel.updater.search.RawDataEntry;
import com.evmerel.updater.search.ResultPayload;
import com.evmerel.updater.ui.SettingsActivity;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;
import com.evmerel.updater.ui.customfragment.CustomSettingsFragment;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.evmerel.vgc.custom.VgcCustomManager;
import com.evmerel.vgc.event.TypeChangeEvent;
import com.evmerel.vgc.event.VgcChangeEvent;
import com.vivo.updaterbaseframe.thread.BackgroundThread;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsFragment extends CustomSettingsFragment{

    private static final String TAG = "Updater/SettingsFragment";
    /**
     * Key of the settings entry itself in search results; it is used only by the search provider
     * below, never by the preference screen.
     */
    private static final String KEY_SETTINGS = "settings";
    /**
     * Keys that addPreference, removePreference, onPreferenceChange and onPreferenceClick switch
     * on; each *_EXPLAIN key names the explanation row paired with the switch of the same stem,
     * and the intent highlight and search index refer to rows by these same strings.
     */
    public static final String KEY_AUTO_DOWNLOAD = "auto_download";
    public static final String KEY_AUTO_DOWNLOAD_EXPLAIN = "auto_download_explain";
    public static final String KEY_INTELLIGENT_INSTALL = "intelligent_install";
    public static final String KEY_INTELLIGENT_INSTALL_EXPLAIN = "intelligent_install_explain";
    public static final String KEY_AUTO_CHECK_UPGRADE = "auto_check_upgrade";
    public static final String KEY_AUTO_CHECK_UPGRADE_EXPLAIN = "auto_check_upgrade_explain";
    public static final String KEY_USE_DATA_NET_CHECK_UPGRADE = "use_data_net_check_upgrade";
    public static final String KEY_USE_DATA_NET_CHECK_UPGRADE_EXPLAIN = "use_data_net_check_upgrade_explain";
    public static final String KEY_LOCAL_UPGRADE = "key_local_upgrade";
    public static final String KEY_CONFIG_UPGRADE = "key_config_upgrade";
    public static final String KEY_DELETE_UPGRADE = "key_delete_upgrade";
    public static final String KEY_TRIAL_VERSION = "key_trial_version";
    public static final String KEY_TRIAL_VERSION_EXPLAIN = "key_trial_version_explain";

    /**
     * Ids passed to showOneDialog; each selects one dialog case and its cached dialog field, so
     * they only have to be distinct from each other.
     */
    private final int DIALOG_CLOSE_AUTO_DOWNLOAD = 2;
    private final int DIALOG_CLOSE_INTELLIGENT_INSTALL = 3;
    private final int DIALOG_OPEN_INTELLIGENT_INSTALL = 4;
    private static final int DIALOG_CLOSE_AUTO_CHECK_UPGRADE = 5;
    private static final int DIALOG_OPEN_AUTO_DOWNLOAD_WITH_NO_AUTO_CHECK_UPGRADE = 6;
    private static final int DIALOG_DELETE_UPGRADE = 7;
    /**
     * The cast means the host must be a SettingsActivity, otherwise attaching throws
     * ClassCastException. mActivity is then the Context for every settings read and write, dialog
     * build and activity launch in this class.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (SettingsActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration pairs with the unregister in onDestroy; while registered, onVgcChangeEvent
        // receives VgcChangeEvent posts.
        RxBus.getInstance().register(this);
        // Preference values for this screen are kept in device-protected storage, so they are
        // readable before the first unlock.
        getPreferenceManager().setStorageDeviceProtected();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Inflation has to come first: initView and vgcCheckedViewStatus add, remove and check
        // rows on the screen this call fills.
        addPreferencesFromResource(R.xml.settings);
        initView(mActivity.getApplicationContext());
        // Runs after initView so the stored states are applied once the optional rows have been
        // dropped; it may remove more rows itself (intelligent install when its setting is
        // missing, auto download when intelligent install is on).
        vgcCheckedViewStatus();

        Intent intent = mActivity.getIntent();
        if (intent != null) {
            // The extra names the preference to highlight. It may be null or absent; then
            // findListPositionFromKey finds no match and -1 is handed to the highlight call.
            String key = intent.getStringExtra(":settings:fragment_args_key");
            LogUtils.i(TAG, "key:" + key);
            // Deferring to an idle handler lets the messages already queued on the main looper run
            // first, so the highlight is tried only after the pending list work on this thread.
            Looper.myQueue().addIdleHandler(new MyIdleHandler(key));
        }
    }

    /**
     * initPreference runs before setViewAttributes, which reads the preference fields and removes
     * rows through them.
     */
    private void initView(Context context) {
        initPreference();
        setViewAttributes(context);
    }

    /**
     * Decides which optional rows stay: titles and summaries by build, the two VGC-controlled
     * check switches, trial version on pads, the delete row on tier builds or when nothing is
     * downloaded, local upgrade by region and build, and config upgrade by VersionUtils.
     */
    private void setViewAttributes(Context context) {
        adapterForSummary(context);
        setVgcRelatedViewAttributes();
        if (disenableTrialVersion()) {
            removePreference(KEY_TRIAL_VERSION);
        }
        if (APIVersionUtils.isTier()) {
            removePreference(KEY_DELETE_UPGRADE);
        }
        DownloadInfoManager downloadManager = DownloadInfoManager.getInstance(mActivity);
        // The delete row is kept only when some bytes exist for either package: OTA 0 + VGC 0
        // removes it, while OTA 0 + VGC 1024 keeps it. The delete dialog also removes it after a
        // delete.
        if (downloadManager.getOtaCurrentBytes() + downloadManager.getVgcCurrentBytes() == 0) {
            removePreference(KEY_DELETE_UPGRADE);
        }

        // Local upgrade is removed only for a non-export, non-pad build without virtual A/B that
        // is also not a new build version; e.g. an old non-export phone build without virtual A/B
        // loses the row. If the outer test fails, the row stays and this fragment becomes its
        // click listener, routing taps to onPreferenceClick; if the outer test holds but the build
        // is new, the row stays without a listener set here.
        if (!ConstantsUtils.ISEXPORT && !APIVersionUtils.isPad()
                && !InstallUtils.isVirtualAbEnabled()) {
            if (!APIVersionUtils.isPad() && !VersionUtils.isNewBuildVersion()) {
                removePreference(KEY_LOCAL_UPGRADE);
            }
        } else if (mLocalUpdatePreference != null) {
            mLocalUpdatePreference.setOnPreferenceClickListener(this);
        }
        // The config-upgrade row stays only where VersionUtils.isShowConfigUpgrade allows;
        // onResume refreshes its red point.
        if (!VersionUtils.isShowConfigUpgrade(context)) {
            removePreference(KEY_CONFIG_UPGRADE);
        }
    }

    /**
     * Chooses title and summary text per build. Non-tier builds below ROM 5.0 keep their separate
     * explain rows and only retitle intelligent install. Every other build moves each explanation
     * into its switch's summary and then removes the explain rows.
     */
    private void adapterForSummary(Context context) {
        boolean isTier = APIVersionUtils.isTier();
        if (isTier) {
            // On tier builds the trial row is retitled from the trial_version string whatever the
            // region.
            mTrialVersionPreference.setTitle(context.getResources().getString(R.string.trial_version));
        }
        if (!isTier && !APIVersionUtils.isOverRom(5.0f)) {
            mIntelligentInstall.setTitle(R.string.intelligent_installation);
        } else {
            // The first path is taken on non-tier builds (ROM 5.0 or later) or where
            // RegionUtils.isDisabled or the region is RU; the else path covers tier builds outside
            // those regions, which get plain summaries and the overseas trial text. Inside the
            // first path, disabled regions and RU use plain setSummary and the European trial
            // text, while other regions go through setSummaryEx. Example: tier build in RU → first
            // path, plain summaries, European text.
            if (!isTier || RegionUtils.isDisabled()
                    || "RU".equalsIgnoreCase(VersionUtils.getCountryRegion())) {
                if (RegionUtils.isDisabled()
                        || "RU".equalsIgnoreCase(VersionUtils.getCountryRegion())) {
                    mAutoDownload.setSummary(context.getResources().getString(R.string.auto_download_summary));
                } else {
                    // setSummaryEx is found by name on the preference's runtime class and called
                    // with one CharSequence through ReflectUtils, so its presence is not checked
                    // at compile time.
                    ReflectUtils.invokeSingleParamMethod(mAutoDownload, "setSummaryEx", "java.lang.CharSequence", getResources().getString(R.string.auto_download_summary));
                }
                if (RegionUtils.isDisabled()
                        || "RU".equalsIgnoreCase(VersionUtils.getCountryRegion())) {
                    mIntelligentInstall.setSummary(context.getResources().getString(R.string.intelligent_installation_summary));
                } else {
                    ReflectUtils.invokeSingleParamMethod(mIntelligentInstall, "setSummaryEx", "java.lang.CharSequence", getResources().getString(R.string.intelligent_installation_summary));
                }
                if (RegionUtils.isDisabled()
                        || "RU".equalsIgnoreCase(VersionUtils.getCountryRegion())) {
                    mAutoCheckUpgrade.setSummary(context.getResources().getString(R.string.auto_check_upgrade_package_summary));
                } else {
                    ReflectUtils.invokeSingleParamMethod(mAutoCheckUpgrade, "setSummaryEx", "java.lang.CharSequence", getResources().getString(R.string.auto_check_upgrade_package_summary));
                }
                if (RegionUtils.isDisabled()
                        || "RU".equalsIgnoreCase(VersionUtils.getCountryRegion())) {
                    mUseDataNetCheckExplain.setSummary(context.getResources().getString(R.string.using_data_network_check_upgrade_package));
                } else {
                    ReflectUtils.invokeSingleParamMethod(mUseDataNetCheckExplain, "setSummaryEx", "java.lang.CharSequence", getResources().getString(R.string.using_data_network_check_upgrade_package));
                }
                if (RegionUtils.isDisabled()
                        || "RU".equalsIgnoreCase(VersionUtils.getCountryRegion())) {
                    mTrialVersionPreference.setSummary(context.getResources().getString(R.string.trial_version_summary_europe));
                } else {
                    ReflectUtils.invokeSingleParamMethod(mTrialVersionPreference, "setSummaryEx", "java.lang.CharSequence", getResources().getString(R.string.trial_version_summary));
                }
            } else {
                mAutoDownload.setSummary(context.getResources().getString(R.string.auto_download_summary));
                mIntelligentInstall.setSummary(context.getResources().getString(R.string.intelligent_installation_summary));
                mAutoCheckUpgrade.setSummary(context.getResources().getString(R.string.auto_check_upgrade_package_summary));
                mUseDataNetCheckExplain.setSummary(context.getResources().getString(R.string.using_data_network_check_upgrade_package));
                mTrialVersionPreference.setSummary(context.getResources().getString(R.string.trial_version_summary_overseas));
            }
            // Each build that reaches here drops the explain rows because their text now sits in
            // the summaries. Removing KEY_AUTO_CHECK_UPGRADE falls through and drops the switch as
            // well; setVgcRelatedViewAttributes, which runs next, adds the switch back when VGC
            // enables it, and on these builds addPreference skips the explain row.
            removePreference(KEY_AUTO_DOWNLOAD_EXPLAIN);
            removePreference(KEY_INTELLIGENT_INSTALL_EXPLAIN);
            removePreference(KEY_AUTO_CHECK_UPGRADE);
            removePreference(KEY_USE_DATA_NET_CHECK_UPGRADE_EXPLAIN);
            removePreference(KEY_TRIAL_VERSION_EXPLAIN);
        }
    }

    /**
     * Shows each check switch only when VgcCustomManager returns exactly 1 for it; any other
     * value, including the default 0 passed here, removes the switch and its explain row. It is
     * called again from onVgcChangeEvent, so it both adds and removes rather than only removing.
     */
    private void setVgcRelatedViewAttributes() {
        int autoCheckUpgradeEnable = VgcCustomManager.getInstance().getAutoCheckUpgradeEnable
                (0);
        int useNetCheckUpgradeEnable = VgcCustomManager.getInstance().getUseNetCheckUpgradeEnable
                (0);
        if (autoCheckUpgradeEnable != 1) {
            removePreference(KEY_AUTO_CHECK_UPGRADE);
        } else {
            addPreference(KEY_AUTO_CHECK_UPGRADE);
        }
        if (useNetCheckUpgradeEnable != 1) {
            removePreference(KEY_USE_DATA_NET_CHECK_UPGRADE);
        } else {
            addPreference(KEY_USE_DATA_NET_CHECK_UPGRADE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, including the return from the config update screen opened by
        // onPreferenceClick, so the red point is redrawn from its current state whenever the field
        // is set.
        LogUtils.d(TAG, "onResume: " + mConfigUpgradePreference);
        if (mConfigUpgradePreference != null) {
            mConfigUpgradePreference.refreshRedPointView(mActivity);
        }
    }

    /**
     * Applies stored values to the switches. Auto download defaults to checked (default 1). The
     * intelligent-install setting is read with -999 as a marker for missing: missing removes that
     * switch and its explain row; 1 hides auto download, checks intelligent install, writes 11 to
     * the auto-download setting and checks its switch; any other value, such as 0, leaves both
     * rows as they are.
     */
    private void vgcCheckedViewStatus() {
        VgcCustomManager vgcCustomManager = VgcCustomManager.getInstance();
        int autoDownloadChecked = vgcCustomManager.getAutoDownloadChecked
                (mActivity, 1);
        mAutoDownload.setChecked(1 == autoDownloadChecked);
        int checkIntelligentInstallStatus = CommonUtils.getIntFromSettings(mActivity,
                "vivo_update_intelligent_installation", -999);
        if (checkIntelligentInstallStatus == -999) {
            removePreference(KEY_INTELLIGENT_INSTALL);
        } else if (checkIntelligentInstallStatus == 1) {
            removePreference(KEY_AUTO_DOWNLOAD);
            mIntelligentInstall.setChecked(true);
            // Intelligent install on implies auto download on, so the auto-download setting is
            // rewritten to 11 and its switch checked even though its row was just removed.
            CommonUtils.putIntIntoSettings(mActivity, "vivo_update_auto_download", 11);
            mAutoDownload.setChecked(true);
        }

        // Both check switches default to checked (default 1) and are set even when
        // setVgcRelatedViewAttributes removed their rows, so re-adding a row later shows the
        // stored state.
        int autoCheckChecked = VgcCustomManager.getInstance().getAutoCheckUpgradeChecked(mActivity, 1);
        int useNetCheckChecked = VgcCustomManager.getInstance().getUseNetCheckUpgradeChecked(mActivity, 1);
        mAutoCheckUpgrade.setChecked(autoCheckChecked == 1);
        mUseDataNetCheckUpgrade.setChecked(useNetCheckChecked == 1);
    }

    /**
     * Maps the key to a flag first, then acts per flag; returns true for the four switch keys and
     * false for any other key. Several paths return true while a dialog is still open, and that
     * dialog's buttons and dismiss listener then set the switch from the stored value.
     */
    @Override
    public boolean onPreferenceChange(String key, Object newValue) {
        // newValue must be a non-null Boolean; it is unboxed into 1 or 0.
        int value = (Boolean) newValue ? 1 : 0;
        int flag = -1;
        switch (key) {
            case KEY_AUTO_DOWNLOAD:
                flag = 0;
                break;
            case KEY_INTELLIGENT_INSTALL:
                flag = 1;
                break;
            case KEY_AUTO_CHECK_UPGRADE:
                flag = 2;
                break;
            case KEY_USE_DATA_NET_CHECK_UPGRADE:
                flag = 3;
                break;
            default:
                break;
        }
        switch (flag) {
            case 0:
                if (value == 1) {
                    int checked = VgcCustomManager.getInstance().getAutoCheckUpgradeEnable(0);
                    int autoCheckUpgradeChecked = VgcCustomManager.getInstance().getAutoCheckUpgradeChecked(mActivity, 1);
                    // Turning auto download on while VGC enables auto check (enable 1) but its
                    // checked value is not 1 asks first: enable 1, checked 0 → dialog; enable 0 or
                    // checked 1 → direct enable, which tells the strategy and writes 11 to the
                    // auto-download setting.
                    if (checked == 1 && autoCheckUpgradeChecked != 1) {
                        showOneDialog(DIALOG_OPEN_AUTO_DOWNLOAD_WITH_NO_AUTO_CHECK_UPGRADE);
                    } else {
                        StrategyFactory.getInstance(mActivity)
                                .onPreferenceChanged(ConstantsUtils.PreferenceItem.AUTO_DOWNLOAD.toString(), true);
                        CommonUtils.putIntIntoSettings(mActivity, "vivo_update_auto_download", 11);
                    }
                } else {
                    // Turning it off stores nothing here; the close dialog writes on confirm, and
                    // its dismiss listener resets the switch from the stored value in every case.
                    showOneDialog(DIALOG_CLOSE_AUTO_DOWNLOAD);
                }
                break;
            case 1:
                // Any change to intelligent install first makes sure auto download is on: the
                // strategy is told only when the stored checked value is 0 (the default used
                // here), then 11 is written and the switch checked, whether the new value is on or
                // off.
                if (VgcCustomManager.getInstance().getAutoDownloadChecked(mActivity, 0) == 0) {
                    StrategyFactory.getInstance(mActivity).onPreferenceChanged(
                            ConstantsUtils.PreferenceItem.AUTO_DOWNLOAD.toString(), true);
                }
                CommonUtils.putIntIntoSettings(mActivity, "vivo_update_auto_download", 11);
                mAutoDownload.setChecked(true);
                if (value == 1) {
                    CommonUtils.putIntIntoSettings(mActivity, "vivo_update_intelligent_installation", 1);
                    mIntelligentInstall.setChecked(true);
                    removePreference(KEY_AUTO_DOWNLOAD);
                    StrategyFactory.getInstance(mActivity).onPreferenceChanged(ConstantsUtils.PreferenceItem
                            .INTELLIGENT_INSTALLATION.toString(), true);
                    // After enabling, a SIM PIN or secure boot opens a warning that links to
                    // security settings; the switch stays on either way.
                    if ((CommonUtils.hasSIMPinSet(mActivity) || CommonUtils.isSecureBootOpen(mActivity))) {
                        showOneDialog(DIALOG_OPEN_INTELLIGENT_INSTALL);
                    }
                } else {
                    // Turning off only opens the confirm dialog; the setting is written only when
                    // Close is picked.
                    showOneDialog(DIALOG_CLOSE_INTELLIGENT_INSTALL);
                }
                break;
            case 2:
                if (value == 1) {
                    // Enabling auto check stores 1 at once; disabling goes through a confirmation
                    // whose dismiss listener sets the switch from the stored value.
                    CommonUtils.putIntIntoSettings(mActivity, "updater_auto_check_upgrade_checked", 1);
                } else {
                    showOneDialog(DIALOG_CLOSE_AUTO_CHECK_UPGRADE);
                }
                break;
            case 3:
                // The data-network switch has no confirmation: a TypeChangeEvent(1, value) goes to
                // RxBus subscribers and the same 1 or 0 is stored.
                RxBus.getInstance().post(new TypeChangeEvent(1, value));
                CommonUtils.putIntIntoSettings(mActivity, "updater_use_data_net_check_upgrade_checked", value);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(String key) {
        // Same two-step key-to-flag mapping as onPreferenceChange; keys not handled here report
        // false.
        int flag = -1;
        switch (key) {
            case KEY_LOCAL_UPGRADE:
                flag = 0;
                break;
            case KEY_TRIAL_VERSION:
                flag = 1;
                break;
            case KEY_CONFIG_UPGRADE:
                flag = 2;
                break;
            case KEY_DELETE_UPGRADE:
                flag = 3;
                break;
            default:
                break;
        }
        switch (flag) {
            case 0: {
                LogUtils.i(TAG, "Local upgrade clicked!");
                Intent mIntent = new Intent(mActivity, LocalUpgradeActivity.class);
                // Marks the launch source as updater_settings for LocalUpgradeActivity.
                mIntent.putExtra("trigger", "updater_settings");
                JumpUtils.startActivitySafety(mActivity, mIntent);
                break;
            }
            case 1:
                jumpToTrialVersion();
                break;
            case 2:
                Intent intent = new Intent();
                // Opens the unified config update screen of a separate package by explicit
                // component; when the user returns, onResume redraws this row's red point.
                intent.setComponent(new ComponentName("com.vivo.abe", "com.vivo.unifiedconfig.ui.UnifiedConfigUpdateActivity"));
                JumpUtils.startActivitySafety(mActivity, intent);
                break;
            case 3:
                // Deletion never happens on the click itself; it waits for the Delete button of
                // the confirm dialog.
                showOneDialog(DIALOG_DELETE_UPGRADE);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * On a foldable in break mode before the trial privacy terms are agreed, the trial activity
     * opens without transition animation; every other case uses the normal launch. A ClickEvent is
     * posted after either launch.
     */
    private void jumpToTrialVersion() {
        LogUtils.i(TAG, "trial version clicked!");
        Intent intent = new Intent(mActivity, TrialVersionActivity.class);
        if (APIVersionUtils.isFoldable() && UiUtils.isBreakMode(mActivity) && !PrivacyTermsHelper2.isTrialPrivacyAgreed(mActivity)) {
            JumpUtils.startActivitySafetyWithoutAnim(mActivity, intent);
        } else {
            JumpUtils.startActivitySafety(mActivity, intent);
        }
        RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_TRIAL_VERSION));
    }

    /**
     * Builds and shows one of six dialogs by id. Each case rebuilds its dialog unless the cached
     * one is already showing, so repeated taps do not stack dialogs. All six ignore outside
     * touches and are styled by DialogButtonStyleRom13 when shown; three also post a
     * DIALOG_ON_SHOW event. An unknown id does nothing.
     */
    private void showOneDialog(int which) {
        LogUtils.i(TAG, "showOneDialog: " + which);
        switch (which) {
            case DIALOG_CLOSE_AUTO_DOWNLOAD:
                if (mDialogCloseAutoDownload == null || !mDialogCloseAutoDownload.isShowing()) {
                    mDialogCloseAutoDownload = newDialogBuilder(mActivity)
                            .setTitle(R.string.close_autodownload_switch)
                            .setMessage(R.string.close_auto_download_tips)
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing auto download also turns intelligent install off:
                                    // the strategy hears about intelligent install only if it was
                                    // stored as 1, then intelligent install is written 0, auto
                                    // download -11, and the strategy is told auto download is off.
                                    if (CommonUtils.getIntFromSettings(mActivity,
                                            "vivo_update_intelligent_installation",
                                            0) == 1) {
                                        StrategyFactory.getInstance(mActivity)
                                                .onPreferenceChanged(ConstantsUtils.PreferenceItem
                                                        .INTELLIGENT_INSTALLATION.toString(), false);
                                    }
                                    CommonUtils.putIntIntoSettings(mActivity, "vivo_update_intelligent_installation", 0);
                                    CommonUtils.putIntIntoSettings(mActivity, "vivo_update_auto_download", -11);
                                    StrategyFactory.getInstance(mActivity)
                                            .onPreferenceChanged(ConstantsUtils.PreferenceItem
                                                    .AUTO_DOWNLOAD.toString(), false);
                                    mAutoDownload.setChecked(false);
                                    dialog.dismiss();
                                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_YES_AUTO_DOWNLOAD_CLOSE,
                                            ConstantsUtils.DialogType.AUTO_DOWNLOAD_CLOCE, ""));
                                }
                            }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_NO_AUTO_DOWNLOAD_CLOSE,
                                            ConstantsUtils.DialogType.AUTO_DOWNLOAD_CLOCE, ""));
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_NO_AUTO_DOWNLOAD_CLOSE,
                                            ConstantsUtils.DialogType.AUTO_DOWNLOAD_CLOCE, ""));
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Runs after any dismissal, including after Close, and sets
                                    // the switch from the checked value read through
                                    // VgcCustomManager (default 0). Example: No or back leaves the
                                    // stored value, and if it reads 1 the switch the user just
                                    // turned off is checked again.
                                    int checked = VgcCustomManager.getInstance().getAutoDownloadChecked(mActivity, 0);
                                    if (checked == 1) {
                                        mAutoDownload.setChecked(true);
                                    } else {
                                        mAutoDownload.setChecked(false);
                                    }
                                }
                            }).create();
                    mDialogCloseAutoDownload.setCanceledOnTouchOutside(false);
                    mDialogCloseAutoDownload.setOnShowListener(new DialogButtonStyleRom13(mActivity));
                    mDialogCloseAutoDownload.show();
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_SHOW,
                            ConstantsUtils.DialogType.AUTO_DOWNLOAD_CLOCE, ""));
                }
                break;
            case DIALOG_CLOSE_INTELLIGENT_INSTALL:
                if (mDialogCloseIntelligentInstall == null || !mDialogCloseIntelligentInstall.isShowing()) {
                    mDialogCloseIntelligentInstall = newDialogBuilder(mActivity)
                            .setTitle(R.string.close_smartinstall_switch)
                            .setMessage(APIVersionUtils.isTier() || APIVersionUtils.isOverRom(5.0f) ? R.string.close_intelligent_install_tips_rom5_0 : R.string.close_intelligent_install_tips)
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming writes 0, tells the strategy, unchecks the switch
                                    // and adds back the auto download row (and its explain row on
                                    // older builds) that was hidden while intelligent install was
                                    // on. If VgcCustomManager says auto download closes together
                                    // with intelligent install, auto download is written -11 and
                                    // unchecked; otherwise it stays on as set when intelligent
                                    // install was enabled.
                                    CommonUtils.putIntIntoSettings(mActivity, "vivo_update_intelligent_installation", 0);
                                    StrategyFactory.getInstance(mActivity).onPreferenceChanged(ConstantsUtils.PreferenceItem
                                            .INTELLIGENT_INSTALLATION.toString(), false);
                                    mIntelligentInstall.setChecked(false);
                                    addPreference(KEY_AUTO_DOWNLOAD);
                                    boolean hasUnableForAutoDownload = VgcCustomManager.getInstance().isAutoDownloadClosedWithIntelligent(-1);
                                    if (hasUnableForAutoDownload) {
                                        CommonUtils.putIntIntoSettings(mActivity, "vivo_update_auto_download", -11);
                                        mAutoDownload.setChecked(false);
                                    }
                                    dialog.dismiss();
                                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_YES_SMART_INSTALL_CLOSE,
                                            ConstantsUtils.DialogType.SMART_INSTALL_CLOSE, ""));
                                }
                            }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_NO_SMART_INSTALL_CLOSE,
                                            ConstantsUtils.DialogType.SMART_INSTALL_CLOSE, ""));
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    RxBus.getInstance().post(new DialogEvent(19,
                                            ConstantsUtils.DialogType.SMART_INSTALL_CLOSE, ""));
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Sets the switch from the stored setting (default 0): after
                                    // Close it reads 0 and unchecks; after No or back it still
                                    // reads 1 and re-checks.
                                    int flag = CommonUtils.getIntFromSettings(mActivity,
                                            "vivo_update_intelligent_installation",
                                            0);
                                    if (flag == 1) {
                                        mIntelligentInstall.setChecked(true);
                                    } else {
                                        mIntelligentInstall.setChecked(false);
                                    }
                                }
                            }).create();
                    mDialogCloseIntelligentInstall.setCanceledOnTouchOutside(false);
                    mDialogCloseIntelligentInstall.setOnShowListener(new DialogButtonStyleRom13(mActivity));
                    mDialogCloseIntelligentInstall.show();
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_SHOW,
                            ConstantsUtils.DialogType.SMART_INSTALL_CLOSE, ""));
                }
                break;
            case DIALOG_OPEN_INTELLIGENT_INSTALL:
                if (mDialogOpenIntelligentInstall == null || !mDialogOpenIntelligentInstall.isShowing()) {
                    // Message choice: SIM PIN and secure boot → combined text; secure boot only →
                    // secure boot text; otherwise → SIM lock text, the remaining case that opens
                    // this dialog. Each has a rom5_0 variant for tier or ROM 5.0 and later builds,
                    // and the initial value is overwritten on every path.
                    boolean bootCheck = false;
                    boolean isSIMPinSet = CommonUtils.hasSIMPinSet(mActivity);
                    bootCheck = CommonUtils.isSecureBootOpen(mActivity);
                    int showTips = R.string.smart_switch_close_sim_locker_tips_rom5_0;
                    if (isSIMPinSet && bootCheck) {
                        showTips = APIVersionUtils.isTier() || APIVersionUtils.isOverRom(5.0f) ? R.string.smart_switch_close_sim_secure_tips_rom5_0 : R.string.smart_switch_close_sim_secure_tips;
                    } else if (bootCheck) {
                        showTips = APIVersionUtils.isTier() || APIVersionUtils.isOverRom(5.0f) ? R.string.smart_switch_close_secure_boot_tips_rom5_0 : R.string.smart_switch_close_secure_boot_tips;
                    } else {
                        showTips = APIVersionUtils.isTier() || APIVersionUtils.isOverRom(5.0f) ? R.string.smart_switch_close_sim_locker_tips_rom5_0 : R.string.smart_switch_close_sim_locker_tips;
                    }

                    mDialogOpenIntelligentInstall = newDialogBuilder(mActivity)
                            .setTitle(R.string.warning)
                            .setMessage(showTips)
                            .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                    JumpUtils.startActivitySafety(mActivity, intent);
                                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_SETTINGS_SMART_INSTALL_OPEN,
                                            ConstantsUtils.DialogType.SMART_INSTALL_OPEN, ""));
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_NO_SMART_INSTALL_OPEN,
                                            ConstantsUtils.DialogType.SMART_INSTALL_OPEN, ""));
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_CLICK_NO_SMART_INSTALL_OPEN,
                                            ConstantsUtils.DialogType.SMART_INSTALL_OPEN, ""));
                                }
                            }).create();
                    mDialogOpenIntelligentInstall.setCanceledOnTouchOutside(false);
                    mDialogOpenIntelligentInstall.setOnShowListener(new DialogButtonStyleRom13(mActivity));
                    mDialogOpenIntelligentInstall.show();
                    RxBus.getInstance().post(new DialogEvent(DialogEvent.DIALOG_ON_SHOW,
                            ConstantsUtils.DialogType.SMART_INSTALL_OPEN, ""));
                }
                break;
            case DIALOG_CLOSE_AUTO_CHECK_UPGRADE:
                if (mDialogCloseAutoCheckUpgrade == null||!mDialogCloseAutoCheckUpgrade.isShowing()) {
                    mDialogCloseAutoCheckUpgrade = newDialogBuilder(mActivity)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.close_auto_check_upgrade_package)
                            .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes stores 0 for auto check. After any dismissal the
                                    // listener below re-reads the checked value through
                                    // VgcCustomManager (default 1) and sets the switch to match,
                                    // so No or back re-check it.
                                    CommonUtils.putIntIntoSettings(mActivity,"updater_auto_check_upgrade_checked", 0);
                                }
                            }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    int autoCheckChecked = VgcCustomManager.getInstance().getAutoCheckUpgradeChecked(mActivity, 1);
                                    if (autoCheckChecked == 1) {
                                        mAutoCheckUpgrade.setChecked(true);
                                    } else {
                                        mAutoCheckUpgrade.setChecked(false);
                                    }
                                }
                            }).create();
                    mDialogCloseAutoCheckUpgrade.setCanceledOnTouchOutside(false);
                    mDialogCloseAutoCheckUpgrade.setOnShowListener(new DialogButtonStyleRom13(mActivity));
                    mDialogCloseAutoCheckUpgrade.show();
                }
                break;
            case DIALOG_OPEN_AUTO_DOWNLOAD_WITH_NO_AUTO_CHECK_UPGRADE:
                if (mDialogOpenAutoDownloadWithNoAutoCheckUpgrade == null || !mDialogOpenAutoDownloadWithNoAutoCheckUpgrade.isShowing()) {
                    mDialogOpenAutoDownloadWithNoAutoCheckUpgrade = newDialogBuilder(mActivity)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.open_auto_download_with_no_auto_check_upgrade)
                            .setPositiveButton(R.string.smart_install_switch_open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Open stores auto check 1 and auto download 11, checks the
                                    // auto check switch and tells the strategy; the auto download
                                    // switch keeps the on state the user gave it. No or back
                                    // uncheck auto download, as nothing was stored on the way to
                                    // this dialog.
                                    CommonUtils.putIntIntoSettings(mActivity,"updater_auto_check_upgrade_checked", 1);
                                    CommonUtils.putIntIntoSettings(mActivity, "vivo_update_auto_download", 11);
                                    mAutoCheckUpgrade.setChecked(true);
                                    StrategyFactory.getInstance(mActivity).onPreferenceChanged(ConstantsUtils.PreferenceItem
                                            .AUTO_DOWNLOAD.toString(), true);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mAutoDownload.setChecked(false);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mAutoDownload.setChecked(false);
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            }).create();
                    mDialogOpenAutoDownloadWithNoAutoCheckUpgrade.setCanceledOnTouchOutside(false);
                    mDialogOpenAutoDownloadWithNoAutoCheckUpgrade.setOnShowListener(new DialogButtonStyleRom13(mActivity));
                    mDialogOpenAutoDownloadWithNoAutoCheckUpgrade.show();
                }
                break;
            case DIALOG_DELETE_UPGRADE:
                if (mDialogDeleteUpgrade == null || !mDialogDeleteUpgrade.isShowing()) {
                    // Keep has no listener and only closes. Delete reads the current OTA and VGC
                    // update info, hands both to deleteAllDownload, shows the success toast right
                    // away while the deletion still runs in the background, removes the delete
                    // row, and clears the smart-install plan flag in the smart_install prefs if it
                    // is set.
                    mDialogDeleteUpgrade = newDialogBuilder(mActivity)
                            .setTitle(R.string.delete_download_title)
                            .setMessage(R.string.delete_download_tips)
                            .setPositiveButton(R.string.keep, null)
                            .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final UpdateInfo otaInfo = DownloadInfoManager.getInstance(mActivity).getAvailableUpdate();
                                    final VgcUpdateInfo vgcInfo = DownloadInfoManager.getInstance(mActivity).getAvailableVgcUpdate();
                                    deleteAllDownload(otaInfo, vgcInfo);
                                    CommonUtils.postToast(mActivity, R.string.delete_success, Toast.LENGTH_SHORT);
                                    removePreference(KEY_DELETE_UPGRADE);
                                    boolean isSet = PrefsUtils.getBoolean(mActivity, "is_smart_install_plan_set", false, "smart_install");
                                    if (isSet) {
                                        PrefsUtils.removePrefs(mActivity, "is_smart_install_plan_set", "smart_install");
                                    }
                                }
                            }).create();
                    mDialogDeleteUpgrade.setCanceledOnTouchOutside(false);
                    mDialogDeleteUpgrade.setOnShowListener(new DialogButtonStyleRom13(mActivity));
                    mDialogDeleteUpgrade.show();
                }
                break;
        }
    }

    /**
     * Stops the remote pop-up dialog on the calling thread, then on BackgroundThread calls
     * undoUpdate on AbUpdateManager, removes files, records and stored info, and posts
     * DELETE_DOWNLOAD last, so subscribers hear of it only after that work.
     */
    private void deleteAllDownload(final UpdateInfo fotaUpdateInfo, final VgcUpdateInfo vgcUpdateInfo) {
        CommonUtils.stopPopRemoteDialog(mActivity);
        BackgroundThread.runOrPost(new Runnable() {
            @Override
            public void run() {
                AbUpdateManager.getInstance(getContext()).undoUpdate(5, "");
                checkDownloadingPackageWhenDelete(fotaUpdateInfo, vgcUpdateInfo);
                RxBus.getInstance().post(new DownloadEvent(DownloadEvent.DELETE_DOWNLOAD));
            }
        });
    }

    /**
     * Two sources are used: the manager's current available-update info decides whether files and
     * records are removed, and the info captured when Delete was pressed decides which stored
     * update info is erased and which version is remembered as deleted. Both statuses are read
     * before any removal, so the strategy receives the state from before the delete.
     */
    private void checkDownloadingPackageWhenDelete(UpdateInfo fotaUpdateInfo,
                                                   VgcUpdateInfo vgcUpdateInfo) {
        DownloadInfoManager downloadInfoManager = DownloadInfoManager.getInstance(mActivity);
        int fotaStatus = downloadInfoManager.getFotaStatus();
        int vgcStatus = downloadInfoManager.getVgcStatus();
        boolean fotaUpdateInfoIsNull = (downloadInfoManager.getAvailableUpdate() == null);
        boolean vgcUpdateInfoIsNull = (downloadInfoManager.getAvailableVgcUpdate() == null);
        LogUtils.d(TAG, "fota dl status: " + fotaStatus + ",fota info is null ?: " +
                fotaUpdateInfoIsNull + ", vgc dl status: " + vgcStatus + ", vgc info is null ? " +
                vgcUpdateInfoIsNull);
        boolean bFotaDeleted = false;
        boolean bVgcDeleted = false;
        // Example: OTA info present and not updating → OTA directory reset, record deleted,
        // bFotaDeleted true; OTA info present but CommonUtils.isUpdating → nothing removed and the
        // flag stays false. VGC follows the same rule on its own.
        if (!fotaUpdateInfoIsNull) {
            if (!CommonUtils.isUpdating()) {
                LogUtils.d(TAG, "ota delete");
                downloadInfoManager.resetDownloadDirectory("ota_pacakge");
                downloadInfoManager.deleteDownloadRecord("ota_pacakge");
                bFotaDeleted = true;
            }
        }
        if (!vgcUpdateInfoIsNull) {
            if (!CommonUtils.isUpdating()) {
                LogUtils.d(TAG, "vgc delete");
                downloadInfoManager.resetDownloadDirectory("vgc_package");
                downloadInfoManager.deleteDownloadRecord("vgc_package");
                bVgcDeleted = true;
            }
        }
        // Non-null captured info erases its stored info and saves its version under the
        // *_delete_download_version key; null clears that key, so no version from an earlier
        // deletion is left behind.
        if (fotaUpdateInfo != null) {
            PrefsUtils.deleteUpdateInfo(mActivity,
                    fotaUpdateInfo.isActivePackage());
            PrefsUtils.putString(mActivity, "ota_delete_download_version",
                    fotaUpdateInfo.getVersion());
        } else {
            PrefsUtils.removePrefs(mActivity, "ota_delete_download_version");
        }
        if (vgcUpdateInfo != null) {
            PrefsUtils.deleteVgcUpdateInfo(mActivity,
                    vgcUpdateInfo.isActivePackage());
            PrefsUtils.putString(mActivity, "vgc_delete_download_version",
                    vgcUpdateInfo.getVersion());
        } else {
            PrefsUtils.removePrefs(mActivity, "vgc_delete_download_version");
        }
        // The deletion time is stored in milliseconds, and the strategy gets both statuses read
        // above with the two deleted flags; the four leading true arguments are passed as
        // literals.
        PrefsUtils.putLong(mActivity,
                "delete_download_time", System.currentTimeMillis());
        StrategyFactory.getInstance(mActivity).onPackageDeleteWhenNewChecked(true,
                true, true,
                true, fotaStatus, bFotaDeleted, vgcStatus, bVgcDeleted);
    }

    /**
     * Cases without break fall through: adding a switch also tries its explain row, and explain
     * rows are added only on non-tier builds below ROM 5.0, where adapterForSummary keeps them.
     * Example: KEY_AUTO_CHECK_UPGRADE on a ROM 5.0 build adds only the switch. Keys with no case
     * do nothing.
     */
    private void addPreference(String preference) {
        switch (preference) {
            case KEY_AUTO_DOWNLOAD:
                getPreferenceScreen().addPreference(mAutoDownload);
            case KEY_AUTO_DOWNLOAD_EXPLAIN:
                if (!APIVersionUtils.isTier() && !APIVersionUtils.isOverRom(5.0f)) {
                    getPreferenceScreen().addPreference(mAutoDownloadExplain);
                }
                break;
            case KEY_INTELLIGENT_INSTALL:
                getPreferenceScreen().addPreference(mIntelligentInstall);
            case KEY_INTELLIGENT_INSTALL_EXPLAIN:
                if (!APIVersionUtils.isTier() && !APIVersionUtils.isOverRom(5.0f)) {
                    getPreferenceScreen().addPreference(mIntelligentInstallExplain);
                }
                break;
            case KEY_AUTO_CHECK_UPGRADE:
                getPreferenceScreen().addPreference(mAutoCheckUpgrade);
            case KEY_AUTO_CHECK_UPGRADE_EXPLAIN:
                if (!APIVersionUtils.isTier() && !APIVersionUtils.isOverRom(5.0f)) {
                    getPreferenceScreen().addPreference(mAutoCheckExplain);
                }
                break;
            case KEY_USE_DATA_NET_CHECK_UPGRADE:
                getPreferenceScreen().addPreference(mUseDataNetCheckUpgrade);
            case KEY_USE_DATA_NET_CHECK_UPGRADE_EXPLAIN:
                if (!APIVersionUtils.isTier() && !APIVersionUtils.isOverRom(5.0f)) {
                    getPreferenceScreen().addPreference(mUseDataNetCheckExplain);
                }
                break;
            case KEY_LOCAL_UPGRADE:
                getPreferenceScreen().addPreference(mLocalUpdatePreference);
                break;
            case KEY_DELETE_UPGRADE:
                getPreferenceScreen().addPreference(mDeleteUpgradePreference);
                break;
            case KEY_TRIAL_VERSION:
                getPreferenceScreen().addPreference(mTrialVersionPreference);
            case KEY_TRIAL_VERSION_EXPLAIN:
                if (!APIVersionUtils.isTier() && !APIVersionUtils.isOverRom(5.0f)) {
                    getPreferenceScreen().addPreference(mTrialVersionExplain);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same fall-through as addPreference: removing a switch always removes its explain row too,
     * while an *_EXPLAIN key removes only that row. Keys with no case do nothing.
     */
    private void removePreference(String preference) {
        switch (preference) {
            case KEY_AUTO_DOWNLOAD:
                getPreferenceScreen().removePreference(mAutoDownload);
            case KEY_AUTO_DOWNLOAD_EXPLAIN:
                getPreferenceScreen().removePreference(mAutoDownloadExplain);
                break;
            case KEY_INTELLIGENT_INSTALL:
                getPreferenceScreen().removePreference(mIntelligentInstall);
            case KEY_INTELLIGENT_INSTALL_EXPLAIN:
                getPreferenceScreen().removePreference(mIntelligentInstallExplain);
                break;
            case KEY_AUTO_CHECK_UPGRADE:
                getPreferenceScreen().removePreference(mAutoCheckUpgrade);
            case KEY_AUTO_CHECK_UPGRADE_EXPLAIN:
                getPreferenceScreen().removePreference(mAutoCheckExplain);
                break;
            case KEY_USE_DATA_NET_CHECK_UPGRADE:
                getPreferenceScreen().removePreference(mUseDataNetCheckUpgrade);
            case KEY_USE_DATA_NET_CHECK_UPGRADE_EXPLAIN:
                getPreferenceScreen().removePreference(mUseDataNetCheckExplain);
                break;
            case KEY_LOCAL_UPGRADE:
                getPreferenceScreen().removePreference(mLocalUpdatePreference);
                break;
            case KEY_CONFIG_UPGRADE:
                getPreferenceScreen().removePreference(mConfigUpgradePreference);
                break;
            case KEY_DELETE_UPGRADE:
                getPreferenceScreen().removePreference(mDeleteUpgradePreference);
                break;
            case KEY_TRIAL_VERSION:
                getPreferenceScreen().removePreference(mTrialVersionPreference);
            case KEY_TRIAL_VERSION_EXPLAIN:
                getPreferenceScreen().removePreference(mTrialVersionExplain);
                break;
            default:
                break;
        }
    }

    /**
     * Delivered on the main thread, where preference changes belong. Only event id 1 rebuilds the
     * rows: visibility first, then checked states, the same order as at creation.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onVgcChangeEvent(VgcChangeEvent event) {
        LogUtils.i(TAG, "onVgcChangeEvent eventId = " + event.getEventId());
        if (event.getEventId() == 1) {
            setVgcRelatedViewAttributes();
            vgcCheckedViewStatus();
        }
    }

    @Override
    public void onDestroy() {
        // Ends bus delivery registered in onCreate.
        super.onDestroy();
        RxBus.getInstance().unregister(this);
    }

    // Highlights the preference named by the launch intent once the main queue is idle.
    private class MyIdleHandler implements MessageQueue.IdleHandler {
        /**
         * Key taken from the launch intent; null when the extra was absent.
         */
        private String key;

        public MyIdleHandler(String key) {
            this.key = key;
        }

        @Override
        public boolean queueIdle() {
            LogUtils.i(TAG, "IdleHandler queueIdle");
            // getHighLightViewGroup returns an Object; only a ListView result can be highlighted,
            // and any other result is ignored.
            final Object viewGroup = SettingsFragment.this.getHighLightViewGroup();
            if (viewGroup instanceof ListView) {
                highlightBackground(key, (ListView) viewGroup);
            }
            // Returning false removes this handler after one run, so the highlight happens once
            // per onActivityCreated.
            return false;
        }
    }

    /**
     * highlightBackground(int) is looked up by reflection on the list's runtime class; when the
     * class has no such public method, getMethod throws and the exception is only logged. A -1
     * index from a missing key is passed on unchanged.
     */
    private void highlightBackground(String key, ListView listView) {
        try {
            Method highlightBackgroundMethod = listView.getClass().getMethod("highlightBackground", int.class);
            int position = getIndexByKey(key, listView.getAdapter());
            LogUtils.i(TAG, "indexByKey:" + position);
            highlightBackgroundMethod.invoke(listView, position);
        } catch (Exception e) {
            LogUtils.d(TAG, e.getMessage());
        }
    }

    /**
     * Only a HeaderViewListAdapter is searched, and its positions count header rows, as the list
     * view's positions do. A null adapter or any other adapter type yields -1.
     */
    private int getIndexByKey(String key, ListAdapter adapter) {
        if (adapter == null) {
            LogUtils.i(TAG, "adapter null");
            return -1;
        }
        if (adapter instanceof HeaderViewListAdapter) {
            return findListPositionFromKey(adapter, key);
        }
        return -1;
    }

    /**
     * Linear scan returning the first position whose item is a Preference with an equal key; other
     * items are skipped and a null key never matches. Example: items [header, auto_download,
     * intelligent_install] with key intelligent_install → 2; no match → -1.
     */
    private int findListPositionFromKey(ListAdapter adapter, String key) {
        int result = -1;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            Object o = adapter.getItem(i);
            if (o instanceof Preference) {
                Preference preference = (Preference) o;
                String preferenceKey = preference.getKey();
                if (preferenceKey != null && preferenceKey.equals(key)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True only on pads; used both to drop the trial row from the screen and to leave trial
     * entries out of search.
     */
    public static boolean disenableTrialVersion() {
        if (APIVersionUtils.isPad()) {
            return true;
        }
        return false;
    }

    /**
     * Static, so search indexing can call it without a fragment instance; each result is computed
     * from the Context and the build checks at call time, not from the screen's state.
     */
    public static final Indexable.SearchIndexProvider SEARCH_INDEX_DATA_PROVIDER =
            new BaseSearchIndexProvider() {

                @Override
                public List<PayloadSearchResource> getXmlResourcesToIndex(
                        Context context, boolean enabled) {
                    // Returns one resource describing R.xml.settings. Map keys are a class name
                    // followed directly by a preference key. The default payload maps the trial
                    // key to the trial activity; on non-tier builds below ROM 5.0 it is replaced
                    // by one that maps intelligent install to an explicit intent with a
                    // change_title extra, so the trial mapping is not in the payload there.
                    List<PayloadSearchResource> result = new ArrayList<>();

                    ResultPayload payload;
                    final PayloadSearchResource data = new PayloadSearchResource(context);
                    final HashMap<String, String> intentClassNameMap = new HashMap<String, String>();
                    intentClassNameMap.put("com.evmerel.updater.ui.fragment.SettingsFragmentkey_trial_version",
                            "com.evmerel.trialversion.trialversion.activity.TrialVersionActivity");
                    data.xmlResId = R.xml.settings;
                    data.className = "com.evmerel.updater.ui.fragment.SettingsFragment";
                    data.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER_SETTINGS";
                    data.intentTargetPackage = "com.evmerel.updater";
                    payload = new ResultPayload(null, intentClassNameMap, null, null);
                    data.payload = payload;

                    if (!APIVersionUtils.isTier() && !APIVersionUtils.isOverRom(5.0f)) {
                        final HashMap<String, Intent> xmlPathIntentMap = new HashMap<String, Intent>();
                        Intent newIntent = new Intent();
                        newIntent.setComponent(new ComponentName("com.evmerel.updater", "com.evmerel.updater.ui.Settings"));
                        newIntent.putExtra("change_title", context.getString(R.string.intelligent_installation));
                        xmlPathIntentMap.put("com.evmerel.updater.ui.Settingsintelligent_install", newIntent);
                        payload = new ResultPayload(null, null, xmlPathIntentMap, null);
                        data.payload = payload;
                    }
                    result.add(data);
                    return result;
                }

                @Override
                public List<RawDataEntry> getRawDataToIndex(Context context,
                                                            boolean enabled) {
                    List<RawDataEntry> entries = new ArrayList<>();
                    final Resources res = context.getResources();
                    ResultPayload payload;
                    final RawDataEntry data = new RawDataEntry(context);
                    HashMap<String, Integer> fragmentResultMap = new HashMap<String, Integer>();
                    HashMap<String, String> intentClassNameMap = new HashMap<String, String>();
                    // Builds raw entries by build type. Tier builds add the updater entry, a
                    // settings entry and a trial entry; other builds add the updater entry, an
                    // extra entry when CommonUtils.isUpdaterInMydevice, and a settings entry.
                    // Trial and tips entries are appended after either branch.
                    if (APIVersionUtils.isTier()) {
                        data.key = "system_update";
                        data.title = res.getString(R.string.app_name);
                        data.screenTitle = getSearchIndexRawTitle(res, res.getString(R.string.app_name));
                        data.className = "com.evmerel.updater.ui.UpdateActivity";
                        data.intentAction = "com.evmerel.updater.action.START_UPDATERACTIVITY";
                        data.intentTargetPackage = "com.evmerel.updater";
                        fragmentResultMap.put("com.evmerel.updater.ui.UpdateActivitysystem_update", 1);
                        payload = new ResultPayload(null, null, null, fragmentResultMap);
                        data.payload = payload;
                        entries.add(data);

                        intentClassNameMap.put("com.evmerel.updater.ui.UpdateActivitysettings",
                                "com.evmerel.updater.ui.fragment.SettingsFragment");
                        fragmentResultMap.put("com.evmerel.updater.ui.UpdateActivitysettings", 3);

                        final RawDataEntry localRawEntry = new RawDataEntry(context);
                        localRawEntry.key = "settings";
                        localRawEntry.title = res.getString(R.string.settings);
                        localRawEntry.screenTitle = getSearchIndexRawTitle(res, res.getString(R.string.app_name));
                        localRawEntry.className = "com.evmerel.updater.ui.UpdateActivity";
                        localRawEntry.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER_SETTINGS";
                        localRawEntry.intentTargetPackage = "com.evmerel.updater";
                        payload = new ResultPayload(null, intentClassNameMap, null, fragmentResultMap);
                        localRawEntry.payload = payload;
                        entries.add(localRawEntry);

                        //trial version
                        final RawDataEntry trialData = new RawDataEntry(context);
                        trialData.key = "key_trial_version";
                        trialData.title = res.getString(R.string.trial_version);
                        trialData.screenTitle = res.getString(R.string.settings);
                        trialData.summaryOn = res.getString(R.string.trial_version_summary_overseas);
                        // Summary defaults to the overseas text; disabled regions and RU get the
                        // European text, as adapterForSummary does on screen.
                        if (RegionUtils.isDisabled() || "RU".equalsIgnoreCase(VersionUtils.getCountryRegion())) {
                            trialData.summaryOn = res.getString(R.string.trial_version_summary_europe);
                        }
                        trialData.className = "com.evmerel.updater.ui.fragment.SettingsFragment";
                        trialData.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER_SETTINGS";
                        intentClassNameMap.put("com.evmerel.updater.ui.fragment.SettingsFragmentkey_trial_version",
                                "com.evmerel.trialversion.trialversion.activity.TrialVersionActivity");
                        fragmentResultMap.put("com.evmerel.updater.ui.fragment.SettingsFragmentkey_trial_version", 3);
                        payload = new ResultPayload(null, intentClassNameMap, null, fragmentResultMap);
                        trialData.payload = payload;
                        entries.add(trialData);
                    } else {
                        APIVersionUtils.isPad();
                        data.key = "system_update";
                        data.title = res.getString(R.string.app_name);
                        data.screenTitle = getSearchIndexRawTitle(res, res.getString(R.string.app_name));
                        data.className = "com.evmerel.updater.ui.UpdateTempActivity";
                        data.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER";
                        data.intentTargetPackage = "com.evmerel.updater";
                        entries.add(data);

                        if (CommonUtils.isUpdaterInMydevice()) {
                            final RawDataEntry systemUpdateRaw = new RawDataEntry(context);
                            systemUpdateRaw.key = "system_update_9_2";
                            systemUpdateRaw.title = getSearchIndexRawTitle(res, res.getString(R.string.app_name));
                            systemUpdateRaw.screenTitle = getSearchIndexRawTitle(res, res.getString(R.string.app_name));
                            systemUpdateRaw.className = "com.evmerel.updater.ui.UpdateTempActivity";
                            systemUpdateRaw.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER";
                            systemUpdateRaw.intentTargetPackage = "com.evmerel.updater";
                            entries.add(systemUpdateRaw);
                        }

                        intentClassNameMap.put("com.evmerel.updater.ui.UpdateTempActivitysettings",
                                "com.evmerel.updater.ui.fragment.SettingsFragment");
                        fragmentResultMap.put("com.evmerel.updater.ui.UpdateTempActivitysettings", 1);

                        final RawDataEntry localRawEntry = new RawDataEntry(context);
                        localRawEntry.key = KEY_SETTINGS;
                        localRawEntry.title = res.getString(R.string.settings);
                        localRawEntry.screenTitle = getSearchIndexRawTitle(res, res.getString(R.string.app_name));
                        localRawEntry.className = "com.evmerel.updater.ui.UpdateTempActivity";
                        localRawEntry.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER";
                        localRawEntry.intentTargetPackage = "com.evmerel.updater";
                        payload = new ResultPayload(null, intentClassNameMap, null,
                                !APIVersionUtils.isOverAndroidP() ? null : fragmentResultMap);
                        localRawEntry.payload = payload;
                        entries.add(localRawEntry);
                    }

                    // On every non-pad device: the closed beta entry only outside disabled regions
                    // and RU, the trial title entry always, and the public beta entry only on
                    // non-export builds. All three share one payload holding an explicit intent to
                    // TrialVersionActivity.
                    if (!SettingsFragment.disenableTrialVersion()) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.evmerel.updater",
                                "com.evmerel.trialversion.trialversion.activity.TrialVersionActivity"));
                        payload = new ResultPayload(intent);
                        if (!RegionUtils.isDisabled() && !"RU".equalsIgnoreCase(VersionUtils.getCountryRegion())) {
                            //closed_bata_plan
                            final RawDataEntry closeBataRaw = createTrialVersionRaw(context, "closed_bata_plan",
                                    res.getString(R.string.closed_bata_plan),
                                    getSearchIndexRawTitle(res, res.getString(R.string.trial_version)),
                                    payload);
                            entries.add(closeBataRaw);
                        }

                        //trial_version_title
                        final RawDataEntry trialVersionRaw = createTrialVersionRaw(context,
                                "trial_version_title", res.getString(R.string.trial_version_title),
                                getSearchIndexRawTitle(res, res.getString(R.string.trial_version)),
                                payload);
                        entries.add(trialVersionRaw);

                        if (!ConstantsUtils.ISEXPORT) {
                            //public_bata_plan
                            RawDataEntry publicBataRaw = createTrialVersionRaw(context,
                                    "public_bata_plan", res.getString(R.string.osupdater),
                                    getSearchIndexRawTitle(res, res.getString(R.string.trial_version)),
                                    payload);
                            entries.add(publicBataRaw);
                        }
                    }

                    // Added only when the APIVersionUtils OS check passes and the external tips
                    // package is available. Both entries use the same explicit intent with
                    // discoveryId 0, and each subtitle is a JSON string listing its own key under
                    // pad_need_fullscreen_keys.
                    if (APIVersionUtils.isOriginOs()  &&
                            CommonUtils.isAppAvailable(context, "com.vivo.Tips", false)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.vivo.Tips",
                            "com.vivo.Tips.MainActivity"));
                    intent.putExtra("discoveryId", 0);
                    //updater explore
                    RawDataEntry exploreRaw = new RawDataEntry(context);
                    exploreRaw.key = "updater_explore";
                    exploreRaw.title = getSearchIndexRawTitle(res, res.getString(R.string.explore));
                    exploreRaw.screenTitle = getSearchIndexRawTitle(res, res.getString(R.string.app_name));
                    payload = new ResultPayload(intent);
                    exploreRaw.payload = payload;
                    exploreRaw.payload.subtitle = "{\"pad_need_fullscreen_keys\": [\"updater_explore\"]}";
                    entries.add(exploreRaw);

                    //updater_tips
                    RawDataEntry tipsRaw = new RawDataEntry(context);
                    tipsRaw.key = "updater_tips";
                    tipsRaw.title = getSearchIndexRawTitle(res,
                            res.getString(R.string.tips_package_name));
                    tipsRaw.screenTitle = getSearchIndexRawTitle(res, res.getString(R.string.app_name));
                    payload = new ResultPayload(intent);
                    tipsRaw.payload = payload;
                    tipsRaw.payload.subtitle = "{\"pad_need_fullscreen_keys\": [\"updater_tips\"]}";
                    entries.add(tipsRaw);
                    }

                    return entries;
                }

                // Fills the fixed target fields of a trial entry: the VIEW action, the updater
                // package, and TrialVersionActivity as both class name and target class. A null
                // payload leaves the entry's own payload in place.
                private RawDataEntry createTrialVersionRaw(Context context, String key, String title,
                                                           String screenTitle, ResultPayload payload) {
                    final RawDataEntry rawEntry = new RawDataEntry(context);
                    rawEntry.key = key;
                    rawEntry.title = title;
                    rawEntry.screenTitle = screenTitle;
                    rawEntry.className = "com.evmerel.trialversion.trialversion.activity.TrialVersionActivity";
                    rawEntry.intentAction = "android.intent.action.VIEW";
                    rawEntry.intentTargetPackage = "com.evmerel.updater";
                    rawEntry.intentTargetClass = "com.evmerel.trialversion.trialversion.activity.TrialVersionActivity";
                    if (payload != null) {
                        rawEntry.payload = payload;
                    }
                    return rawEntry;
                }

                @Override
                public List<String> getNonIndexableKeys(Context context) {
                    final List<String> keys = new ArrayList<>();
                    // Keys listed here are left out of search. Local upgrade uses the same test
                    // that removes it from the screen; auto download is left out while intelligent
                    // install is stored as 1, matching the screen; delete, auto check and
                    // data-network check are left out in every case.
                    if (!ConstantsUtils.ISEXPORT
                            && !APIVersionUtils.isPad()
                            && !VersionUtils.isNewBuildVersion()
                            && !InstallUtils.isVirtualAbEnabled()) {
                        keys.add(SettingsFragment.KEY_LOCAL_UPGRADE);
                    }
                    if (SettingsFragment.disenableTrialVersion()) {
                        keys.add(KEY_TRIAL_VERSION);
                    }
                    if (CommonUtils.getIntFromSettings(context,
                            "vivo_update_intelligent_installation", 0) == 1) {
                        keys.add(SettingsFragment.KEY_AUTO_DOWNLOAD);
                    }
                    if (!VersionUtils.isShowConfigUpgrade(context)) {
                        keys.add(SettingsFragment.KEY_CONFIG_UPGRADE);
                    }
                    keys.add(KEY_DELETE_UPGRADE);
                    keys.add(KEY_AUTO_CHECK_UPGRADE);
                    keys.add(KEY_USE_DATA_NET_CHECK_UPGRADE);
                    setNonIndexableKeysOfNotDefaultUser(keys);
                    return keys;
                }

                // For any user other than the default one, the settings entry and the main rows
                // are left out as well. A null list is ignored.
                private void setNonIndexableKeysOfNotDefaultUser(List<String> keys) {
                    if (!CommonUtils.isCurrentDefaultUser() && keys != null) {
                        keys.add(KEY_INTELLIGENT_INSTALL);
                        keys.add(KEY_SETTINGS);
                        keys.add(KEY_AUTO_DOWNLOAD);
                        keys.add(KEY_LOCAL_UPGRADE);
                        keys.add(KEY_TRIAL_VERSION);
                        keys.add(KEY_CONFIG_UPGRADE);
                    }
                }

                // When CommonUtils.isUpdaterInMydevice, the given title is replaced by one of two
                // fixed setting titles picked by the CommonUtils UI check, so several entries then
                // share one title; otherwise the given title is returned unchanged.
                private String getSearchIndexRawTitle(Resources res, String defaultTitle) {
                    if (CommonUtils.isUpdaterInMydevice()) {
                        if (CommonUtils.showMonsterUIorIqooUi()) {
                            return res.getString(R.string.setting_title_monster);
                        }
                        return res.getString(R.string.setting_title_funtouch);
                    }
                    return defaultTitle;
                }
            };

}
