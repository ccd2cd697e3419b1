/*
 * Shows a privacy-terms dialog before an install can go ahead, and sends the user's answer to the
 * matching install path. onPrivacyTermsChecked runs a background chain that unpacks the terms
 * archive and reads each term's text for the current locale. On the main thread it then hands
 * those texts to showPrivacyTermsDialog. Any failure in the chain posts CHECK_FAILED and deletes
 * the downloaded OTA and VGC package records and files. The dialog's agree, refuse and back-key
 * handlers all branch on the same type code passed in, and the shared privacyTermsDialog field
 * keeps a second dialog from opening while one is showing.
 */
package com.evmerel.updater.strategy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.evmerel.updater.R;
import com.evmerel.updater.bean.PrivacyTerms;
import com.evmerel.updater.bean.UpdateInfo;
import com.evmerel.updater.bean.VgcUpdateInfo;
import com.evmerel.updater.download.DownloadInfoManager;
import com.evmerel.updater.rx.event.InstallEvent;
import com.evmerel.updater.rx.event.SmartInstallEvent;
import com.evmerel.updater.ui.widget.PrivacyTermsMessageView;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.IOUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrivacyTermsHelper;
import com.evmerel.updater.utils.SimpleScheduler;
import com.evmerel.updater.utils.UiUtils;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.vivo.updaterbaseframe.strategy.BaseStrategy;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PrivacyTermsStrategy extends BaseStrategy{

    private static final String TAG = "Updater/PrivacyTermsStrategy";

    /**
     * Holds the last dialog built; it is checked before a new dialog is shown and by every handler
     * before dismissing, and it stays non-null once any dialog has been created.
     */
    private AlertDialog privacyTermsDialog;

    /**
     * Starts the asynchronous check and returns the superclass result at once, without waiting for
     * the dialog or the user. When no OTA update is available, nothing is started. The type
     * argument decides what happens after agree, refuse or back.
     */
    @Override
    public <T> boolean onPrivacyTermsChecked(final List<T> privacyTerms, final int type) {

        final UpdateInfo fotaUpdateInfo = DownloadInfoManager.getInstance(getContext()).getAvailableUpdate();
        LogUtils.d(TAG, "onPrivacyTermsChecked fotaUpdateInfo=" + fotaUpdateInfo);

        if (fotaUpdateInfo != null) {
            // Filled inside the background map step and read later in onNext on the main thread; a
            // fresh list is built for each call, so separate checks do not share it.
            final List<PrivacyTerms> privacyTermsList = new ArrayList<>();
            // May be null; the cleanup steps below then delete only the OTA package record and
            // file.
            final VgcUpdateInfo vgcUpdateInfo = DownloadInfoManager.getInstance(getContext()).getAvailableVgcUpdate();

            // The single value only starts the chain; observeOn moves the unzip and the file reads
            // onto an IO thread.
            Observable.just(0)
                    .observeOn(Schedulers.io())
                    .map(new Func1<Integer, Boolean>() {
                        @Override
                        public Boolean call(Integer index) {
                            return PrivacyTermsHelper.getInstance().unZipPrivacyTermsZip(getContext());
                        }
                    })
                    .filter(new Func1<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean success) {
                            // Returning false ends the chain here, so no dialog appears after a
                            // failed unzip.
                            if (!success){
                                LogUtils.i(TAG, "unZipPrivacyTermsZip failed");
                                RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECK_FAILED));
                                DownloadInfoManager.getInstance(getContext()).deleteRecordAndFile("ota_pacakge",
                                        fotaUpdateInfo.getFileName());
                                if (vgcUpdateInfo != null) {
                                    DownloadInfoManager.getInstance(getContext()).deleteRecordAndFile(
                                            "vgc_package", vgcUpdateInfo.getFileName());
                                }
                            }
                            return success;
                        }
                    })
                    .map(new Func1<Boolean, List<String>>() {
                        @Override
                        public List<String> call(Boolean aBoolean) {
                            List<String> strings = new ArrayList<>();
                            // Fallback used only if reading the locale throws. A locale with
                            // language en and country US also yields en_US, but an empty country
                            // gives a trailing underscore such as en_.
                            String language = "en_US";
                            try{
                                Locale locale = getContext().getResources().getConfiguration().locale;
                                language = locale.getLanguage() + "_" + locale.getCountry();
                                LogUtils.i(TAG, "language :" + language);
                            } catch (Exception e) {
                                LogUtils.e(TAG, "language exception " + e);
                            }

                            // Elements that are null or not PrivacyTerms are skipped without
                            // logging, since the list is generically typed.
                            for (T privacyTerm : privacyTerms){
                                if (privacyTerm != null && privacyTerm instanceof PrivacyTerms){
                                    PrivacyTerms terms = (PrivacyTerms) privacyTerm;
                                    String filePath = PrivacyTermsHelper.getInstance().getPrivacyTermsPath(getContext(), terms.getPackageName(),
                                            language, terms.getVersionMetaDataKey());
                                    String content = IOUtils.readFile(filePath);
                                    if (!TextUtils.isEmpty(content)) {
                                        strings.add(content);
                                    } else {
                                        LogUtils.i(TAG, "file empty:" + filePath);
                                    }
                                    // Added even when its file was empty, so privacyTermsList can
                                    // hold more entries than strings, and every parsed term is
                                    // recorded on agree or refuse.
                                    privacyTermsList.add(terms);
                                }
                            }
                            return strings;
                        }
                    })
                    .filter(new Func1<List<String>, Boolean>() {
                        @Override
                        public Boolean call(List<String> strings) {
                            // An empty list means no term had readable content, for example when
                            // every file is missing; this is handled like an unzip failure, with
                            // the same event and deletions.
                            if (strings == null || strings.size() <= 0){
                                RxBus.getInstance().post(new InstallEvent(InstallEvent.CHECK_FAILED));
                                DownloadInfoManager.getInstance(getContext()).deleteRecordAndFile("ota_pacakge",
                                        fotaUpdateInfo.getFileName());
                                if (vgcUpdateInfo != null) {
                                    DownloadInfoManager.getInstance(getContext()).deleteRecordAndFile(
                                            "vgc_package", vgcUpdateInfo.getFileName());
                                }
                                LogUtils.i(TAG, "have no privacy terms");
                                return false;
                            }
                            return true;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<String>>() {
                        @Override
                        public void onCompleted() {
                            unsubscribe();
                        }

                        @Override
                        public void onError(Throwable e) {
                            unsubscribe();
                        }

                        @Override
                        public void onNext(List<String> strings) {
                            // version comes from the OTA update captured when the check started.
                            showPrivacyTermsDialog(privacyTermsList, strings, type, fotaUpdateInfo.getVersion());
                        }
                    });

        }
        return super.onPrivacyTermsChecked(privacyTerms, type);
    }


    /**
     * Builds and shows the terms dialog; if one is already showing, this request is dropped. Agree
     * records the terms against version, deletes the extracted files on a worker thread and starts
     * the install chosen by type. Refuse and the back key post a refusal for type 1 or ask the
     * tips service to refresh its dialog for types 4 to 7. For types 2 and 3 they do nothing
     * beyond dismissing.
     */
    private void showPrivacyTermsDialog(final List<PrivacyTerms> privacyTerms, final List<String> strings,
                                        final int type, final String version) {
        if (privacyTermsDialog != null && privacyTermsDialog.isShowing()){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), CommonUtils.getDialogThemeId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && APIVersionUtils.isTier()) {
            UiUtils.setMaterialYou(builder.getContext());
        }
        PrivacyTermsMessageView privacyTermsMessageView = new PrivacyTermsMessageView(getContext());
        privacyTermsMessageView.initPrivacyTerms(strings, version);
        privacyTermsMessageView.setTitle(getContext().getResources().
                getString(R.string.privacy_terms_updater_title));
        privacyTermsMessageView.setOnButtonClickListener(
                new PrivacyTermsMessageView.OnButtonClickListener() {
            @Override
            public void onAgreeButtonClick() {
                // Recorded on the calling thread before the extracted files are deleted on the
                // worker thread.
                PrivacyTermsHelper.getInstance().recordPrivacyTerms(getContext(), privacyTerms, version);
                SimpleScheduler.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        PrivacyTermsHelper.getInstance().deletePrivacyTerms(getContext());
                    }
                });
                if (privacyTermsDialog != null && privacyTermsDialog.isShowing()){
                    privacyTermsDialog.dismiss();
                }
                // Types 1, 2, 4 and 6 start an install with a named install strategy; 3, 5 and 7
                // post a smart-install event tagged with its source. Any other value starts
                // nothing, but the action is still recorded below.
                switch (type) {
                    case 1: {
                        CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_DIRECT_ACTIVITY.toString());
                        break;
                    }
                    case 2: {
                        CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_NOW_ACTIVITY.toString());
                        break;
                    }
                    case 3: {
                        RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FROM_ACTIVITY, true, false));
                        break;
                    }
                    case 4: {
                        CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_NOW_DIALOG.toString());
                        break;
                    }
                    case 5: {
                        RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FROM_INSTALL_AT_NIGHT_DIALOG, true, false));
                        break;
                    }
                    case 6: {
                        CommonUtils.startInstall(getContext(), BaseFrameUtils.InstallStrategy.INSTALL_NOW_NOTI.toString());
                        break;
                    }
                    case 7: {
                        RxBus.getInstance().post(new SmartInstallEvent(SmartInstallEvent.FORM_INSTALL_AT_NIGHT_NOTI, true, false));
                        break;
                    }
                }
                PrivacyTermsHelper.getInstance().recordPrivacyTermsAction(getContext(), true, privacyTerms);
            }

            @Override
            public void onRefuseButtonClick() {
                if (privacyTermsDialog != null && privacyTermsDialog.isShowing()){
                    privacyTermsDialog.dismiss();
                }
                // Types 2 and 3 and any unlisted value only dismiss the dialog and record the
                // refusal.
                switch (type) {
                    case 1:
                        RxBus.getInstance().post(new InstallEvent(InstallEvent.REFUSE_PRIVACY_TERMS));
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        refreshOnShowingDialog(getContext());
                        break;
                    }
                }
                PrivacyTermsHelper.getInstance().recordPrivacyTermsAction(getContext(), false, privacyTerms);
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Repeats the refuse branch but does not call recordPrivacyTermsAction. Returning
                // false lets the dialog's default key handling run as well, since the dialog is
                // cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (privacyTermsDialog != null && privacyTermsDialog.isShowing()){
                        privacyTermsDialog.dismiss();
                    }
                    switch (type) {
                        case 1:
                            RxBus.getInstance().post(new InstallEvent(InstallEvent.REFUSE_PRIVACY_TERMS));
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            refreshOnShowingDialog(getContext());
                            break;
                        }
                    }
                }
                return false;
            }
        });
        builder.setView(privacyTermsMessageView);
        builder.setCancelable(true);
        privacyTermsDialog = builder.create();
        // The system alert window type lets the dialog show without an activity window behind it;
        // it must be set after create and before show.
        privacyTermsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Touches outside do not cancel the dialog, so only the buttons or the back key close it.
        privacyTermsDialog.setCanceledOnTouchOutside(false);
        privacyTermsDialog.show();

        // Called after show, when the dialog's views have been created.
        UiUtils.setDialogActionMaterialYouMode(getContext(), privacyTermsDialog);
    }

    /**
     * Sends an intent limited to this app's package to the tips service, started through the
     * application context rather than the caller's context.
     */
    private void refreshOnShowingDialog(Context context) {
        LogUtils.e(TAG, "refresh dialog!");
        Intent itentService = new Intent("new.com.vivo.daemonService.UpdateTipsService");
        // task 4 asks the tips service to refresh the dialog it is showing
        itentService.putExtra("task", 4);
        itentService.setPackage(context.getPackageName());
        context.getApplicationContext().startService(itentService);
    }

}
