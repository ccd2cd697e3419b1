/*
 * Base for the updater's settings screens: it finds the checkbox and click preferences by key and
 * registers itself as their change or click listener. It then forwards each Android callback to an
 * abstract key-based method that subclasses implement. initPreference must run once the preference
 * XML is loaded, and on the Ocean path also after the fragment's view exists, because it calls
 * getView(). On that path, list scrolling is relayed to SettingsActivity so it can refresh its
 * title for the current scroll offset.
 */
package com.evmerel.updater.ui.customfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.VivoCheckBoxPreference;
import android.view.View;

import com.evmerel.updater.ui.SettingsActivity;
import com.evmerel.updater.ui.basefragment.BasePreferenceFragment;
import com.evmerel.updater.ui.widget.ConfigUpgradeView;
import com.evmerel.updater.utils.APIVersionUtils;

public abstract class CustomSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Read by getHighLightViewGroup, which returns null while this is unset.
     */
    protected SettingsActivity mActivity;

    /**
     * The explain preferences are looked up in initPreference but get no listeners here;
     * subclasses drive them.
     */
    protected Preference mIntelligentInstallExplain;
    protected Preference mAutoDownloadExplain;
    protected Preference mAutoCheckExplain;
    protected Preference mUseDataNetCheckExplain;
    protected Preference mTrialVersionExplain;

    protected VivoCheckBoxPreference mAutoDownload;
    protected VivoCheckBoxPreference mIntelligentInstall;
    protected VivoCheckBoxPreference mAutoCheckUpgrade;
    protected VivoCheckBoxPreference mUseDataNetCheckUpgrade;
    protected Preference mLocalUpdatePreference;
    protected Preference mTrialVersionPreference;
    protected ConfigUpgradeView mConfigUpgradePreference;
    protected Preference mDeleteUpgradePreference;

    /**
     * Dialog slots are declared for subclasses; nothing in this class creates or shows them.
     */
    protected AlertDialog mDialogCloseAutoDownload;
    protected AlertDialog mDialogOpenAutoDownloadWithNoAutoCheckUpgrade;
    protected AlertDialog mDialogOpenIntelligentInstall;
    protected AlertDialog mDialogCloseIntelligentInstall;
    protected AlertDialog mDialogDeleteUpgrade;
    protected AlertDialog mDialogCloseAutoCheckUpgrade;

    protected void initPreference() {

        // Each key must exist in the loaded preference XML and have the cast type: a missing key
        // leaves a null that the listener registration below dereferences, and a different type
        // throws ClassCastException.
        mAutoDownload = (VivoCheckBoxPreference) findPreference("auto_download");
        mIntelligentInstall = (VivoCheckBoxPreference) findPreference("intelligent_install");
        mAutoCheckUpgrade = (VivoCheckBoxPreference) findPreference("auto_check_upgrade");
        mUseDataNetCheckUpgrade = (VivoCheckBoxPreference) findPreference("use_data_net_check_upgrade");
        mLocalUpdatePreference = findPreference("key_local_upgrade");
        mTrialVersionPreference = findPreference("key_trial_version");
        mConfigUpgradePreference = (ConfigUpgradeView) findPreference("key_config_upgrade");
        mDeleteUpgradePreference = findPreference("key_delete_upgrade");

        mAutoDownloadExplain = findPreference("auto_download_explain");
        mIntelligentInstallExplain = findPreference("intelligent_install_explain");
        mAutoCheckExplain = findPreference("auto_check_upgrade_explain");
        mUseDataNetCheckExplain = findPreference("use_data_net_check_upgrade_explain");
        mTrialVersionExplain = findPreference("key_trial_version_explain");

        // Checkbox entries report value changes while the plain entries report clicks, so each
        // group is routed to a different abstract method.
        mIntelligentInstall.setOnPreferenceChangeListener(this);
        mAutoDownload.setOnPreferenceChangeListener(this);
        mAutoCheckUpgrade.setOnPreferenceChangeListener(this);
        mUseDataNetCheckUpgrade.setOnPreferenceChangeListener(this);
        mLocalUpdatePreference.setOnPreferenceClickListener(this);
        mTrialVersionPreference.setOnPreferenceClickListener(this);
        mConfigUpgradePreference.setOnPreferenceClickListener(this);
        mDeleteUpgradePreference.setOnPreferenceClickListener(this);

        if (APIVersionUtils.isOcean()) {

            // android.R.id.list is the standard id of the preference list view; if the layout
            // lacks it, no scroll relay is installed.
            View recyclerView = getView().findViewById(android.R.id.list);
            if (recyclerView != null) {
                recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // The activity is fetched again on every scroll rather than captured, so a
                        // detached fragment (null activity) simply fails the instanceof check.
                        Activity activity = getActivity();
                        if (activity instanceof SettingsActivity) {
                            ((SettingsActivity) activity).refreshTitleView(scrollY);
                        }
                    }
                });
            }
        }
    }

    /**
     * Key-based forms that subclasses implement; the listener overrides below only extract the key
     * and delegate.
     */
    public abstract boolean onPreferenceChange(String key, Object newValue);
    public abstract boolean onPreferenceClick(String key);

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference store newValue; returning false rejects the change.
        return onPreferenceChange(preference.getKey(), newValue);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // True marks the click as handled.
        return onPreferenceClick(preference.getKey());
    }

    /**
     * Overridable factory, so subclasses can supply a themed builder.
     */
    public AlertDialog.Builder newDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Yields the host activity's list view as a plain Object, or null before mActivity is set.
     */
    public Object getHighLightViewGroup() {
        return mActivity != null ? (Object) mActivity.getListView() : null;
    }
}
