/*
 * Base activity that sets the content view to the layout id returned by the subclass's
 * getLayoutId() right after the framework onCreate, so subclasses must return a valid layout
 * resource.
 */
package com.vivo.tipssdk.view.author;

import android.app.Activity;
import android.os.Bundle;

/**
 * @Desc 基础Activity
 */
public abstract class BaseActivity2 extends Activity {
    private static final String TAG = "BaseActivity";

    /**
     * 创建activity 时对应的布局要指明
     */
    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

    }
}
