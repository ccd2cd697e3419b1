/*
 * Loading indicator built from an inflated layout that holds a progress bar and a text view. Once
 * inflation finishes, it looks both up and pushes the progress bar down by the status bar height;
 * setProgress then forwards values to the bar.
 */
package com.vivo.tipssdk.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.tipssdk.ResIds;
import com.vivo.tipssdk.util.TipsUtil2;

public class LoadingView extends RelativeLayout {

    private ProgressBar progressBar;
    private TextView loadText;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadText = findViewById(ResIds.IdRes.load_text);
        progressBar = findViewById(ResIds.IdRes.progress);
        // The cast holds because children of this RelativeLayout carry
        // RelativeLayout.LayoutParams.
        LayoutParams layoutParams = (LayoutParams) progressBar.getLayoutParams();
        layoutParams.topMargin = TipsUtil2.getStatusBarHeight(getContext());
        progressBar.setLayoutParams(layoutParams);
    }

    public void setProgress(int count) {
        // The bar is still null before inflation completes, so early calls are dropped.
        if (progressBar != null) {
            progressBar.setProgress(count);
        }
    }
}
