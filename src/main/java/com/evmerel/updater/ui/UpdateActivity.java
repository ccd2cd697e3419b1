/*
 * Hosts the update screen. onCreate picks one of two fragments by APIVersionUtils.isOcean(),
 * commits it at once, and attaches a new UpdatePresenter to it. The presenter is started only in
 * onPostCreate and is stopped and detached before super.onDestroy. While the screen is resumed, a
 * foreground flag in CommonUtils is set. The other public methods show or dismiss numbered
 * dialogs, move to the settings screen, or lay a fading shutdown image over the whole window.
 */
package com.evmerel.updater.ui;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.customactivity.CustomUpdateActivity;
import com.evmerel.updater.ui.fragment.UpdateFragment;
import com.evmerel.updater.ui.fragment.UpdateFragment13;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PopDialogUtils;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import e0.UpdateNoticeUtils;

/**
 * The main update screen: hosts the update fragment (the Ocean one on ROM 13 and later) and the
 * presenter that drives it.
 */
public class UpdateActivity extends CustomUpdateActivity {
    private static final String TAG = "Updater/UpdateActivity";

    private Fragment mFragment;
    private UpdatePresenter mPresenter;
    private boolean mInstallAnimationShowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG, "onCreate");
        setContentView(R.layout.activity_update);
        initTitle(R.id.bbk_title_view);
        mFragment = APIVersionUtils.isOcean() ? UpdateFragment13.newInstance() : UpdateFragment.newInstance();
        getBaseFragmentTransaction().replace(R.id.update_fragment_container, mFragment).commit();
        // Forces the replace to run now, so the fragment is already added when the presenter
        // attaches to it and later starts in onPostCreate.
        getBaseFragmentManager().executePendingTransactions();
        mPresenter = new UpdatePresenter();
        mPresenter.attachView(mFragment);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment's views exist from here on.
        mPresenter.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent, so later getIntent calls see it when this existing instance is
        // reused instead of recreated.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set to true here and back to false in onPause, so the flag holds only while this screen
        // is resumed.
        CommonUtils.setUpdaterForegroundTag(true);
        StrategyFactory.getInstance(this).onActivityResumed(UpdateActivity.class);
        UpdateNoticeUtils.setNoticeHandled(this, true);
        mPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonUtils.setUpdaterForegroundTag(false);
        mPresenter.onPause();
    }

    @Override
    protected void onDestroy() {
        // The presenter unregisters from RxBus and then drops its view before the activity's own
        // teardown, so no event reaches a finished screen.
        mPresenter.onDestroy();
        mPresenter.detachView();
        super.onDestroy();
        StrategyFactory.getInstance(this).onCommonStrategy(101, this);
    }

    @Override
    protected void handleTitleClickEvent() {
        // Only the fragment used on ROM 13 and later can scroll back to the top; on the older
        // fragment a title tap does nothing.
        if (mFragment instanceof UpdateFragment13) {
            ((UpdateFragment13) mFragment).toTop();
        }
    }

    @Override
    protected void hideActionBar() {
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    public void showOneDialog(int which) {
        PopDialogUtils.showOneDialog(this, which, false);
    }

    public void dismissOneDialog(int which) {
        PopDialogUtils.dismissDialogSafety(which);
    }

    /**
     * Leaves the update screen for the updater settings.
     */
    public void finishToSetting() {
        JumpUtils.startActivitySafety(this, new Intent(this, SettingsActivity.class));
        finish();
    }

    /**
     * Covers the screen with the first frame of the shutdown animation once the package is
     * verified and the device is about to restart into the install.
     */
    public void startInstallAnimation() {
        // The overlay is added at most once per activity instance, however often this is called.
        if (mInstallAnimationShowed) {
            return;
        }
        mInstallAnimationShowed = true;
        View root = LayoutInflater.from(this).inflate(R.layout.shut_down_first_frame, null);
        // Adding the view to the decor view puts it above both the content and the title, and
        // bringToFront keeps it above any sibling views.
        ViewGroup container = (ViewGroup) getWindow().getDecorView();
        container.addView(root);
        root.bringToFront();
        hideActionBar();
        final ImageView shutdownLogo = root.findViewById(R.id.shut_down_logo);
        Bitmap bitmap = BitmapFactory
                .decodeFile(CommonUtils.getShutDownBitmapPath(this, getApplication().getCacheDir().getAbsolutePath()));
        // decodeFile returns null when the file is missing or cannot be decoded, and the logo then
        // shows no image.
        shutdownLogo.setImageBitmap(bitmap);
        // Fades the logo from transparent to opaque over 800 ms. Each frame writes the animated
        // value straight into the alpha.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(800L);
        valueAnimator.setInterpolator(new PathInterpolator(0.28F, 0.85F, 0.36F, 1.0F));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shutdownLogo.setAlpha((float) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }
}
