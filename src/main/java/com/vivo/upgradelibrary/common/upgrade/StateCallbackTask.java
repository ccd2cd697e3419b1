/*
 * Runnable that delivers one UpGradeState to a BaseUpgrade's stateCallback when the main-thread
 * handler runs it; callBackUpgradeState posts it only while that callback is non-null.
 */
package com.vivo.upgradelibrary.common.upgrade;

import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.upmode.UpGradeState;

final class StateCallbackTask implements Runnable {
    final BaseUpgrade owner;
    final UpGradeState state;

    StateCallbackTask(BaseUpgrade baseUpgrade, UpGradeState upGradeState){
        this.owner = baseUpgrade;
        this.state = upGradeState;
    }
    @Override
    public final void run() {
        LogUtil.i("BaseUpgrade", "callback upgrade state " + state);
        owner.stateCallback.onUpgradeCallBack(state);
    }
}
