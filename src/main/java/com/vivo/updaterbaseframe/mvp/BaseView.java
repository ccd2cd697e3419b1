/*
 * Contract a view implements so its presenter can read its Context.
 */
package com.vivo.updaterbaseframe.mvp;

import android.content.Context;

public interface BaseView {

    /**
     * 获取View的Context对象
     *
     * @return Context对象
     */
    Context getContext();
}
