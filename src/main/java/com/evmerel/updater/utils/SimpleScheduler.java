/*
 * Runs a Runnable, after an optional delay, either on the Android main thread or on one shared
 * background HandlerThread. Each public method ends in handleTask, which delays a single RxJava
 * emission and then hops to the chosen Looper to run the task there.
 */
package com.evmerel.updater.utils;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SimpleScheduler {
    private static HandlerThread sHandlerThread;

    /**
     * synchronized so that concurrent first calls start only one thread. getLooper waits until
     * that thread has prepared its Looper.
     */
    public static synchronized Looper getWorkLooper() {
        if (sHandlerThread == null) {
            sHandlerThread = new HandlerThread("SimpleScheduler");
            sHandlerThread.start();
        }
        return sHandlerThread.getLooper();
    }

    public static void runOnWorkerThread(Runnable runnable) {
        runOnWorkerThread(runnable, 0);
    }

    public static void runOnWorkerThread(Runnable runnable, long delayMillis) {
        handleTask(runnable, delayMillis, false);
    }

    public static void runOnMainThread(Runnable runnable, long delayMillis) {
        handleTask(runnable, delayMillis, true);
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnMainThread(runnable, 0);
    }


    private static void handleTask(final Runnable runnable, long delayMillis, boolean isMainTask) {
        // delay runs on RxJava's computation scheduler even for 0 ms, so the task never runs
        // inline on the caller's thread.
        Observable.just(0).delay(delayMillis, TimeUnit.MILLISECONDS).observeOn(isMainTask ? AndroidSchedulers.mainThread() : AndroidSchedulers.from(getWorkLooper())).filter(new Func1<Integer, Boolean>() {
            @Override
            public Boolean call(Integer integer) {
                // The task runs inside the filter callback, which executes on the Looper chosen by
                // observeOn.
                runnable.run();
                return null;
            }
        }).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                unsubscribe();
            }

            // Empty, so any exception thrown by the task is dropped without being reported.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Integer integer) {

            }
        });
    }

}
