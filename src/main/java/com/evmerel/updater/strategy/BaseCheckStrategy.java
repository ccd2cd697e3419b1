/*
 * Strategy subclass of c whose only override, onCheckStart, just calls the parent version.
 */
package com.evmerel.updater.strategy;

import com.evmerel.updater.a.c;

public class BaseCheckStrategy extends c {
    private static final String TAG = "Updater/strategy/BaseCheckStrategy";

    @Override
    public void onCheckStart(boolean isAutoCheck) {
        super.onCheckStart(isAutoCheck);
    }
}
