/*
 * Base activity that drops saved fragment state on create and on save, and reports creation and
 * destruction to ActivityLifecycleHelper.
 */
package com.evmerel.updater.ui.baseactivity;

import android.app.Activity;
import android.os.Bundle;

import com.evmerel.ActivityLifecycleHelper;

/**
 * lifecircle
 */
public class BaseActivity extends Activity {
    private static final String BUNDLE_FRAGMENTS_KEY = "android:fragments";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		if (null != savedInstanceState){
			// Removing the key before super.onCreate stops the platform from restoring old
			// fragments.
			savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
		}
		super.onCreate(savedInstanceState);
	    ActivityLifecycleHelper.onActivityCreated(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityLifecycleHelper.onActivityDestroyed(this);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.remove(BUNDLE_FRAGMENTS_KEY);          //fragment 重建时防止异常
    }
}
