/*
 * Template activity whose onCreate drops saved fragment state, registers the activity with
 * ActivityLifecycleHelper, then calls getLayoutId, setContentView, initView and startWork in that
 * order; onDestroy unregisters it.
 */
package com.evmerel.mvp.base;

import android.app.Activity;
import android.os.Bundle;

import com.evmerel.ActivityLifecycleHelper;

public abstract class BaseActivity extends Activity {

    private static final String BUNDLE_FRAGMENTS_KEY = "android:fragments";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 丢弃系统保存的fragment状态，重建时不恢复fragment
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
        }

        // The key is removed before super.onCreate so the framework finds no fragment state to
        // restore.
        super.onCreate(savedInstanceState);
        ActivityLifecycleHelper.onActivityCreated(this);
        int layoutId = getLayoutId();
        setContentView(layoutId);
        initView();
        startWork();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLifecycleHelper.onActivityDestroyed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removed after super, because super is what writes the fragment state into outState.
        outState.remove(BUNDLE_FRAGMENTS_KEY);
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void startWork();
}
