/*
 * Transparent, full-screen activity that shows the first frame of the shutdown screen. On resume
 * it lays shut_down_first_frame over the window, fills the logo from a bitmap file in the cache
 * directory and fades the logo in over 800 ms. onCreate makes the window and status bar
 * transparent and lets content extend under the status bar; startInstallAnimation then hides the
 * action and navigation bars. mShutdownShowed blocks a second start while the fade runs and is
 * cleared when the fade ends, so a resume after the fade adds another copy of the layout.
 */
package com.evmerel.updater.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import com.evmerel.updater.R;
import com.evmerel.updater.ui.customactivity.CustomUpdateActivity;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;

public class ShutdownActivity extends CustomUpdateActivity {
    private final static String TAG = "Updater/ShutdownActivity";
    private boolean mShutdownShowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
        将窗口背景和状态栏颜色设置为透明
         */
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            // ColorDrawable(0) is fully transparent, so whatever lies behind the activity shows
            // through until the overlay is added.
            Drawable colorDrawable = new ColorDrawable(0);
            decorView.setBackground(colorDrawable);
            window.setStatusBarColor(Color.TRANSPARENT);
            int systemUiVisibility = decorView.getSystemUiVisibility();
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startInstallAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 根据提供的布局文件，实现首帧动画
     */
    public void startInstallAnimation() {
        if (mShutdownShowed) {
            return;
        }
        mShutdownShowed = true;
        // 获取需要展示的布局文件
        View root = LayoutInflater.from(this).inflate(R.layout.shut_down_first_frame, null);
        // The overlay is inflated without a parent and added directly to the decor view, above the
        // content view; bringToFront keeps it on top of the decor's other children.
        ViewGroup container = (ViewGroup) getWindow().getDecorView();
        container.setBackground(null);
        container.addView(root);
        root.bringToFront();
        hideActionBar();
        hideNavigationBar();
        final ImageView shutdownLogo = root.findViewById(R.id.shut_down_logo);
        // decodeFile returns null when the file is missing or cannot be decoded; the pad branch
        // is then skipped and setImageBitmap receives that null.
        Bitmap bitmap = BitmapFactory
                .decodeFile(CommonUtils.getShutDownBitmapPath(this, getApplication().getCacheDir().getAbsolutePath()));
        if (bitmap != null && APIVersionUtils.isPad() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int bitmap_h = bitmap.getHeight();
            int bitmap_w = bitmap.getWidth();
            int bitmap_display_w = getResources().getDisplayMetrics().widthPixels;
            // Portrait pads center-crop the image horizontally to the screen width. For a 1600
            // pixel wide bitmap on a 1200 pixel display, dw is 400, so the crop starts at x 200
            // and is 1200 pixels wide. A 1000 pixel bitmap gives a negative dw, so the crop starts
            // at 0 and keeps the full width. The height is never cropped.
            int dw = bitmap_w - bitmap_display_w;
            bitmap = Bitmap.createBitmap(bitmap, dw > 0 ? dw / 2 : 0, 0, bitmap_w < bitmap_display_w ? bitmap_w : bitmap_display_w, bitmap_h);
        }
        shutdownLogo.setImageBitmap(bitmap);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // 设置执行时长
        valueAnimator.setDuration(800L);
        // The curve rises fast and flattens near the end, so the logo appears quickly and then
        // settles into full opacity.
        valueAnimator.setInterpolator(new PathInterpolator(0.28F, 0.85F, 0.36F, 1.0F));
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                mShutdownShowed = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        // 增加渐变监听回调
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value runs from 0 to 1 and is used directly as the logo's alpha.
                float animatedFraction = (float) animation.getAnimatedValue();
                shutdownLogo.setAlpha(animatedFraction);
            }
        });
        valueAnimator.start();
    }

    private void hideNavigationBar() {
        Window window = getWindow();
        if (null == window) {
            return;
        }
        View decorView = window.getDecorView();
        // Hide the navigation and status bars and lay the content out under them.
        int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // These flags replace the decor's current flags rather than adding to them, so the
        // LAYOUT_STABLE flag set in onCreate is dropped here. IMMERSIVE_STICKY lets a swipe show
        // the bars briefly before they hide again.
        decorView.setSystemUiVisibility(systemUiVisibility);
    }

}/*进入关机页*/
