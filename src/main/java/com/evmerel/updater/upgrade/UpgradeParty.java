/*
 * Contract to prepare an upgrade, plainly or with success and error callbacks.
 */
package com.evmerel.updater.upgrade;

import android.content.Context;

public interface UpgradeParty {

    void prepareWithCallbacks(Context context, Runnable onSucc, Runnable onError) throws Exception;

    void prepare(Context context) throws Exception;
}
