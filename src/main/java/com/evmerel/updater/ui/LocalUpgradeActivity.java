/*
 * Lists update packages found in the device's media storage and lets the user start a local system
 * update from one of them. Once write-storage permission is held, onResume calls localUpdateInit,
 * which registers media and battery receivers and runs localScanning on a worker thread.
 * publishScan stores each scan's array, list and map under the activity's lock, and
 * onLocalUpgradeEvent swaps them into mPackageList and mListMap on the UI thread before rebuilding
 * the adapter. Tapping an item runs checkAndInstall, which either opens the confirmation dialog or
 * posts RxBus events that return through onServiceCheckEvent. Confirming sends a package-scoped
 * broadcast carrying the file path and finishes the activity.
 */
package com.evmerel.updater.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.evmerel.a_2;
import com.evmerel.updater.R;
import com.evmerel.updater.e.a;
import com.evmerel.updater.e.b;
import com.evmerel.updater.e.c;
import com.evmerel.updater.rx.RxBus;
import com.evmerel.updater.ui.customactivity.CustomLocalUpgradeActivity;
import com.evmerel.updater.ui.customactivity.DialogButtonStyleRom13;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.VersionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The dialog helpers initTitle, newDialogBuilder and showCheckingDialog, and the fields
 * mSystemUpdaterDialog and mServiceCheckingDialog, are not declared here and are inherited from
 * the superclass.
 */
public class LocalUpgradeActivity extends com.evmerel.updater.ui.customactivity.CustomLocalUpgradeActivity {
    /**
     * The action and the two extras below form the broadcast that hands the chosen file path to
     * the update flow; setPackage limits delivery to this app.
     */
    private static final String BBK_INTENT_ACTION_SYSTEM_UPDATE = "bbk.receiver.action.SYSTEM_UPDATE";
    private static final String EXTRA_SYSTEM_UPDATE_PACKAGE_NAME = "bbk.system.update.PACKAGE_NAME";
    private static final String EXTRA_SYSTEM_UPDATE_IS_LOCAL = "bbk.system.update.IS_LOCAL";

    /**
     * Treated as a path prefix: packages whose parent directory starts with it are dropped by
     * localScanning and rejected by checkAndInstall.
     */
    private static final String PATH_DISK_OTG = "/storage/otg";

    /**
     * Ids for the private showDialog(int, int) overload below, not for the framework's dialog
     * management.
     */
    private static final int DIALOG_ALERT = 0;
    private static final int DIALOG_UPDATE_SYSTEM = 1;
    private static final int DIALOG_PERMISSION_SETTINGS_INDUCE = 3;
    private static final int DIALOG_CHECK_UPDATE_CODE_VERSION_ERROR = 4;
    private static final int DIALOG_CHECK_UPDATE_CODE_CHECK_CAN_NOT_UPDATE = 5;
    private static final int DIALOG_ON_SERVICE_CHECKING = 6;
    private static final int DIALOG_NET_ERROR = 7;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 11;
    /**
     * Available Values: STATE_SDCARD_SCANING、 STATE_SDCARD_SCANNED
     */

    private static final int STATE_SDCARD_SCANING = 0;
    /**
     * Both states are passed as the event value to onLocalUpgradeEvent: SCANING shows the progress
     * layout and SCANNED installs results.
     */
    private static final int STATE_SDCARD_SCANNED = 1;

    private static final String TAG = "Updater/LocalUpgradeActivity";
    /**
     * MediaStore volume name, used both to build the files content URI and to compare with the
     * volume the media scanner reports as busy.
     */
    private static final String VOLUMNAME = "external";

    private String mAlertDialogTitle;
    private String mAlertDialogMsg;
    private ListView mListView = null;
    /**
     * Time of the last accepted click in milliseconds; clickDelay compares new clicks against it.
     */
    private long mLastClick = 0;
    /**
     * Maps file name to full path; mPackageList holds the sorted names, so an adapter position
     * indexes the list and the name found there keys this map.
     */
    private Map<String, String> mListMap;
    private ArrayAdapter<String> mAdapter;
    private ArrayList mPackageList;
    private LinearLayout mScanStateLayout;
    private String mCurrentPackageVersion;
    private LinearLayout mNoPackageTips;
    private LocalUpgradeReceiver mLocalReceiver;
    /**
     * Percentage from the last ACTION_BATTERY_CHANGED; it stays -1 until one arrives, and
     * isLowBattery treats that as low against any non-negative limit.
     */
    private int mBatteryLevel = -1;
    /**
     * Set once the user refuses the permission; from then on onResume shows the settings dialog
     * instead of asking the system again.
     */
    private boolean mShowPermissionSettings = false;
    /**
     * The three mScanned fields hold the latest results written by publishScan from the worker
     * thread; the array's identity tells onLocalUpgradeEvent which scan is newest.
     */
    private String[] mScannedPackages;
    private ArrayList mScannedList;
    private Map<String, String> mScannedMap;
    /**
     * Sorts shorter names first and breaks ties lexicographically, e.g. "b.zip" (5 chars) comes
     * before "aa.zip" (6 chars), and "a.zip" before "b.zip".
     */
    Comparator listCompare = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            String s1 = (String) o1;
            String s2 = (String) o2;
            if (s1.length() != s2.length()) {
                return s1.length() - s2.length();
            } else {
                return s1.compareTo(s2);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes this activity so the @RxBus.Subscribe method onServiceCheckEvent receives
        // events; onDestroy unregisters it.
        RxBus.getInstance().register(this);
        setContentView(R.layout.local_upgrade);
        findWidgets();
        LogUtils.d(TAG, "====onCreate!");
        // Paired with a_2.b(this) in onDestroy.
        a_2.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, "====onResume start!");
        // The foreground flag is set here and cleared in onPause, so it is true only while the
        // activity is resumed.
        CommonUtils.setUpdaterForegroundTag(true);
        // Every resume either starts a fresh scan or deals with the missing permission; which
        // dialog appears depends on whether the user has already refused once.
        if (CommonUtils.checkPermissionDenied(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (mShowPermissionSettings) {
                showPermissionSettings();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            localUpdateInit();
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
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (CommonUtils.checkPermissionDenied(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        localUpdateInit();
                    }
                    LogUtils.d(TAG, "on permission granted");
                } else {
                    // Recorded so that later resumes go straight to the settings dialog rather
                    // than repeating a request the user has declined.
                    mShowPermissionSettings = true;
                    showPermissionSettings();
                    LogUtils.d(TAG, "on permission refuse");
                }
            }
        }
    }

    private void showPermissionSettings() {
        // The permission dialog does not use a list position, so 0 is passed.
        showDialog(DIALOG_PERMISSION_SETTINGS_INDUCE, 0);
    }

    private void setListView(String[] packageNames) {
        // The old adapter is detached first; a new ArrayAdapter is built over the array from the
        // same scan whose list and map were just installed.
        mListView.setAdapter(null);
        mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, packageNames);
        LogUtils.d(TAG, "adapter count= " + mAdapter.getCount());
        mListView.setAdapter(mAdapter);
    }

    private void localUpdateInit() {
        // Receivers from an earlier call are unregistered before fresh ones are registered.
        if (mLocalReceiver != null) {
            try {
                unregisterReceiver(mLocalReceiver);
                unregisterReceiver(mBatteryInfoReceiver);
            } catch (Exception e) {
                LogUtils.e(TAG, "unregister receiver exception!");
            }
        }
        mLocalReceiver = new LocalUpgradeReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction("bbk.intent.action.MEDIA_EJECT");
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // A high priority puts this receiver ahead of lower-priority receivers for these media
        // broadcasts.
        intentFilter.setPriority(1000);
        // Media mount and eject broadcasts carry a file: data URI, and a filter with no data
        // scheme would not match intents that have data.
        intentFilter.addDataScheme("file");
        registerReceiver(mLocalReceiver, intentFilter);

        // register the battery listener
        registerReceiver(mBatteryInfoReceiver, mBatteryIntentFilter);

        // The MediaStore queries run off the main thread, and their results return to the UI
        // through runOnUiThread in onLocalUpgradeEvent.
        SimpleScheduler.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                String[] packageInfo = new String[0];
                // When the scanner is busy with the external volume, only the scanning state is
                // shown; ACTION_MEDIA_SCANNER_FINISHED later calls localUpdateInit again, and that
                // call performs the scan.
                if (isMediaScannerScanning()) {
                    LogUtils.d(TAG, "Media scannder is Scanning now!");
                    onLocalUpgradeEvent(STATE_SDCARD_SCANING, packageInfo);
                } else {
                    LogUtils.d(TAG, "Media is not scanning now!");
                    onLocalUpgradeEvent(STATE_SDCARD_SCANING, packageInfo);
                    packageInfo = localScanning();
                    onLocalUpgradeEvent(STATE_SDCARD_SCANNED, packageInfo);
                }
            }
        });
    }

    /**
     * May be called from any thread; the work is posted to the UI thread, so view changes and
     * field swaps happen there.
     */
    private void onLocalUpgradeEvent(int localUpgradeEvent, final String[] packageInfo) {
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
                        // Uses the activity lock, the same one publishScan holds, so the array
                        // check and the read of list and map see one scan's results together.
                        // Example: scan A publishes, then scan B publishes; A's event finds B's
                        // array stored and stops, and B's event installs B's list.
                        synchronized (LocalUpgradeActivity.this) {
                            // A newer scan has published its results; its own event updates the list.
                            if (mScannedPackages != packageInfo) {
                                break;
                            }
                            mPackageList = mScannedList;
                            mListMap = mScannedMap;
                        }
                        // An empty array, whether from no matches, a failed query or the early
                        // return, shows the no-package tip instead of the scanning layout.
                        if (packageInfo.length == 0) {
                            showNoPackageTips(true);
                            mScanStateLayout.setVisibility(View.GONE);
                        } else {
                            mScanStateLayout.setVisibility(View.GONE);
                            showNoPackageTips(false);
                            LogUtils.d(TAG, "sdCard scanned!");
                        }
                        setListView(packageInfo);
                        break;
                }

            }
        });
    }

    /**
     * Queries the media scanner URI for the volume being scanned; the result is true only when a
     * row exists and its value equals "external". Any exception is logged and the result is false.
     */
    private boolean isMediaScannerScanning() {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.getMediaScannerUri(),
                    new String[]{MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String scanVector = cursor.getString(0);
                result = VOLUMNAME.equals(scanVector);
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

    private String[] localScanning() {
        String[] packages = new String[0];
        // When ConstantsUtils.ISEXPORT is false and b.b() returns true, empty results are
        // published without querying MediaStore.
        if (!ConstantsUtils.ISEXPORT && b.b()) {
            LogUtils.i(TAG, "localScanning null, Factory Mode");
            return publishScan(packages, new ArrayList(), new HashMap<String, String>());
        }
        String[] projections = new String[]{MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA};
        Uri uri = MediaStore.Files.getContentUri(VOLUMNAME);
        // The selection string comes from b.a() and takes no arguments; files matching it are
        // filtered further below.
        Cursor cur = getContentResolver().query(uri, projections, b.a(), null, null);
        int i = 0;
        // A fresh list and map are created before the null check. A failed query therefore
        // publishes both empty, which stays consistent with the empty array returned.
        ArrayList packageList = new ArrayList();
        Map<String, String> listMap = new HashMap<String, String>();

        if (null == cur) {
            return publishScan(packages, packageList, listMap);
        }

        LogUtils.d(TAG, "innerProjectName: " + VersionUtils.getModel());
        // Positions the cursor before the first row so the first moveToNext lands on row 0.
        cur.moveToPosition(-1);

        try {
            while (cur.moveToNext()) {
                // DATA holds the full path; the name is the text after the last '/', e.g.
                // "/storage/emulated/0/x.zip" gives "x.zip".
                String pathName = cur.getString(cur.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                File file = new File(pathName);
                String name = pathName.substring(pathName.lastIndexOf("/") + 1);
                // getParent() is compared as a string prefix, so paths under /storage/otg are
                // skipped.
                if ((file.getParent() != null) && (file.getParent().startsWith(PATH_DISK_OTG))) {
                    LogUtils.d(TAG, "package in OTG");
                    continue;
                }


                // A name must pass b.a(name), exist on disk and not be listed yet; when two
                // folders hold the same name, only the first path the cursor returns is kept.
                if (file.exists() && b.a(name) && !listMap.containsKey(name)) {
                    listMap.put(name, pathName);
                    packageList.add(name);
                    LogUtils.d(TAG, "localpacakage (" + i + ") :" + pathName);
                    i++;
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "localScanning exception " + e);
            // The names collected before the exception are published in the list and map, while
            // the returned array is empty, so the UI shows the no-package state.
            return publishScan(packages, packageList, listMap);
        } finally {
            cur.close();
        }

        // Sorting affects only the list that holds the names. Lookups go through the map by
        // name, so positions in the adapter match this order.
        Collections.sort(packageList, listCompare);
        // The array is built from the sorted list, so adapter positions line up with mPackageList
        // once both are installed.
        packages = new String[packageList.size()];
        packageList.toArray(packages);
        return publishScan(packages, packageList, listMap);
    }

    /**
     * Synchronized on the activity so that onLocalUpgradeEvent never sees the array from one scan
     * with the list or map from another; it returns the array so each return site in localScanning
     * can return this call directly.
     */
    private synchronized String[] publishScan(String[] packages, ArrayList list,
                                              Map<String, String> map) {
        mScannedPackages = packages;
        mScannedList = list;
        mScannedMap = map;
        return packages;
    }

    private void findWidgets() {
        initTitle(R.id.bbk_title_view);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A tap within 500 ms of the last accepted one is ignored.
                if (clickDelay()) return;
                if (mListView != null) {
                    // The adapter string is only logged; checkAndInstall resolves the package
                    // through mPackageList by position.
                    String str = mAdapter.getItem(position);
                    LogUtils.d(TAG, "ListView position(" + position + "): string = " + str);
                    checkAndInstall(position);
                } else {
                    LogUtils.d(TAG, "Cannot get ListView item");
                }


            }
        });

        mScanStateLayout = (LinearLayout) findViewById(R.id.scanstates);
        mPackageList = new ArrayList();
        mListMap = new HashMap<String, String>();

    }

    private void checkAndInstall(final int position) {

        // Rejects positions past the end of the list, e.g. size 3 and position 3 gives 2 < 3 and
        // returns.
        if (mPackageList.size() - 1 < position) {
            return;
        }
        Object listObject = mPackageList.get(position);
        final boolean isMonkeyTest = CommonUtils.isMonkeyTestRunning();
        LogUtils.i(TAG, "isMonkeyTest: " + isMonkeyTest);
        // Nothing is installed while CommonUtils reports a monkey test running.
        if (listObject == null || isMonkeyTest) {
            return;
        }
        final String filePath = mListMap.get(listObject);
        if (filePath == null) {
            return;
        }
        boolean verifyResult = false;
        File file = new File(filePath);
        // When b.c() is true, the updater-script entry is read with the key from b.e(); if that
        // yields an empty string it is read again with b.d(). Whichever key produced the script is
        // passed with it to b.b(script, key).
        if (b.c()) {
            String keyMaster = b.d();
            String key = b.e();
            String script = b.b(file.getAbsolutePath(), "META-INF/com/google/android/updater-script",
                    key);
            if (TextUtils.isEmpty(script)) {
                script = b.b(file.getAbsolutePath(), "META-INF/com/google/android/updater-script",
                        keyMaster);
                key = keyMaster;
            }
            verifyResult = b.b(script, key);
        } else {
            verifyResult = b.b(b.d(file.getAbsolutePath(),
                    "META-INF/com/google/android/updater-script"));
        }
        if (verifyResult) {
            // A verified package is still rejected if its folder path contains a character
            // hasErrorChar rejects or lies under the OTG prefix.
            if ((file.getParent() != null)
                    && (hasErrorChar(file.getParent()) || file.getParent()
                    .startsWith(PATH_DISK_OTG))) {
                LogUtils.d(TAG, "hasErrorChar error or OTG");
                mAlertDialogTitle = getString(R.string.update_error);
                mAlertDialogMsg = getString(R.string.parse_error_message);
                showDialog(DIALOG_ALERT, position);
            } else if (isLowBattery()) {
                LogUtils.d(TAG, "Battery low then 15%");
            } else if (!b.c()) {
                showDialog(DIALOG_UPDATE_SYSTEM, position);
            } else {
                String version = b.e(file.getAbsolutePath());
                // The value stored is the one read before any b.f adjustment; the confirmation
                // dialog later passes it to b.a(position, ...).
                mCurrentPackageVersion = version;
                if (VersionUtils.isNewBuildVersion()) {
                    version = b.f(file.getAbsolutePath(), version);
                }
                // 5: checking in progress
                RxBus.getInstance().post(new c(5, position));
                // A non-zero code is posted on RxBus as the outcome; a zero code hands the check
                // to an asynchronous a instance, whose result arrives later.
                int code = b.a(file.getAbsolutePath(), version, false);
                LogUtils.i(TAG, "checkAndInstall: mPostion = " + position);
                // 0: local check passed, continue with the signature check
                if (code != 0) {
                    RxBus.getInstance().post(new c(code, position));
                    LogUtils.i(TAG, "checkAndInstall: check finished on local, code = " + code);
                } else {
                    com.evmerel.updater.e.a mDiffSignCheck =
                            new a(getApplicationContext(), file.getAbsolutePath(), version, position);
                    mDiffSignCheck.execute();
                }
            }
        } else {
            mAlertDialogTitle = getString(R.string.parse_error);
            mAlertDialogMsg = getString(R.string.version_error_message);
            showDialog(DIALOG_ALERT, position);
        }
    }

    @RxBus.Subscribe(scheduler = RxBus.RunningThreadType.mainThread)
    private void onServiceCheckEvent(c eventInfo) {
        // Only events whose b() returns 1 are handled; a() is passed as the list position and
        // getEventId() as the result code.
        if (eventInfo != null && eventInfo.b() == 1) {
            serviceCheckShowDialog(eventInfo.a(), eventInfo.getEventId());
        }
    }

    /**
     * Every code except 5 first dismisses a showing checking dialog, then codes map to dialogs: 1
     * confirmation, 2 version error, 3 cannot update, 4 a toast, 5 the checking dialog, 6 network
     * error. Example: code 2 dismisses the checking dialog and shows the version warning; an
     * unlisted code such as 0 only dismisses it.
     */
    public void serviceCheckShowDialog(int position, int code) {
        // code 5 means the check is still running
        if (code != 5) {
            if (mServiceCheckingDialog != null && mServiceCheckingDialog.isShowing()) {
                mServiceCheckingDialog.dismiss();
            }
        }

        if (code == 1) {
            showDialog(DIALOG_UPDATE_SYSTEM, position);
        } else if (code == 2) {
            showDialog(DIALOG_CHECK_UPDATE_CODE_VERSION_ERROR, position);
        } else if (code == 6) {
            showDialog(DIALOG_NET_ERROR, position);
        } else if (code == 3) {
            showDialog(DIALOG_CHECK_UPDATE_CODE_CHECK_CAN_NOT_UPDATE, position);
        } else if (code == 4) {
            CommonUtils.postToast(this, getResources().getString(
                    R.string.check_update_package_tip_result_error_other_content),
                    Toast.LENGTH_SHORT);
        } else if (code == 5) {
            showDialog(DIALOG_ON_SERVICE_CHECKING, position);
        }
    }

    private boolean clickDelay() {
        long currentClick = System.currentTimeMillis();
        // Ignored clicks do not move mLastClick: with clicks at 1000, 1300 and 1600 ms, the second
        // is dropped and the third is accepted. Math.abs also drops clicks when the clock has
        // moved back less than 500 ms.
        if (Math.abs(currentClick - mLastClick) < 500) {
            return true;
        }
        mLastClick = currentClick;

        return false;
    }

    /**
     * Builds and shows a dialog for the given id; position is used only by DIALOG_UPDATE_SYSTEM
     * and forwarded by DIALOG_ON_SERVICE_CHECKING.
     */
    private void showDialog(int id, final int position) {

        switch (id) {
            case DIALOG_ALERT:
                LogUtils.d(TAG, ">>>>>DIALOG_ALERT<<<<<");
                newDialogBuilder(this).setTitle(mAlertDialogTitle)
                        .setMessage(mAlertDialogMsg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                break;
            case DIALOG_UPDATE_SYSTEM:
                LogUtils.d(TAG, ">>>>>DIALOG_UPDATE_SYSTEM<<<<<");
                // The list can be replaced by a later scan between the tap and this point, so the
                // position is checked again.
                if (mPackageList.size() - 1 < position) {
                    return;
                }
                final String fileName = (String) mPackageList.get(position);
                // The path is captured when the dialog is built, while the b.a check on confirm
                // reads mPackageList and mListMap as they are at click time.
                final String filePath = mListMap.get(fileName);
                LogUtils.d(TAG, ">>>>fileName: " + fileName + ">>>>filePath: " + filePath);
                mSystemUpdaterDialog = newDialogBuilder(this).setTitle(fileName)
                        .setMessage(getString(R.string.update_system_message))
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.start_update,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        if (filePath != null) {
                                            // With b.c() true, b.a(...) must return true or the
                                            // cannot-update dialog appears and no broadcast is
                                            // sent.
                                            if (b.c()
                                                    && !b.a(position, mCurrentPackageVersion,
                                                    mPackageList, mListMap)) {
                                                showDialog(DIALOG_CHECK_UPDATE_CODE_CHECK_CAN_NOT_UPDATE,
                                                        position);
                                                return;
                                            }
                                            Intent intent = new Intent(BBK_INTENT_ACTION_SYSTEM_UPDATE);
                                            intent.putExtra(EXTRA_SYSTEM_UPDATE_PACKAGE_NAME, filePath);
                                            intent.putExtra(EXTRA_SYSTEM_UPDATE_IS_LOCAL, true);
                                            intent.setPackage(getPackageName());
                                            LogUtils.d(TAG, "send broadcast to update now!");
                                            // The activity finishes right after the broadcast,
                                            // leaving the rest of the update to the receiving
                                            // side.
                                            sendBroadcast(intent);
                                            finish();
                                        }
                                    }
                                }).create();
                // Outside touches do not cancel the dialog; only its buttons close it.
                mSystemUpdaterDialog.setCanceledOnTouchOutside(false);
                mSystemUpdaterDialog.setOnShowListener(new DialogButtonStyleRom13(this));
                mSystemUpdaterDialog.show();
                break;
            case DIALOG_PERMISSION_SETTINGS_INDUCE:
                String message;
                // The message template depends on the platform checks; each is formatted with the
                // app name and the storage permission name.
                if (APIVersionUtils.isTier()) {
                    message = String.format(getString(R.string.permission_set_storage_path_vos),
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.permission_storage));
                } else if (APIVersionUtils.isOverRom(9.2f)) {
                    message = String.format(getString(R.string.permission_set_storage_path_rom9_2),
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.permission_storage));
                } else {
                    message = String.format(getString(R.string.permission_set_storage_path),
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.permission_storage));
                }
                newDialogBuilder(this).setMessage(message).setCancelable(false).setPositiveButton(
                        getString(R.string.settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                LogUtils.i(TAG, "to set permission");
                                CommonUtils.startApplicationDetailsActivity(LocalUpgradeActivity.this);
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                LogUtils.i(TAG, "not set permission");
                                dialogInterface.dismiss();
                                // Declining also closes the activity, because no list can be
                                // scanned without storage access.
                                finish();
                            }
                        }).create().show();
                break;
            case DIALOG_CHECK_UPDATE_CODE_CHECK_CAN_NOT_UPDATE:
                newDialogBuilder(this)
                        .setTitle(R.string.check_update_package_tip_result_title)
                        .setMessage(R.string.check_update_package_tip_result_error_content)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                break;
            case DIALOG_CHECK_UPDATE_CODE_VERSION_ERROR:
                newDialogBuilder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.check_update_package_tip_error_wrong_version)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                break;
            case DIALOG_ON_SERVICE_CHECKING:
                showCheckingDialog(this);
                break;
            case DIALOG_NET_ERROR:
                newDialogBuilder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.check_update_package_tip_net_error_content)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                break;
        }
    }

    /**
     * Returns false at once when CommonUtils.isFBE() is true; otherwise returns true at the first
     * character outside 0-9, a-z, A-Z, the separator, '-' and '_'. Example: "/sdcard/my update" is
     * true because of the space, "/sdcard/Download" is false, and an empty string is false.
     */
    private boolean hasErrorChar(String src) {
        if (CommonUtils.isFBE()) {
            return false;
        }
        boolean ret = false;
        int size = src.length();
        for (int i = 0; i < size; i++) {
            char codePoint = src.charAt(i);
            if ((codePoint >= '0' && codePoint <= '9')
                    || (codePoint >= 'a' && codePoint <= 'z')
                    || (codePoint >= 'A' && codePoint <= 'Z')
                    || (codePoint == File.separatorChar || codePoint == '-' || codePoint == '_')) {
                continue;
            } else {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Registering with this filter delivers the current ACTION_BATTERY_CHANGED broadcast right
     * away, since that broadcast is sticky, so mBatteryLevel is set soon after localUpdateInit.
     */
    private static IntentFilter mBatteryIntentFilter =
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String actionString = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(actionString)) {
                // Missing extras default to level 0 and scale 100, which gives 0%.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int previousLevel = mBatteryLevel;

                // This lock is the receiver object, not the activity.
                synchronized (this) {
                    // Integer percentage that truncates: level 45 with scale 100 gives 45, level 3
                    // with scale 4 gives 75, and level 199 with scale 200 gives 99.
                    mBatteryLevel = level * 100 / scale;
                }

                if (previousLevel != mBatteryLevel) {
                    LogUtils.d(TAG, "=======mBatteryLevel:" + mBatteryLevel);
                }

            }
        }
    };

    private boolean isLowBattery() {
        LogUtils.d(TAG, "...mBatteryLevel is : " + mBatteryLevel);
        boolean lowBattery = false;
        // The limit comes from CommonUtils; while the level is still -1, any limit of 0 or more
        // counts as low battery.
        if (mBatteryLevel < CommonUtils.getUpdateBatteryLimit(this, false)) {
            lowBattery = true;
            CommonUtils.postToast(getApplicationContext(),
                    CommonUtils.getLowBatteryToastStr(getApplicationContext(), false),
                    Toast.LENGTH_LONG);
        }
        return lowBattery;
    }

    /**
     * Both receivers are unregistered here, and the next localUpdateInit tries again; the
     * exception thrown for a receiver that is not registered is caught and logged there.
     */
    @Override
    protected void onStop() {
        super.onStop();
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

    /**
     * Mount events only show the scanning state; ACTION_MEDIA_SCANNER_FINISHED re-runs
     * localUpdateInit, which replaces this receiver and rescans. Removal actions are accepted and
     * ignored.
     */
    private class LocalUpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = CommonUtils.getActionOfIntent(intent);
            if (TextUtils.isEmpty(action)) {
                return;
            }
            LogUtils.d(TAG, "LocalUpgrageReceiver Action= " + action);
            if (action.equals("bbk.intent.action.MEDIA_EJECT")
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // removal events need no handling here
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                showNoPackageTips(false);
                mScanStateLayout.setVisibility(View.VISIBLE);
                LogUtils.d(TAG, "sdCard scaning...");
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                localUpdateInit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "====onDestroy!");
        RxBus.getInstance().unregister(this);
        a_2.b(this);
    }

    /**
     * The ViewStub is inflated only the first time the tip is needed; a hide request before that
     * does nothing. The inflated layout is cached because the stub leaves the view tree once
     * inflated.
     */
    private void showNoPackageTips(boolean visible) {
        if (mNoPackageTips != null) {
            mNoPackageTips.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (visible) {
            ViewStub vs = ((ViewStub) findViewById(R.id.no_package_view_stub));
            mNoPackageTips = (LinearLayout) vs.inflate();
            mNoPackageTips.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) mNoPackageTips.findViewById(R.id.no_package_pic);
            // When APIVersionUtils.isOcean() is true, the default picture is replaced.
            if (APIVersionUtils.isOcean()) {
                imageView.setImageResource(R.drawable.nothing_pic_rom13);
            }
        }
    }

}
