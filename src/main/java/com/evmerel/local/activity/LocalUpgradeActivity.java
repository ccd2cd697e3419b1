/*
 * Lists upgrade package files found on shared storage and takes the user from picking one to
 * starting the install. onResume first secures storage access, which is all-files access on API
 * 30+ when the target is 31+ and the write permission otherwise. localUpdateInit then registers
 * media and battery receivers and scans MediaStore on a worker thread. Results are posted back to
 * the UI thread, where mPackageList, mListMap and the list adapter are replaced together, so one
 * list position indexes all three. A tap runs checkAndInstall, which shows an alert, opens the
 * confirm dialog directly, or starts an online service check whose ServiceCheckEvent results
 * arrive through RxBus and become dialogs in serviceCheckShowDialog. Confirming hands the file to
 * PackageCopyActivity or to UpdateReceiver, then finishes the activity.
 */
package com.evmerel.local.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmerel.local.servertask.LocalServiceCheckTask;
import com.evmerel.local.servertask.ServiceCheckEvent;
import com.evmerel.local.upgrade.LocalUpgradeUtils;
import com.evmerel.updater.AppFeature;
import com.evmerel.updater.R;
import com.evmerel.updater.receiver.UpdateReceiver;
import com.evmerel.updater.ui.customactivity.CustomLocalUpgradeActivity;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.rx.RxBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class LocalUpgradeActivity extends CustomLocalUpgradeActivity {
    public static final String ACTION = "com.vivo.action.OPEN_LOCAL_UPGRADE_ACTIVITY";
    private static final String TAG = "Updater/LocalUpgradeActivity";
    /**
     * localScanning drops any file whose parent directory starts with this prefix, so packages on
     * a USB disk never reach the list.
     */
    private static final String PATH_DISK_OTG = "/storage/otg"; // mobile disk.
    /**
     * isMediaScannerScanning reports a scan in progress only when the scanner's volume column
     * equals this value.
     */
    private static final String VOLUMNAME = "external";
    /**
     * Static, so all instances share it; registering mBatteryInfoReceiver with it also delivers
     * the current sticky battery state at once.
     */
    private static IntentFilter mBatteryIntentFilter = new IntentFilter(
            Intent.ACTION_BATTERY_CHANGED);
    /**
     * Dialog ids dispatched by the private showDialog(int, int); each id selects one builder
     * branch there.
     */
    private static final int DIALOG_ALERT = 0;
    private static final int DIALOG_UPDATE_SYSTEM = 1;
    private static final int DIALOG_PERMISSION_SETTINGS_INDUCE = 3;
    private static final int DIALOG_CHECK_UPDATE_CODE_VERSION_ERROR = 4;
    private static final int DIALOG_CHECK_UPDATE_CODE_CHECK_CAN_NOT_UPDATE = 5;
    private static final int DIALOG_ON_SERVICE_CHECKING = 6;
    private static final int DIALOG_NET_ERROR = 7;
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult tell the
     * write-permission prompt apart from the all-files-access settings screen.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 11;
    private static final int MY_PERMISSIONS_REQUEST_MANAGE_EXTERNAL_STORAGE = 12;

    private LocalUpgradeReceiver mLocalReceiver;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    /**
     * Sorted package file names. Index i matches row i of mAdapter because both come from the same
     * sorted array in localScanning. It is a raw list, and only String elements are ever added.
     */
    private ArrayList mPackageList;
    /**
     * Time of the last accepted list tap, used by clickDelay's 500 ms debounce.
     */
    private long mLastClick = 0;
    /**
     * Event codes passed to onLocalUpgradeEvent. The first shows the scanning indicator; the
     * second shows the result list or the empty tip.
     */
    private static final int STATE_SDCARD_SCANING = 0;
    private static final int STATE_SDCARD_SCANNED = 1;
    private LinearLayout mScanStateLayout;
    private LinearLayout mNoPackageTips;
    /**
     * Maps each listed file name to the full path of the first file seen with that name.
     */
    private Map<String, String> mListMap;
    /**
     * Version read from the package last checked in checkAndInstall. The confirm dialog's Start
     * button passes it to checkFileVersion, so it must be set before DIALOG_UPDATE_SYSTEM is
     * shown.
     */
    private String mCurrentPackageVersion;
    /**
     * Title and message for DIALOG_ALERT; checkAndInstall sets both just before it shows that
     * dialog.
     */
    private String mAlertDialogMsg;
    private String mAlertDialogTitle;
    private static final int DIALOG_UPDATE_FAILED = 8;
    /**
     * Battery charge in percent, or -1 until the first battery broadcast arrives.
     */
    private int mBatteryLevel = -1;
    /**
     * Inflated once from a ViewStub by requestManageAllFilesPermission, and hidden again in
     * onActivityResult once access is granted.
     */
    private View mSpecialPermissionView;
    /**
     * Set after the user refuses the write permission, so later resumes show the settings dialog
     * instead of asking again.
     */
    private boolean mShowPermissionSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onServiceCheckEvent receive events from the bus; onDestroy removes the
        // registration.
        RxBus.getInstance().register(this);
        setContentView(R.layout.local_upgrade);
        // Must run after setContentView because it looks up views in that layout. It also seeds
        // mPackageList and mListMap as empty, so a tap before the first scan returns early.
        findWidgets();
        LogUtils.d(TAG, "====onCreate!");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, "====onResume start!");
        // Runs on every resume, but the check clears the stored failure record once it has been
        // seen, so the failure dialog appears at most once per recorded failure.
        checkIfNeedPopUpdateFailedNote(getIntent());
        CommonUtils.setUpdaterForegroundTag(true);
        // Apps on API 30+ that target 31+ need all-files access to read package files; every other
        // case falls back to the write-storage permission.
        if (Build.VERSION.SDK_INT >= 30 &&
                getApplicationInfo().targetSdkVersion >= 31) {
            if (CommonUtils.isExternalStorageManager()) {
                localUpdateInit();
            } else {
                requestManageAllFilesPermission();
            }
        } else {
            if (!CommonUtils.checkPermissionDenied(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                localUpdateInit();
            } else {
                // After a refusal the system prompt is not shown again. The dialog sends the user
                // to app settings instead, and the next onResume re-evaluates the permission.
                if (mShowPermissionSettings) {
                    showPermissionSettings();
                } else {
                    requestPermissions(new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
        }
        LogUtils.d(TAG, "====onResume!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonUtils.setUpdaterForegroundTag(false);
        LogUtils.d(TAG, "====onPause!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the all-files-access screen started from requestManageAllFilesPermission reports
        // here. A refusal returns early and leaves the permission view on screen.
        if (requestCode == MY_PERMISSIONS_REQUEST_MANAGE_EXTERNAL_STORAGE
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean isPermissionGranted = CommonUtils.isExternalStorageManager();
            LogUtils.d(TAG, "onActivityResult manage files granted: " + isPermissionGranted);
            if (!isPermissionGranted) {
                return;
            }
            if (mSpecialPermissionView != null) {
                mSpecialPermissionView.setVisibility(View.GONE);
            }
            // The scanning layout was hidden when the permission view appeared, so it is restored
            // before scanning starts.
            mScanStateLayout.setVisibility(View.VISIBLE);
            localUpdateInit();
        }
    }

    /**
     * Replaces the scanning indicator with a view whose button opens the all-files-access settings
     * page for this package.
     */
    private void requestManageAllFilesPermission() {
        // A ViewStub can be inflated only once. This null check respects that, and it also makes
        // repeated resumes without access keep the existing view instead of rebuilding it.
        if (mSpecialPermissionView == null) {
            mScanStateLayout.setVisibility(View.GONE);
            ViewStub viewStub = findViewById(R.id.special_permission_view_stub);
            if (APIVersionUtils.isOcean()) {
                viewStub.setLayoutResource(R.layout.special_permission_request_13);
            }
            mSpecialPermissionView = viewStub.inflate();
            mSpecialPermissionView.setVisibility(View.VISIBLE);
            TextView textView =  mSpecialPermissionView.findViewById(R.id.action_permission_request);
            if (UiUtils.isSupportMaterialYou()) {
                UiUtils.setBtnSelectorMaterialYouMode(textView, new TypedValue(),
                        getResources().getDimension(R.dimen.download_control_button_radius));
            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CommonUtils.getManagerStoragePermissionAction());
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // The outcome returns through onActivityResult under
                    // MY_PERMISSIONS_REQUEST_MANAGE_EXTERNAL_STORAGE.
                    startActivityForResult(intent, MY_PERMISSIONS_REQUEST_MANAGE_EXTERNAL_STORAGE);
                }
            });
            boolean isRom13 = APIVersionUtils.isOcean();
            // Bold text only on non-export builds where APIVersionUtils.isOcean() is false.
            if (!ConstantsUtils.ISEXPORT && !isRom13) {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            // When APIVersionUtils.isOcean() is true, the picture gets night-mode handling and its
            // drawable is started if it is animated.
            if (isRom13) {
                ImageView imageview = mSpecialPermissionView.findViewById(R.id.iv_permission_request);
                UiUtils.setNightMode(imageview, 0);
                Drawable drawable = imageview.getDrawable();
                if (drawable instanceof  Animatable) {
                    ((Animatable)drawable).start();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An empty grantResults array counts as a refusal and goes to the else branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (CommonUtils.checkPermissionDenied(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    localUpdateInit();
                }
                LogUtils.d(TAG, "on permission granted");
            } else {
                // The flag lasts for this activity instance, so onResume goes to the settings
                // dialog rather than prompting again.
                mShowPermissionSettings = true;
                showPermissionSettings();
                LogUtils.d(TAG, "on permission refuse");
            }
        }
    }

    /**
     * Shows the dialog that explains how to grant storage access from app settings.
     */
    private void showPermissionSettings() {
        showDialog(DIALOG_PERMISSION_SETTINGS_INDUCE, 0);
    }

    private void setListView(String[] pkgs) {
        // The list view is detached from the old adapter before the new one is set. The new
        // adapter wraps the given array in the same order as mPackageList.
        mListView.setAdapter(null);
        mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, pkgs);
        LogUtils.d(TAG, "adapter count= " + mAdapter.getCount());
        mListView.setAdapter(mAdapter);
    }

    /**
     * Registers the media and battery receivers, then scans on a worker thread. Each call
     * unregisters the previous LocalUpgradeReceiver, then creates and registers a new one, and it
     * is reached from onResume, the permission results and ACTION_MEDIA_SCANNER_FINISHED. onStop
     * unregisters the current mLocalReceiver.
     */
    private void localUpdateInit() {
        try {
            if (mLocalReceiver != null) {
                unregisterReceiver(mLocalReceiver);
            }
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "unregister receiver exception!");
        }
        mLocalReceiver = new LocalUpgradeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction("bbk.intent.action.MEDIA_EJECT");
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.setPriority(1000);
        filter.addDataScheme("file");
        registerReceiver(mLocalReceiver, filter);
        registerReceiver(mBatteryInfoReceiver, mBatteryIntentFilter);

        // The MediaStore queries run off the UI thread; every view change is posted back through
        // onLocalUpgradeEvent.
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Empty array passed with the scanning event, whose handler does not read the
                // package list.
                final String[] item = new String[] {};
                // While the media scanner is busy, only the indicator is shown. The scan runs
                // later, when ACTION_MEDIA_SCANNER_FINISHED reaches LocalUpgradeReceiver and it
                // calls this method again.
                if (isMediaScannerScanning()) {
                    LogUtils.d(TAG, "Media scannder is Scanning now!");
                    // Scanning
                    onLocalUpgradeEvent(STATE_SDCARD_SCANING, item);
                } else {
                    LogUtils.d(TAG, "Media is not scanning now!");
                    onLocalUpgradeEvent(STATE_SDCARD_SCANING, item);
                    // localScanning posts the new mPackageList and mListMap to the UI thread
                    // before this SCANNED event is posted. Both posts come from this worker thread
                    // in order, so the collections are replaced before the list is rebuilt.
                    String[] pkgs = localScanning();
                    onLocalUpgradeEvent(STATE_SDCARD_SCANNED, pkgs);
                }
            }
        });
    }

    /**
     * Decides once per stored failure record whether to show the failed-update dialog, then clears
     * the record.
     */
    private void checkIfNeedPopUpdateFailedNote(Intent intent) {
        final String triggerTag = CommonUtils.getIntentStringExtra(intent,
                "trigger");
        LogUtils.d(TAG, "triggerTag= " + triggerTag);
        // Check if last failed time exists?
        final String lastFailedTime = LocalUpgradeUtils
                        .getLastFailedTime(getApplicationContext());
        // With no recorded failure there is nothing to show, and the record is left untouched.
        if (TextUtils.isEmpty(lastFailedTime)) {
            return;
        }
        // Opening from the failure notification always shows the dialog. Otherwise it shows only
        // if the failure is under one day old: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in
        // an int. A failure 30 hours old, opened without that trigger, shows nothing but is still
        // cleared below.
        if (intent != null
                && "noti_failed".equals(triggerTag)) {
            showDialog(DIALOG_UPDATE_FAILED, 0);
        } else {
            long curTime = System.currentTimeMillis();
            long lastFailedMillis = LocalUpgradeUtils
                    .getLastFailedMillis(getApplicationContext());
            if (curTime - lastFailedMillis < 24 * 60 * 60 * 1000) {
                showDialog(DIALOG_UPDATE_FAILED, 0);
            }
        }
        // The dialog's message reads getLastFailedTime while it is built, so clearing must come
        // after showDialog.
        LocalUpgradeUtils.clearLastFailedRecords(getApplicationContext());
    }

    private void onLocalUpgradeEvent(final int localUpgradeEvent,
            final String[] pkgs) {
        // Called from the worker thread, so the whole view update is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "Get install event : " + localUpgradeEvent);
                switch (localUpgradeEvent) {
                    case STATE_SDCARD_SCANING:
                        showNoPackageTips(false);
                        mScanStateLayout.setVisibility(View.VISIBLE);
                        LogUtils.d(TAG, "sdCard scaning...");
                        break;
                    case STATE_SDCARD_SCANNED:
                        // An empty result shows the no-package tip. setListView still runs, so
                        // rows from an earlier scan are cleared.
                        if (pkgs.length == 0) {
                            showNoPackageTips(true);
                            mScanStateLayout.setVisibility(View.GONE);
                        } else {
                            mScanStateLayout.setVisibility(View.GONE);
                            showNoPackageTips(false);
                            LogUtils.d(TAG, "sdCard scanned!");
                        }
                        setListView(pkgs);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Asks the MediaStore scanner URI which volume is being scanned. An exception, a null cursor
     * or an empty cursor all yield false, so localUpdateInit then scans right away.
     */
    private boolean isMediaScannerScanning() {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    MediaStore.getMediaScannerUri(), new String[] {
                        MediaStore.MEDIA_SCANNER_VOLUME
                    },
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = VOLUMNAME.equals(cursor.getString(0));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "isMediaScannerScannig Exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Orders names by length first, then lexicographically. For "pkg_9.zip" (9 chars) and
     * "pkg_10.zip" (10 chars), pkg_9 comes first, whereas plain string order would put pkg_10
     * first. Lengths are never negative, so the subtraction cannot overflow.
     */
    Comparator listCompare = new Comparator() {
        @Override
        public int compare(Object object1, Object object2) {
            String name1 = (String) object1;
            String name2 = (String) object2;
            if (name1.length() != name2.length()) {
                return name1.length() - name2.length();
            } else {
                return name1.compareTo(name2);
            }
        }
    };

    /**
     * Runs on the worker thread. It queries MediaStore for files matching
     * LocalUpgradeUtils.buildSelection() and returns the sorted names. It fills a new list and map
     * and hands them to mPackageList and mListMap on the UI thread, just before the list is shown.
     * It returns an empty array in factory mode, on a null cursor, or on any exception during
     * iteration; the two collections then stay as they were while the list shows nothing.
     */
    private String[] localScanning() {
        String[] localpackages = new String[] {};
        // Factory mode skips the query entirely and leaves the list empty.
        if (LocalUpgradeUtils.isFactoryMode()) {
            LogUtils.i(TAG, "localScanning null, Factory Mode");
            return localpackages;
        }
        String[] projection = {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA
        };
        // Queries the external files collection using the selection from
        // LocalUpgradeUtils.buildSelection().
        Uri externalUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = getContentResolver().query(externalUri, projection,
                LocalUpgradeUtils.buildSelection(), null, null);

        // New collections are filled, so checkAndInstall and the update dialog never read a
        // half-built list.
        final ArrayList packageList = new ArrayList();
        final Map<String, String> listMap = new HashMap<String, String>();
        int idx = 0;
        if (cursor == null) {
            return localpackages;
        }
        String innerProjectName = VersionUtils.getModel();
        LogUtils.d(TAG, "innerProjectName: " + innerProjectName);
        // Resets to before the first row so moveToNext starts at row 0.
        cursor.moveToPosition(-1);
        try {
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Files.FileColumns.DATA));
                File file = new File(filePath);
                // The list key is only the file name after the last slash, so the same name in
                // different folders collides.
                String packageName = filePath.substring(filePath
                        .lastIndexOf("/") + 1);
                // The OTG check runs first, so an OTG file is dropped even if its name passes
                // isValidPackageName.
                if (file.getParent() != null && 
                        file.getParent().startsWith(PATH_DISK_OTG)) { // mobile disk.
                    // Filter out the package from OTG
                    LogUtils.d(TAG, "package in OTG");
                } else if (file.exists()
                          && LocalUpgradeUtils.isValidPackageName(packageName)) {
                    // Duplicate names are dropped: if "a.zip" exists in two folders, only the path
                    // from the earlier cursor row is kept, and the name is listed once.
                    if (!listMap.containsKey(packageName)) {
                        listMap.put(packageName, filePath);
                        packageList.add(packageName);
                        LogUtils.d(TAG, "localpacakage (" + idx + ") :"
                                + filePath);
                        // idx only numbers the log lines.
                        idx++;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "localScanning exception " + e);
            return localpackages;
        } finally {
            cursor.close();
        }
        // Sorted with listCompare before the array is built, so the returned array, the adapter
        // and mPackageList all share one order.
        Collections.sort(packageList, listCompare);
        localpackages = new String[packageList.size()];
        packageList.toArray(localpackages);
        // Assigned on the UI thread, where checkAndInstall and the dialogs read these fields.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPackageList = packageList;
                mListMap = listMap;
            }
        });
        return localpackages;
    }

    /**
     * Binds the title, list and scanning views, applies layout tweaks per device type, and creates
     * the empty collections.
     */
    private void findWidgets() {
        initTitle(R.id.bbk_title_view);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Taps within 500 ms of the last accepted tap are dropped.
                if (clickDelay()) {
                    return;
                }
                if (mListView != null) {
                    LogUtils.d(TAG, "ListView position(" + position
                            + "): string = " + mAdapter.getItem(position));
                    checkAndInstall(position);
                } else {
                    LogUtils.d(TAG, "Cannot get ListView item");
                }
            }
        });

        mScanStateLayout = (LinearLayout) findViewById(R.id.scanstates);
        // On foldable and pad devices the scanning block is centered vertically, loses its
        // background, and stacks its children vertically.
        if (APIVersionUtils.isFoldable() || APIVersionUtils.isPadOcean()) {
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            mScanStateLayout.setLayoutParams(layoutParams);
            mScanStateLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mScanStateLayout.setBackground(null);
            mScanStateLayout.setOrientation(LinearLayout.VERTICAL);
        }
        // When APIVersionUtils.isOcean() is true, the scanning block moves from the bottom to the
        // center of the parent. Its progress bar and text are centered horizontally, with the text
        // placed below the bar by check_hint_margin_top.
        if (APIVersionUtils.isOcean()) {
            mScanStateLayout.setOrientation(LinearLayout.VERTICAL);
            mScanStateLayout.setPadding(0, 0, 0, 0);
            mScanStateLayout.setBackground(null);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mScanStateLayout
                    .getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mScanStateLayout.setLayoutParams(layoutParams);

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.scanprogress);
            LinearLayout.LayoutParams progressBarLayoutParams = (LinearLayout.LayoutParams) progressBar
                    .getLayoutParams();
            progressBarLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            progressBar.setLayoutParams(progressBarLayoutParams);

            TextView textView = (TextView) findViewById(R.id.scanning);
            LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) textView
                    .getLayoutParams();
            textViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            textViewLayoutParams.setMargins(0, getResources()
                    .getDimensionPixelSize(R.dimen.check_hint_margin_top), 0, 0);
            textView.setLayoutParams(textViewLayoutParams);
        }
        // Start empty so checkAndInstall and the dialogs see no entries until the first scan
        // completes.
        mPackageList = new ArrayList();
        mListMap = new HashMap<String, String>();
    }

    private void checkAndInstall(final int position) {
        // Bounds check against the current list. With 3 entries, positions 0 to 2 pass, and
        // position 3 returns because 3 - 1 < 3.
        if (mPackageList.size() - 1 < position) {
            return;
        }
        Object packageName = mPackageList.get(position);
        // While a monkey test runs, a tap does nothing beyond logging.
        boolean isMonkeyTestRunning = CommonUtils.isMonkeyTestRunning();
        LogUtils.i(TAG, "isMonkeyTest: " + isMonkeyTestRunning);
        // Judge the environment for installation
        if (packageName != null && !isMonkeyTestRunning) {
            // A name missing from mListMap stops here without any feedback.
            String filePath = mListMap.get(packageName);
            if (filePath == null) {
                return;
            }
            File packageFile = new File(filePath);
            // Each handled status value leads to one branch below; any other value falls through
            // with no dialog.
            int localCheckStatus = LocalUpgradeUtils.checkLocalPackage(
                    getApplicationContext(), packageFile);
            LogUtils.d(TAG, "localCheckStatus=" + localCheckStatus);
            // Statuses 1 and 2 show the same file-path error.
            if (localCheckStatus == 1) {
                mAlertDialogTitle = getString(R.string.update_error);
                mAlertDialogMsg = getString(R.string.error_file_path);
                showDialog(DIALOG_ALERT, position);
            } else if (localCheckStatus == 2) {
                mAlertDialogTitle = getString(R.string.update_error);
                mAlertDialogMsg = getString(R.string.error_file_path);
                showDialog(DIALOG_ALERT, position);
            } else if (localCheckStatus == 3) {
                // Shows a low-battery toast and nothing else; no dialog opens.
                CommonUtils.postToast(getApplicationContext(),
                        CommonUtils.getLowBatteryToastStr(getApplicationContext(), false),
                        Toast.LENGTH_LONG);
            } else if (localCheckStatus == 7) {
                // Reads post-version from the package metadata and goes straight to the confirm
                // dialog with no online check.
                mCurrentPackageVersion = LocalUpgradeUtils.readPropertyInZip(
                        packageFile.getAbsolutePath(), "META-INF/com/android/metadata",
                        "post-version");
                allowToInstallLocalPackage(position);
            } else if (localCheckStatus == 4) {
                LogUtils.d(TAG, "hasErrorChar error or OTG");
                mAlertDialogTitle = getString(R.string.update_error);
                mAlertDialogMsg = getString(R.string.version_error_message);
                showDialog(DIALOG_ALERT, position);
            } else if (localCheckStatus == 6) {
                mAlertDialogTitle = getString(R.string.update_error);
                mAlertDialogMsg = getString(
                        R.string.check_update_package_tip_error_wrong_version);
                showDialog(DIALOG_ALERT, position);
            } else if (localCheckStatus == 5) {
                mAlertDialogTitle = getString(R.string.update_error);
                mAlertDialogMsg = getString(
                        R.string.error_local_package_ver_low);
                showDialog(DIALOG_ALERT, position);
            } else if (localCheckStatus == 0) {

                // The version read here feeds both the online check and, through
                // mCurrentPackageVersion, the confirm dialog's final checkFileVersion.
                mCurrentPackageVersion = LocalUpgradeUtils.readPropertyInZip(
                        packageFile.getAbsolutePath(), "META-INF/com/android/metadata",
                        "post-version");

                boolean isStat = LocalUpgradeUtils.isUpgradeSupported();

                // When LocalUpgradeUtils.isUpgradeSupported() is false, the online check is
                // skipped and the confirm dialog opens directly.
                if (!isStat) {
                    allowToInstallLocalPackage(position);
                } else {
                    // On new build versions the version is replaced by the value
                    // getCorrectUpgradeVersion derives from the package file, and that value is
                    // what the service check receives.
                    if (VersionUtils.isNewBuildVersion()) {
                        mCurrentPackageVersion = LocalUpgradeUtils.
                                getCorrectUpgradeVersion(packageFile.getAbsolutePath(), mCurrentPackageVersion);
                    }
                    LogUtils.d(TAG, "mCurrentPackageVersion=" + mCurrentPackageVersion);
                    onlineCheckStart(position, packageFile, mCurrentPackageVersion);
                }
            }
        }
    }

    /**
     * Starts the service check for the tapped package. Event ids posted here are the same ones
     * serviceCheckShowDialog maps to dialogs.
     */
    private void onlineCheckStart(int position, File packageFile, String mParsedPkgVersion) {
        // Event 5: service check begins
        RxBus.getInstance().post(new ServiceCheckEvent(5,
                position));
        int netType = CommonUtils.getNetType(AppFeature.getAppContext());
        // A net type of -1 skips the task and posts event 6 instead. Otherwise
        // LocalServiceCheckTask runs with the package path, the parsed version and the list
        // position.
        if (netType == -1) {
            // Event 6: no network
            RxBus.getInstance().post(new ServiceCheckEvent(6, position));
        } else {
            final LocalServiceCheckTask serviceCheckTask = new LocalServiceCheckTask(
                    getApplicationContext(), packageFile.getAbsolutePath(),
                    mParsedPkgVersion, position
            );
            serviceCheckTask.execute();
        }
    }

    /**
     * Opens the confirm dialog for the given list position.
     */
    private void allowToInstallLocalPackage(int position) {
        showDialog(DIALOG_UPDATE_SYSTEM, position);
    }

    /**
     * Runs on the main thread as the annotation requests. A null event is ignored, and only events
     * whose trigger is 1 lead to a dialog.
     */
    @RxBus.Subscribe(threadType = RxBus.RunningThreadType.mainThread)
    private void onServiceCheckEvent(ServiceCheckEvent serviceCheckEvent) {
        if (serviceCheckEvent == null) {
            return;
        }
        if (serviceCheckEvent.getTrigger() == 1) {
            final int position = serviceCheckEvent.getPosition();
            final int eventId = serviceCheckEvent.getEventId();
            serviceCheckShowDialog(position, eventId);
        }
    }

    public void serviceCheckShowDialog(int position, int eventId) {
        // Dismiss progress dialog
        if (eventId != 5 && mServiceCheckingDialog != null
                && mServiceCheckingDialog.isShowing()) {
            mServiceCheckingDialog.dismiss();
        }
        // Event ids map as follows: 1 confirm dialog, 2 wrong-version dialog, 3 cannot-update
        // dialog, 4 error toast, 6 network-error dialog. Any other id only closes the checking
        // dialog.
        if (eventId == 1) {
            showDialog(DIALOG_UPDATE_SYSTEM, position);
        } else if (eventId == 2) {
            showDialog(DIALOG_CHECK_UPDATE_CODE_VERSION_ERROR, position);
        } else if (eventId == 6) {
            showDialog(DIALOG_NET_ERROR, position);
        } else if (eventId == 3) {
            showDialog(DIALOG_CHECK_UPDATE_CODE_CHECK_CAN_NOT_UPDATE, position);
        } else if (eventId == 4) {
            CommonUtils.postToast(this, getResources().getString(
                    R.string.check_update_package_tip_result_error_other_content),
                    Toast.LENGTH_SHORT);
        } else if (eventId == 5) {
            showDialog(DIALOG_ON_SERVICE_CHECKING, position);
        }
    }

    private boolean clickDelay() {
        long curClick = System.currentTimeMillis();
        // Math.abs keeps a clock that was set backwards from blocking taps. Rejected taps do not
        // move mLastClick: with taps at 1000, 1300 and 1600 ms, the second is 300 ms after 1000
        // and rejected, while the third is 600 ms after 1000 and accepted.
        long interval = Math.abs(curClick - mLastClick);
        if (interval < 500L) {
            return true;
        }
        mLastClick = curClick;
        return false;
    }

    /**
     * Private overload that carries the list position. Most branches build a fresh dialog with
     * newDialogBuilder and show it at once; the service-check branch delegates to
     * showCheckingDialog.
     */
    @SuppressWarnings("deprecation")
    private void showDialog(int id, final int position) {
        switch (id) {
            case DIALOG_ALERT:
                LogUtils.d(TAG, ">>>>>DIALOG_ALERT<<<<<");
                 newDialogBuilder(this).setTitle(mAlertDialogTitle)
                 .setMessage(mAlertDialogMsg)
                 .setPositiveButton(R.string.yes,
                 new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                         dialog.dismiss();
                     }
                     }).create().show();
                break;

            case DIALOG_UPDATE_SYSTEM:
                LogUtils.d(TAG, ">>>>>DIALOG_UPDATE_SYSTEM<<<<<");
                // Rechecked because the position can arrive later from a service-check event,
                // after a rescan has assigned a new mPackageList.
                if (mPackageList.size() - 1 < position) {
                    return;
                }
                // Name and path are captured when the dialog is built, so the Start button acts on
                // that path even if a rescan happens while the dialog is open.
                final String fileName = (String) mPackageList.get(position);
                final String filePath = mListMap.get(fileName);
                LogUtils.d(TAG, ">>>>fileName: " + fileName + ">>>>filePath: " + filePath);
                mSystemUpdaterDialog = newDialogBuilder(this).setTitle(fileName)
                                .setMessage(getString(R.string.update_system_message))
                                .setNegativeButton(R.string.no,
                                                   new DialogInterface.OnClickListener() {
                                                       public void onClick(
                                                           DialogInterface dialog,
                                                           int whichButton) {
                                                           dialog.dismiss();
                                                       }
                                                   })
                                .setPositiveButton(R.string.start_update,
                                        new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            LogUtils.d(TAG, "Local install now click");
                                            dialog.dismiss();
                                            // A null path only dismisses the dialog and leaves the
                                            // activity open.
                                            if (filePath != null) {
                                                // The final version check uses
                                                // mCurrentPackageVersion with the current list and
                                                // map. On failure, the cannot-update dialog replaces
                                                // the install.
                                                boolean ret = LocalUpgradeUtils.checkFileVersion(position,
                                                        mCurrentPackageVersion, mPackageList, mListMap);
                                                if (!ret) {
                                                    showDialog(DIALOG_CHECK_UPDATE_CODE_CHECK_CAN_NOT_UPDATE, position);
                                                    return;
                                                } else if (CommonUtils.isFBE()) {
                                                    Intent intent = new Intent(LocalUpgradeActivity.this,
                                                    PackageCopyActivity.class);
                                                    intent.putExtra(
                                                    "reason", "copy");
                                                    intent.putExtra("package_path",
                                                            filePath);
                                                    intent.setPackage(getPackageName());
                                                    LocalUpgradeUtils.sLocalUpgradeFlag = true;
                                                    JumpUtils.startActivitySafety(
                                                            LocalUpgradeActivity.this, intent);
                                                    LogUtils.d(TAG, "start Pacakge Copy");
                                                } else {
                                                    // Otherwise the update intent is built and passed
                                                    // straight to a new UpdateReceiver's onReceive on
                                                    // this thread; no broadcast is actually sent.
                                                    Intent intent = new Intent(
                                            "bbk.receiver.action.SYSTEM_UPDATE");
                                                    intent.putExtra(
                                            "bbk.system.update.PACKAGE_NAME",
                                                            filePath);
                                                    intent.putExtra("bbk.system.update.IS_LOCAL",
                                                            true);
                                                    intent.setPackage(getPackageName());
                                                    LogUtils.d(TAG,
                                                            "send broadcast to update now!");
                                                    UpdateReceiver receiver = new UpdateReceiver();
                                receiver.onReceive(getApplicationContext(), intent);
                                                }
                                                // Both install paths finish the activity; the
                                                // cannot-update path has already returned before
                                                // this point.
                                                finish();
                                            }
                                        }
                                    }).create();
                // Touching outside cannot cancel the confirm dialog, and DialogButtonStyleRom13 is
                // applied when it shows.
                mSystemUpdaterDialog.setCanceledOnTouchOutside(false);
                mSystemUpdaterDialog.setOnShowListener(new DialogButtonStyleRom13(this));
                mSystemUpdaterDialog.show();
                break;
            case DIALOG_PERMISSION_SETTINGS_INDUCE:
                String msg;
                // Picks one of three format strings by ROM level, and each is filled with the app
                // name and the storage permission name.
                if (APIVersionUtils.isTier()) {
                    String appName = getResources().getString(R.string.app_name);
                    msg = String.format(
                            getString(R.string.permission_set_storage_path_vos),
                            appName,getResources().getString(R.string.permission_storage));
                } else if(APIVersionUtils.isOverRom(9.2f)){
                    String appName = getResources().getString(R.string.app_name);
                    //rom9.2
                    msg = String.format(
                            getString(R.string.permission_set_storage_path_rom9_2),
                            appName,getResources().getString(R.string.permission_storage));
                }else {
                    String appName = getResources().getString(R.string.app_name);
                    msg = String.format(
                            getString(R.string.permission_set_storage_path),
                            appName,getResources().getString(R.string.permission_storage));
                }

                // Not cancelable, so the user must choose. Settings opens the app details page,
                // and the next onResume re-checks the permission; No finishes the activity.
                newDialogBuilder(this)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(
                                getString(R.string.settings),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogUtils.i(TAG, "to set permission");
                                        CommonUtils.startApplicationDetailsActivity(LocalUpgradeActivity.this);
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton(
                                getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogUtils.i(TAG, "not set permission");
                                        dialog.dismiss();
                                        finish();
                                    }
                                }
                        )
                        .create().show();
                break;
            case DIALOG_CHECK_UPDATE_CODE_VERSION_ERROR:
                newDialogBuilder(this)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.check_update_package_tip_error_wrong_version)
                            .setPositiveButton(R.string.i_know,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                            })
                    .create().show();
                break;
            case DIALOG_ON_SERVICE_CHECKING:
                showCheckingDialog(this);
                break;

            case DIALOG_NET_ERROR:
                newDialogBuilder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.check_update_package_tip_net_error_content)
                    .setPositiveButton(R.string.i_know,
                                       new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
                    break;
            case DIALOG_CHECK_UPDATE_CODE_CHECK_CAN_NOT_UPDATE:
                newDialogBuilder(this)
                    .setTitle(R.string.check_update_package_tip_result_title)
                    .setMessage(R.string.check_update_package_tip_result_error_content)
                    .setPositiveButton(R.string.i_know,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                    }
                    })
                    .create().show();
                break;
            case DIALOG_UPDATE_FAILED:

                // The message embeds the stored failure time, read while the dialog is built and
                // before checkIfNeedPopUpdateFailedNote clears the record.
                newDialogBuilder(this)
                        .setTitle(R.string.local_update_failed)
                        .setMessage(StringUtils.getResFormatString(getApplicationContext(),
                                R.string.local_update_failed_summary_dialg,
                                LocalUpgradeUtils.getLastFailedTime(getApplicationContext())))
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LocalUpgradeActivity.this.removeDialog(DIALOG_UPDATE_FAILED);
                                    }
                                })
                        .setNegativeButton(null, null).create().show();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps mBatteryLevel current while it is registered, from localUpdateInit until onStop.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Charge is normalised to percent: level 45 with scale 50 gives 45 * 100 / 50 =
                // 90. Integer division truncates, so level 1 of scale 3 gives 33. A missing scale
                // defaults to 100, so the level is read as a percent.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int prevBatteryLevel = mBatteryLevel;
                synchronized (this) {
                    mBatteryLevel = level * 100 / scale;
                }
                // Logged only on change, which keeps repeated broadcasts with the same percent out
                // of the log.
                if (prevBatteryLevel != mBatteryLevel) {
                    LogUtils.d(TAG, "=======mBatteryLevel:" + mBatteryLevel);
                }
            }
        }
    };

    /**
     * Compares the level against CommonUtils.getUpdateBatteryLimit and posts a toast when it is
     * below. Before any battery broadcast the level is -1, which counts as low against any limit
     * of 0 or more.
     */
    private boolean isLowBattery() {
        boolean bLowBattery = false;
        LogUtils.d(TAG, "...mBatteryLevel is : " + mBatteryLevel);
        if (mBatteryLevel < CommonUtils.getUpdateBatteryLimit(this, false)) {
            CommonUtils.postToast(getApplicationContext(),
                    CommonUtils.getLowBatteryToastStr(getApplicationContext(), false),
                    Toast.LENGTH_LONG);
            bLowBattery = true;
        }
        return bLowBattery;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the registrations made in localUpdateInit; both are registered again when a later
        // resume reaches localUpdateInit.
        try {
            if (mLocalReceiver != null) {
                unregisterReceiver(mLocalReceiver);
            }
            if (mBatteryInfoReceiver != null) {
                unregisterReceiver(mBatteryInfoReceiver);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "unregister receiver exception!");
        }
        LogUtils.d(TAG, "====onStop!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "====onDestroy!");
        // Pairs with the bus registration in onCreate.
        RxBus.getInstance().unregister(this);
    }

    /**
     * Reacts to storage mount, removal and scanner-finished broadcasts while localUpdateInit keeps
     * it registered.
     */
    private class LocalUpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = CommonUtils.getActionOfIntent(intent);
            // An intent without an action is ignored.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            LogUtils.d(TAG, "LocalUpgrageReceiver Action= " + action);
            // Removal actions are accepted but change nothing; the list keeps its current rows
            // until the next scan.
            if (action.equals("bbk.intent.action.MEDIA_EJECT")
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // Media removed: nothing to do
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // A mount only shows the scanning indicator; the actual scan waits for
                // ACTION_MEDIA_SCANNER_FINISHED.
                showNoPackageTips(false);
                mScanStateLayout.setVisibility(View.VISIBLE);
                LogUtils.d(TAG, "sdCard scaning...");
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                // Rescans and re-registers both receivers, which also unregisters the receiver
                // instance handling this broadcast.
                localUpdateInit();
            }
        }
    }

    /**
     * The tip view is inflated from its ViewStub the first time it must be shown; a hide request
     * before then does nothing.
     */
    private void showNoPackageTips(boolean show) {
        if (mNoPackageTips != null) {
            int showType = show ? View.VISIBLE : View.GONE;
            mNoPackageTips.setVisibility(showType);
        } else if (show) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.no_package_view_stub);
            mNoPackageTips = (LinearLayout) viewStub.inflate();
            mNoPackageTips.setVisibility(View.VISIBLE);
            ImageView imageInFlatLayout =
                    mNoPackageTips.findViewById(R.id.no_package_pic);
            // When APIVersionUtils.isOcean() is true, the picture is swapped for an animated
            // drawable and the block is placed below the title. The two texts take their sizes,
            // color, weight and margins from the rom13 resources.
            if (APIVersionUtils.isOcean()) {
                Drawable drawable = this.getDrawable(R.drawable.nothing_pic_rom13);
                imageInFlatLayout.setImageDrawable(drawable);
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                RelativeLayout.LayoutParams tipsLayoutParams= (RelativeLayout.LayoutParams) mNoPackageTips.getLayoutParams();
                tipsLayoutParams.addRule(RelativeLayout.BELOW, R.id.bbk_title_view);
                LinearLayout.LayoutParams picLayoutParams= (LinearLayout.LayoutParams) ((ImageView) mNoPackageTips.findViewById(R.id.no_package_pic)).getLayoutParams();
                picLayoutParams.topMargin =  UiUtils.dp2px(this, -70.0f);
                TextView noLocalPackageTv = mNoPackageTips.findViewById(R.id.no_local_package_tips);
                noLocalPackageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.local_upgrade_no_apk_font_size_rom13));
                noLocalPackageTv.setTextColor(getColor(R.color.black_color_a30));
                UiUtils.setFontWeight(noLocalPackageTv, 60);
                LinearLayout.LayoutParams tipsTextLayoutParams= (LinearLayout.LayoutParams) noLocalPackageTv.getLayoutParams();
                tipsTextLayoutParams.topMargin = (int)getResources().getDimension(R.dimen.no_local_package_tips_margin_top_rom13);
                TextView noLocalPackageSummaryTv = mNoPackageTips.findViewById(R.id.no_local_package_summary);
                noLocalPackageSummaryTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.local_upgrade_no_apk_font_size2_rom13));
                noLocalPackageSummaryTv.setTextColor(getColor(R.color.black_color_a30));
                UiUtils.setFontWeight(noLocalPackageSummaryTv, 60);
                LinearLayout.LayoutParams summaryLayoutParams= (LinearLayout.LayoutParams) noLocalPackageSummaryTv.getLayoutParams();
                summaryLayoutParams.topMargin = (int)getResources().getDimension(R.dimen.no_local_package_summary_margin_top_rom13);
            } else {
                UiUtils.setNightMode(imageInFlatLayout, 0);
            }
        }
    }
}
