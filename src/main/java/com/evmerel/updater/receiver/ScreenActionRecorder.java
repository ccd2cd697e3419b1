/*
 * Passes screen events to the update strategy. On a screen-off broadcast it stores the current
 * time under "timestamp_of_screen_action" and notifies StrategyFactory on the worker looper. On a
 * user-present broadcast it notifies StrategyFactory on the main thread. A one-item RxJava chain
 * carries the work from one thread to the other.
 */
package com.evmerel.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.PrefsUtils;
import com.evmerel.updater.utils.SimpleScheduler;
import com.vivo.updaterbaseframe.strategy.StrategyFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class ScreenActionRecorder extends BroadcastReceiver {
    private static final String TAG = "Updater/receiver/ScreenActionRecorder";
    private final String screenOffAction = "new.com.vivo.updater.action.SCREEN_OFF";
    private final String screenOnAction = "new.com.vivo.updater.action.SCREEN_ON";
    private final String userPresentAction = "com.vivo.updater.action.USER_PRESENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        handleScreenAction(context, intent);
    }

    /**
     * An intent with an empty action is ignored before any thread switching happens.
     */
    private void handleScreenAction(final Context context, Intent intent) {
        final String action = CommonUtils.getActionOfIntent(intent);
        if (TextUtils.isEmpty(action)) {
            return;
        }
        LogUtils.i(TAG, "Receive action : " + action);
        // The single item 0 is only a carrier. Each filter returns true so the item always reaches
        // the next step, which makes the main-thread step run after the worker step.
        Observable.just(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.from(SimpleScheduler.getWorkLooper()))
                .filter(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        // The timestamp is written before StrategyFactory is told about the
                        // screen-off, so the strategy can read the fresh value.
                        if (action.equals(screenOffAction)) {
                            PrefsUtils.putLong(context, "timestamp_of_screen_action", System.currentTimeMillis());
                            LogUtils.i(TAG, "Screen off time refreshed!");
                            StrategyFactory.getInstance(context).onScreenAction(true);
                        }
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        // onUserPresent receives false here, while the screen-off path passes true
                        // to onScreenAction.
                        if (action.equals(userPresentAction)) {
                            StrategyFactory.getInstance(context).onUserPresent(false);
                        }
                        return true;
                    }
                })
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onNext(Integer integer) {

                    }

                    @Override
                    public void onCompleted() {
                        // Unsubscribing on completion releases the chain once the single item has
                        // passed through.
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }
}
