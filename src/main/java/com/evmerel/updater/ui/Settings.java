/*
 * Shows the updater's settings screen and keeps its check boxes in step with system-wide global
 * values for auto download, intelligent install and OS-updater reminders. onCreate inflates the
 * preference XML, drops entries by ROM level and export build, and wires the listeners. onResume
 * reads the global values back into the boxes each time the screen returns. onPreferenceChange
 * either writes a value and tells StrategyFactory at once, or opens a confirmation from
 * showOneDialog whose buttons do the write and whose dismiss listeners set the box from the stored
 * value. Dialog steps are posted as DialogEvents on RxBus, and the static
 * SEARCH_INDEX_DATA_PROVIDER describes the screen's entries to a settings search index.
 */
package com.evmerel.updater.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.VivoCheckBoxPreference;
import android.view.View;
import android.view.Window;

import com.evmerel.osupdater.ui.OsUpdaterActivity;
import com.evmerel.updater.R;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.rx.event.DialogEvent;
import com.evmerel.updater.search.IndexDataProviderBase;
import com.evmerel.updater.search.RawSearchItem;
import com.evmerel.updater.search.ResultPayload;
import com.evmerel.updater.search.SearchIndexProvider;
import com.evmerel.updater.search.XmlSearchItem;
import com.evmerel.updater.strategy.StrategyFactory;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.ReflectUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.app.VivoPreferenceActivity;
import com.vivo.common.BbkTitleView;
import com.vivo.common.animation.HoldingLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is both the change listener for the three check boxes and the click listener for
 * the local-upgrade and OS-updater rows, so both callbacks compare the incoming preference by
 * reference against the fields set in onCreate.
 */
public class Settings extends VivoPreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Obtained in onCreate; each confirmed change is reported to it through onPreferenceChanged
     * with the item and its new state.
     */
    private StrategyFactory mStrategyFactory;
    private VivoCheckBoxPreference mIntelligentInstall;
    private Preference mIntelligentInstallExplain;
    /**
     * The auto-download box and its explanation row are removed together while intelligent install
     * is on and added back when it is turned off.
     */
    private VivoCheckBoxPreference mAutoDownload;
    private Preference mAutoDownloadExplain;
    private Preference mLocalUpdatePreference;
    /**
     * The same key string is listed as non-indexable in the search provider for non-export builds,
     * where onCreate removes this row.
     */
    private final String LOCAL_UPGRADE_KEY = "key_local_upgrade";
    private Preference mOsUpdaterPreference;
    private Preference mOsUpdaterSummaryPreference;
    private VivoCheckBoxPreference mOsupdaterAcceptRemind;
    private Preference mSpace;
    private final String OSUPDATER_KEY = "key_osupdater";
    private final String OSUPDATER_SUMMARY = "osupdater_summary";
    private final String OSUPDATER_ACCEPT_REMIND = "osupdater_accept_remind";
    /**
     * Spacer row that onCreate removes, together with the local-upgrade row, in non-export builds.
     */
    private final String SPACE = "SPACE2";

    /**
     * Used only as switch cases in showOneDialog to pick which confirmation to build.
     */
    private final int DIALOG_CLOSE_AUTO_DOWNLOAD = 2;
    private final int DIALOG_CLOSE_INTELLIGENT_INSTALL = 3;
    private final int DIALOG_OPEN_INTELLIGENT_INSTALL = 4;
    private static final String TAG = "Updater/Settings";

    /**
     * Each field keeps the last dialog of its kind so dimissAllDialog can close it when the user
     * leaves; showing a new one replaces the reference.
     */
    private AlertDialog mDialogCloseAutoDownload;
    private AlertDialog mDialogCloseIntelligentInstall;
    private AlertDialog mDialogOpenIntelligentInstall;

    /**
     * Set only on ROM 11 and above, where the title comes from the header of
     * common_settings_layout rather than the activity title.
     */
    private HoldingLayout mHoldingLayout;
    private Map<String, Object> mSubViewMaps;
    private BbkTitleView mBbkTitleView;

    /**
     * Static so the search index can query it without an activity instance; it supplies the XML to
     * index, extra raw entries and the keys to hide.
     */
    public static final SearchIndexProvider.IndexDataProvider SEARCH_INDEX_DATA_PROVIDER =
            new IndexDataProviderBase() {
                @Override
                public List<XmlSearchItem> getXmlResourcesToIndex(Context context,
                        boolean enabled) {
                    // A single item points at the same preference XML that onCreate inflates, so
                    // an indexed entry opens this activity through the given action and package.
                    List<XmlSearchItem> xmlResItems = new ArrayList<XmlSearchItem>();
                    XmlSearchItem xmlResItem;
                    xmlResItem = new XmlSearchItem(context);
                    xmlResItem.xmlResId = R.layout.activity_settings;
                    xmlResItem.className = "com.evmerel.updater.ui.Settings";
                    xmlResItem.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER_SETTINGS";
                    xmlResItem.intentTargetPackage = "com.evmerel.updater";
                    // On ROM 5 and above, onCreate renames the intelligent-install box, so the
                    // search result gets an explicit intent carrying that same title under
                    // change_title.
                    if (APIVersionUtils.ISOVERROM5) {
                        HashMap<String, Intent> intentMaps =
                                new HashMap<String, Intent>();
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.evmerel.updater",
                                        "com.evmerel.updater.ui.Settings"));
                        intent.putExtra("change_title", context.getString(R.string.intelligent_installation_rom5_0));
                        // The map key is the class name followed directly by the preference key,
                        // with no separator between them.
                        intentMaps.put("com.evmerel.updater.ui.Settings" + "intelligent_install",
                                intent);
                        xmlResItem.payload = new ResultPayload(null, null,
                                intentMaps, null);
                    }
                    xmlResItems.add(xmlResItem);
                    return xmlResItems;
                }

                @Override
                public List<RawSearchItem> getRawDataToIndex(Context context,
                        boolean enabled) {
                    // The system_update entry is always added; title stays the app name while
                    // rawTitle may be replaced by getSearchIndexRawTitel.
                    List<RawSearchItem> rawResItems = new ArrayList<RawSearchItem>();
                    RawSearchItem rawResItem;
                    Resources res = context.getResources();

                    rawResItem = new RawSearchItem(context);
                    rawResItem.key = "system_update";
                    rawResItem.title = res.getString(R.string.app_name);
                    rawResItem.rawTitle = getSearchIndexRawTitel(res,res.getString(R.string.app_name));
                    rawResItem.className = "com.evmerel.updater.ui.UpdateTempActivity";
                    rawResItem.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER";
                    rawResItem.intentTargetPackage = "com.evmerel.updater";
                    rawResItems.add(rawResItem);

                    // A second entry is added only when the updater sits under the device page;
                    // there both title and rawTitle use the UI-specific string.
                    if (CommonUtils.isUpdaterInMydevice()){
                        rawResItem = new RawSearchItem(context);
                        rawResItem.key = "system_update_9_2";
                        rawResItem.title = getSearchIndexRawTitel(res,res.getString(R.string.app_name));
                        rawResItem.rawTitle = getSearchIndexRawTitel(res,res.getString(R.string.app_name));
                        rawResItem.className = "com.evmerel.updater.ui.UpdateTempActivity";
                        rawResItem.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER";
                        rawResItem.intentTargetPackage = "com.evmerel.updater";
                        rawResItems.add(rawResItem);
                    }

                    // Both maps are keyed by the temp-activity class name followed by settings;
                    // the summary map points that entry at this class, and the switch map is
                    // attached only on Android P and above.
                    Map<String, String> replaceSummaryMaps = new HashMap<String,String>();
                    replaceSummaryMaps.put("com.evmerel.updater.ui.UpdateTempActivitysettings","com.evmerel.updater.ui.Settings");
                    Map<String, Integer> switchMaps = new HashMap<String,Integer>();
                    switchMaps.put("com.evmerel.updater.ui.UpdateTempActivitysettings", 1);
                    rawResItem = new RawSearchItem(context);
                    rawResItem.key = "settings";
                    rawResItem.title = res.getString(R.string.settings);
                    rawResItem.rawTitle = getSearchIndexRawTitel(res,res.getString(R.string.app_name));
                    rawResItem.className = "com.evmerel.updater.ui.UpdateTempActivity";
                    rawResItem.intentAction = "com.vivo.action.ACTION_SYSTEM_UPDATER";
                    rawResItem.intentTargetPackage = "com.evmerel.updater";
                    // Below Android P the switch map is null, and getNonIndexableKeys also hides
                    // the settings key on those releases.
                    rawResItem.payload = new ResultPayload(null, replaceSummaryMaps,null,APIVersionUtils.isOverAndroidP() ? switchMaps : null);
                    rawResItems.add(rawResItem);
                    return rawResItems;
                }

                @Override
                public List<String> getNonIndexableKeys(Context context) {
                    List<String> keys = new ArrayList<String>();
                    boolean isNonIndexableLocalUpgradeKeys = false;
                    boolean isNonIndexableAutoDownloadKeys = false;
                    boolean isNonIndexableSettingsKeys = false;
                    // Below Android P the settings entry is hidden from search.
                    if (!APIVersionUtils.isOverAndroidP()) {
                        isNonIndexableSettingsKeys = true;
                        keys.add("settings");
                    }
                    // Non-export builds remove the local-upgrade row in onCreate, so its key is
                    // hidden here as well.
                    if (!ConstantsUtils.ISEXPORT) {
                        isNonIndexableLocalUpgradeKeys = true;
                        keys.add("key_local_upgrade");
                    }

                    // A global intelligent-install value of 1 hides auto_download, matching
                    // onResume, which removes that box in the same state; an unset value reads as
                    // 0.
                    if (android.provider.Settings.Global.getInt(context.getContentResolver(),
                         "vivo_update_intelligent_installation", 0) == 1) {
                        isNonIndexableAutoDownloadKeys = true;
                        keys.add("auto_download");
                    }

                    // Example: Android P or later, non-export build, intelligent install on,
                    // secondary user. The list holds key_local_upgrade and auto_download; the
                    // helper adds its fixed keys, skips those two, and appends settings.
                    setNonIndexableKeysOfNotDefaultUser(keys,
                            isNonIndexableSettingsKeys,
                            isNonIndexableLocalUpgradeKeys,
                            isNonIndexableAutoDownloadKeys);
                    return keys;
                }

                /**
                 * Hides the keys for users other than the default user; the flags
                 * tell which keys are already in the list.
                 */
                private void setNonIndexableKeysOfNotDefaultUser(List<String> keys,
                        boolean isNonIndexableSettingsKeys,
                        boolean isNonIndexableLocalUpgradeKeys,
                        boolean isNonIndexableAutoDownloadKeys) {
                    // Nothing is added for the default user or for a null list.
                    if(!CommonUtils.isCurrentDefaultUser() && (keys != null)) {
                        keys.add("intelligent_install");
                        keys.add("intelligent_install_explain");
                        keys.add("auto_check_upgrade");
                        keys.add("auto_check_upgrade_explain");
                        keys.add("use_data_net_check_upgrade");
                        keys.add("use_data_net_check_upgrade_explain");
                        keys.add("system_update");
                        keys.add("system_update_9_2");
                        if (!isNonIndexableAutoDownloadKeys) {
                            keys.add("auto_download");
                        }
                        keys.add("auto_download_explain");
                        if (!isNonIndexableLocalUpgradeKeys) {
                            keys.add("key_local_upgrade");
                        }
                        if (!isNonIndexableSettingsKeys) {
                            keys.add("settings");
                        }
                    }
                }

                // Returns the given default unless the updater sits under the device page. In that
                // case it picks one of three title strings by the two UI checks and the display
                // id.
                private  String getSearchIndexRawTitel(Resources res,String defaultId){
                    String result = defaultId;
                    if (CommonUtils.isUpdaterInMydevice()){
                        if (CommonUtils.isMonsterUI()){
                            if ("iQOO UI".equals(VersionUtils.getIqooDisplayId())) {
                                result = res.getString(R.string.setting_title_iqoo_ui);
                            }else {
                                result = res.getString(R.string.setting_title_monster);
                            }
                        }else {
                            result = res.getString(R.string.setting_title_funtouch);
                        }
                    }
                    return result;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set; on ROM 11 and above the
        // plain title bar is dropped because the header's title view is used instead.
        if (APIVersionUtils.isOverRom(11.0F)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onDialogEvent gets events for the
        // activity's whole life.
        RxBus.getInstance().register(this);
        if (APIVersionUtils.isOverRom(4.0F)) {
            Window window = getWindow();
            // -1 means no background is configured, and the decor view keeps its default.
            int backgroundId = CommonUtils.getSettingBackground();
            LogUtils.d(TAG, "backgroundId: " + backgroundId);
            if (window != null && backgroundId != -1) {
                window.getDecorView().setBackgroundResource(backgroundId);
            }
        }
        // Stores this screen's preference file in device-protected storage, so it can be read
        // before the user unlocks the device.
        getPreferenceManager().setStorageDeviceProtected();
        addPreferencesFromResource(R.layout.activity_settings);

        // Below ROM 11 the back button and title use the activity's own title helpers. Otherwise
        // the title view is looked up in the header sub-views map and may be absent, hence the
        // null checks.
        if (!APIVersionUtils.isOverRom(11.0F)) {
            initTitleLeftButton("", BbkTitleView.TITLE_BTN_BACK,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
            setTitle(R.string.settings);
        } else {
            setContentView(R.layout.common_settings_layout);
            mHoldingLayout = (HoldingLayout) findViewById(R.id.ceil);
            if (mHoldingLayout != null) {
                mSubViewMaps = mHoldingLayout.getHeaderSubViews();
                mBbkTitleView = (BbkTitleView) mSubViewMaps.get("BbkTitleView");
                if (mBbkTitleView != null) {
                    mBbkTitleView.setCenterText(
                            getString(R.string.settings));
                    mBbkTitleView.setLeftButtonIcon(BbkTitleView.TITLE_BTN_BACK);
                    mBbkTitleView.showLeftButton();
                    mBbkTitleView
                            .setLeftButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                }
            }
        }
        mStrategyFactory = StrategyFactory.getInstance(this);
        // The casts and the calls without null checks require the XML to hold intelligent_install,
        // auto_download, key_osupdater and osupdater_accept_remind with these types.
        mIntelligentInstall = (VivoCheckBoxPreference) findPreference("intelligent_install");
        mIntelligentInstallExplain = (Preference) findPreference("intelligent_install_explain");
        mIntelligentInstall.setOnPreferenceChangeListener(this);
        mAutoDownload = (VivoCheckBoxPreference) findPreference("auto_download");
        mAutoDownload.setOnPreferenceChangeListener(this);
        mAutoDownloadExplain = (Preference) findPreference("auto_download_explain");
        mOsUpdaterPreference = (Preference) findPreference(OSUPDATER_KEY);
        mOsUpdaterPreference.setOnPreferenceClickListener(this);
        mOsUpdaterSummaryPreference = (Preference) findPreference(OSUPDATER_SUMMARY);
        mOsupdaterAcceptRemind = (VivoCheckBoxPreference) findPreference(OSUPDATER_ACCEPT_REMIND);
        mOsupdaterAcceptRemind.setOnPreferenceChangeListener(this);

        // On ROM 5 and above, each explanation row becomes summary text on its main row, set by
        // invoking setSummaryEx by name with a CharSequence. The now separate explain and summary
        // rows are then removed.
        if (APIVersionUtils.ISOVERROM5) {
            ReflectUtils.invokeSingleParamMethod(mAutoDownload,
                    "setSummaryEx", "java.lang.CharSequence", getResources()
                            .getString(R.string.auto_download_summary));
            getPreferenceScreen().removePreference(mAutoDownloadExplain);
            mIntelligentInstall.setTitle(getResources().getString(R.string.intelligent_installation_rom5_0));
            ReflectUtils.invokeSingleParamMethod(mIntelligentInstall, "setSummaryEx", "java.lang.CharSequence", getResources().getString(R.string.intelligent_installation_summary));
            getPreferenceScreen().removePreference(mIntelligentInstallExplain);
            ReflectUtils.invokeSingleParamMethod(mOsUpdaterPreference, "setSummaryEx", "java.lang.CharSequence", getResources().getString(R.string.osupdater_summary));
            getPreferenceScreen().removePreference(mOsUpdaterSummaryPreference);
        }

        mLocalUpdatePreference = (Preference) findPreference(LOCAL_UPGRADE_KEY);
        mSpace = (Preference) findPreference(SPACE);
        // Export builds keep local upgrade, whose click opens LocalUpgradeActivity, and drop the
        // OS-updater rows below. Other builds drop local upgrade and the spacer but keep the
        // OS-updater rows.
        if (ConstantsUtils.ISEXPORT) {
            if (mLocalUpdatePreference != null) {
                mLocalUpdatePreference.setOnPreferenceClickListener(this);
            }
            getPreferenceScreen().removePreference(mOsUpdaterSummaryPreference);
        } else {
            getPreferenceScreen().removePreference(mLocalUpdatePreference);
            getPreferenceScreen().removePreference(mSpace);
        }

        if (ConstantsUtils.ISEXPORT) {
            getPreferenceScreen().removePreference(mOsUpdaterPreference);
            getPreferenceScreen().removePreference(mOsupdaterAcceptRemind);
        }
    }

    @Override
    protected void onResume() {
        LogUtils.i(TAG, "onResume");
        super.onResume();
        // Set true here and false in onPause, so the flag spans the time the screen is in front.
        CommonUtils.setUpdaterForegroundTag(true);
        
        // An unset auto-download value reads as 1, so the box starts checked on a device where
        // nothing has been written.
        int isAutoDownload = android.provider.Settings.Global.getInt(getContentResolver(),
                "vivo_update_auto_download", 1);
        mAutoDownload.setChecked(1 == isAutoDownload ? true : false);
        
        int isIntelligentInstall = android.provider.Settings.Global.getInt(getContentResolver(),
                "vivo_update_intelligent_installation", -999);
        // -999 is returned only when the intelligent-install value has never been written; then
        // both its rows are removed.
        if (isIntelligentInstall == -999) {
            getPreferenceScreen().removePreference(mIntelligentInstall);
            getPreferenceScreen().removePreference(mIntelligentInstallExplain);
        } else {
            // Only the value 1 changes the screen: auto download is forced to 1 and checked, and
            // its rows are hidden, because intelligent install relies on it.
            if (isIntelligentInstall == 1) {
                removeAutoDownloadPreference();
                mIntelligentInstall.setChecked(true);
                android.provider.Settings.Global.putInt(getContentResolver(),
                        "vivo_update_auto_download", 1);
                mAutoDownload.setChecked(true);

            } 
        }
        // An unset reminder value reads as 0, leaving the box unchecked.
        int isAcceptRemind = android.provider.Settings.Global.getInt(getContentResolver(),
                "vivo_osupdater_accept_remind", 0);
        mOsupdaterAcceptRemind.setChecked(1 == isAcceptRemind ? true : false);
    }

    @Override
    protected void onPause() {
        LogUtils.i(TAG, "onPause");
        super.onPause();
        CommonUtils.setUpdaterForegroundTag(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object objValue) {
        // Every preference registered with this listener is a check box, so the new value is a
        // Boolean.
        boolean enabled = ((Boolean) objValue).booleanValue();
        if (preference == mAutoDownload) {
            if (enabled) {
                android.provider.Settings.Global.putInt(getContentResolver(),
                        "vivo_update_auto_download", 1);
                mStrategyFactory.onPreferenceChanged(
                        ConstantsUtils.PreferenceItem.AUTO_DOWNLOAD, true);
            } else {
               showOneDialog(DIALOG_CLOSE_AUTO_DOWNLOAD);
            }
        } else if (preference == mIntelligentInstall) {
            // Toggling intelligent install either way first makes sure auto download is on. The
            // strategy is told only if the stored value was 0 or unset, then 1 is written and the
            // box checked.
            if (android.provider.Settings.Global.getInt(getContentResolver(),
                    "vivo_update_auto_download", 0) == 0) {
                mStrategyFactory.onPreferenceChanged(
                        ConstantsUtils.PreferenceItem.AUTO_DOWNLOAD, true);
            }
            android.provider.Settings.Global.putInt(getContentResolver(),
                    "vivo_update_auto_download", 1);
            mAutoDownload.setChecked(true);
            if (enabled) {
                android.provider.Settings.Global.putInt(getContentResolver(),
                        "vivo_update_intelligent_installation", 1);
                mIntelligentInstall.setChecked(true); 
                removeAutoDownloadPreference();
                mStrategyFactory.onPreferenceChanged(
                        ConstantsUtils.PreferenceItem.INTELLIGENT_INSTALLATION, true);

                // After enabling, a SIM PIN or secure boot brings up a warning that offers the
                // security settings; intelligent install stays on whichever button is pressed.
                if (CommonUtils.hasSIMPinSet(this) || CommonUtils.isSecureBootOpen(this)) {
                    showOneDialog(DIALOG_OPEN_INTELLIGENT_INSTALL);
                }
            } else {
                showOneDialog(DIALOG_CLOSE_INTELLIGENT_INSTALL);
            }
       } else if (preference == mOsupdaterAcceptRemind) {
            // Only turning the reminder on is reported to the strategy; turning it off just stores
            // 0.
            if (enabled) {
                android.provider.Settings.Global.putInt(getContentResolver(),
                        "vivo_osupdater_accept_remind", 1);
                mStrategyFactory.onPreferenceChanged(
                        ConstantsUtils.PreferenceItem.OSUPDATER_REMIND, true);
            } else {
                android.provider.Settings.Global.putInt(getContentResolver(),
                        "vivo_osupdater_accept_remind", 0);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mLocalUpdatePreference) {
            LogUtils.i(TAG, "Local upgrade clicked!");
            startActivity(new Intent(Settings.this, LocalUpgradeActivity.class));
            return true;
        } else if (preference == mOsUpdaterPreference) {
            LogUtils.i(TAG, "os updater clicked!");
            Intent startUpdate = new Intent(Settings.this, OsUpdaterActivity.class);
            startUpdate.putExtra("start_update_activity_trigger",
                    "Updater_Settings");
            startActivity(startUpdate);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a fresh dialog on each call, stores it in the matching field, shows it, and then
     * posts a DialogEvent with id 1 and that dialog's type. An unknown id shows nothing.
     */
    private void showOneDialog(int id) {
        LogUtils.i(TAG, "showOneDialog: " + id);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_CLOSE_AUTO_DOWNLOAD:
                dialogBuilder.setTitle(R.string.warning);
                dialogBuilder.setMessage(R.string.close_auto_download_tips);
                dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming turns both features off. Intelligent install is reported off
                        // only if it was on, then both global values become 0 and auto download is
                        // reported off.
                        if (android.provider.Settings.Global.getInt(getContentResolver(),
                                "vivo_update_intelligent_installation", 0) == 1) {
                            mStrategyFactory.onPreferenceChanged(ConstantsUtils.PreferenceItem.INTELLIGENT_INSTALLATION, false);
                        }
                        android.provider.Settings.Global.putInt(getContentResolver(),
                                "vivo_update_intelligent_installation", 0);
                        android.provider.Settings.Global.putInt(getContentResolver(),
                        "vivo_update_auto_download", 0);
                        mStrategyFactory.onPreferenceChanged(ConstantsUtils.PreferenceItem.AUTO_DOWNLOAD, false);
                        mAutoDownload.setChecked(false);
                        dialog.dismiss();
                        // Events are posted after dismissal: 21 when confirmed, and 22 for the No
                        // button and for a cancel.
                        RxBus.getInstance().post(new DialogEvent(
                                21,
                                ConstantsUtils.DialogType.AUTO_DOWNLOAD_CLOCE, ""));
                    }
                });
                dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RxBus.getInstance().post(new DialogEvent(
                                22,
                                ConstantsUtils.DialogType.AUTO_DOWNLOAD_CLOCE, ""));
                    }
                });

                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        RxBus.getInstance().post(new DialogEvent(
                                22,
                                ConstantsUtils.DialogType.AUTO_DOWNLOAD_CLOCE, ""));
                    }
                });

                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // This runs after Yes, after No and after a cancel, since a cancelled
                        // dialog is also dismissed, so the box always ends matching the stored
                        // value. After No the value is still 1 and the box is checked again.
                        if (android.provider.Settings.Global.getInt(getContentResolver(),
                                "vivo_update_auto_download", 0) == 1) {
                            mAutoDownload.setChecked(true);
                        } else {
                            mAutoDownload.setChecked(false);
                        }
                    }
                });

                mDialogCloseAutoDownload = dialogBuilder.create();
                mDialogCloseAutoDownload.show();
                RxBus.getInstance().post(new DialogEvent(
                        1,
                        ConstantsUtils.DialogType.AUTO_DOWNLOAD_CLOCE, ""));
                break;
            case DIALOG_CLOSE_INTELLIGENT_INSTALL:
                dialogBuilder.setTitle(R.string.warning);
                // The message text depends only on whether the ROM is 5 or above.
                dialogBuilder.setMessage(APIVersionUtils.ISOVERROM5
                        ? R.string.close_intelligent_install_tips_rom5_0
                        : R.string.close_intelligent_install_tips);
                dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming stores 0, reports it, unchecks the box and brings back the
                        // auto-download rows; the auto-download value stays 1, as written in
                        // onPreferenceChange.
                        android.provider.Settings.Global.putInt(getContentResolver(),
                                "vivo_update_intelligent_installation", 0);
                        mStrategyFactory.onPreferenceChanged(ConstantsUtils.PreferenceItem.INTELLIGENT_INSTALLATION, false);
                        mIntelligentInstall.setChecked(false);
                        addAutoDownloadPreference();
                        dialog.dismiss();
                        RxBus.getInstance().post(new DialogEvent(
                                19,
                                ConstantsUtils.DialogType.SMART_INSTALL_CLOSE, ""));
                    }
                });
                dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RxBus.getInstance().post(new DialogEvent(
                                20,
                                ConstantsUtils.DialogType.SMART_INSTALL_CLOSE, ""));
                    }
                });
                
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel posts the same id 19 as the Yes button, while No posts 20.
                        RxBus.getInstance().post(new DialogEvent(
                                19,
                                ConstantsUtils.DialogType.SMART_INSTALL_CLOSE, ""));
                    }
                });

                // Sets the box from the stored value the same way the auto-download dialog does,
                // so after No it is checked again.
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (android.provider.Settings.Global.getInt(getContentResolver(),
                                "vivo_update_intelligent_installation", 0) == 1) {
                            mIntelligentInstall.setChecked(true);
                        } else {
                            mIntelligentInstall.setChecked(false);
                        }
                    }
                });

                mDialogCloseIntelligentInstall = dialogBuilder.create();
                mDialogCloseIntelligentInstall.show();
                RxBus.getInstance().post(new DialogEvent(
                        1,
                        ConstantsUtils.DialogType.SMART_INSTALL_CLOSE, ""));
                break;
            case DIALOG_OPEN_INTELLIGENT_INSTALL:
                // Picks the message: both conditions give the combined text, secure boot alone
                // gives its own text, and otherwise the SIM text is used. For example, a SIM PIN
                // with secure boot off falls to the last branch.
                final boolean hasSIMPinSet = CommonUtils.hasSIMPinSet(this);
                final boolean isSecureBootOpen = CommonUtils.isSecureBootOpen(this);
                String msg = null;
                if (hasSIMPinSet && isSecureBootOpen) {
                    msg = getResources().getString(APIVersionUtils.ISOVERROM5
                        ? R.string.smart_switch_close_sim_secure_tips_rom5_0
                        : R.string.smart_switch_close_sim_secure_tips);
                } else if (isSecureBootOpen) {
                    msg = getResources().getString(APIVersionUtils.ISOVERROM5
                        ? R.string.smart_switch_close_secure_boot_tips_rom5_0
                        : R.string.smart_switch_close_secure_boot_tips);
                } else {
                    msg = getResources().getString(APIVersionUtils.ISOVERROM5
                        ? R.string.smart_switch_close_sim_locker_tips_rom5_0
                        : R.string.smart_switch_close_sim_locker_tips);
                }
                dialogBuilder.setTitle(R.string.warning);
                dialogBuilder.setMessage(msg);
                // The positive button opens the system security settings and finishes this screen;
                // this dialog has no dismiss listener because the box already holds the state that
                // was stored.
                dialogBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
                        startActivity(intent);
                        RxBus.getInstance().post(new DialogEvent(
                                23,
                                ConstantsUtils.DialogType.SMART_INSTALL_OPEN, ""));
                        Settings.this.finish();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RxBus.getInstance().post(new DialogEvent(
                                24,
                                ConstantsUtils.DialogType.SMART_INSTALL_OPEN, ""));
                    }
                });
                
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        RxBus.getInstance().post(new DialogEvent(
                                24,
                                ConstantsUtils.DialogType.SMART_INSTALL_OPEN, ""));
                    }
                });

                mDialogOpenIntelligentInstall = dialogBuilder.create();
                mDialogOpenIntelligentInstall.show();
                RxBus.getInstance().post(new DialogEvent(
                        1,
                        ConstantsUtils.DialogType.SMART_INSTALL_OPEN, ""));
                break;
            default:
                break;
        }
    }

    /**
     * The explanation row is added back only below ROM 5, because onCreate removed it for good on
     * ROM 5 and above.
     */
    private void addAutoDownloadPreference() {
        getPreferenceScreen().addPreference(mAutoDownload);
        if (!APIVersionUtils.ISOVERROM5) {
            getPreferenceScreen().addPreference(mAutoDownloadExplain);
        }
    }

    /**
     * Both rows go together. On ROM 5 and above the explanation row is already gone, so removing
     * it again changes nothing.
     */
    private void removeAutoDownloadPreference() {
        getPreferenceScreen().removePreference(mAutoDownload);
        getPreferenceScreen().removePreference(mAutoDownloadExplain);
    }

    /**
     * Runs when the user leaves the screen, for example with the home key, and closes any open
     * confirmation. The dismiss listeners then set the boxes from the stored values.
     */
    protected void onUserLeaveHint() {
        dimissAllDialog();
    }

    /**
     * A dialog field is null until that dialog has been shown once; any exception from dismissing
     * is logged and not passed on.
     */
    private void dimissAllDialog() {
        try {
            if (mDialogCloseIntelligentInstall != null
                    && mDialogCloseIntelligentInstall.isShowing()) {
                mDialogCloseIntelligentInstall.dismiss();
            }
            if (mDialogCloseAutoDownload != null
                    && mDialogCloseAutoDownload.isShowing()) {
                mDialogCloseAutoDownload.dismiss();
            }
            if (mDialogOpenIntelligentInstall != null
                    && mDialogOpenIntelligentInstall.isShowing()) {
                mDialogOpenIntelligentInstall.dismiss();
            }
        } catch (Exception e) {
           LogUtils.e(TAG, "dismiss dialog excepiton: " + e);
        }
    }

    /**
     * Delivered on the main thread because it changes preferences on screen. Only event 16 of type
     * SMART_SWITCH_INDUCE is handled: the auto-download rows are hidden and the
     * intelligent-install box is checked, with no global value written here.
     */
    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onDialogEvent(DialogEvent event) {
        if (event.getEventId() == 16
                && event.getDialogType() == ConstantsUtils.DialogType.SMART_SWITCH_INDUCE) {
            if (mAutoDownload != null && mAutoDownloadExplain != null) {
                removeAutoDownloadPreference();
            }
            if (mIntelligentInstall != null
                    && !mIntelligentInstall.isChecked()) {
                mIntelligentInstall.setChecked(true);
            }
        }
    }
}
