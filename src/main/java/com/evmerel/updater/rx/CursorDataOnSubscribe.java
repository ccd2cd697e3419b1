/*
 * Turns a Cursor into an Observable of Boolean change signals. Each subscription registers a
 * ContentObserver on the cursor and a listener on RxBus, then pushes one false at once. After that
 * it emits on every content change and on every EMIT_DATA bus event. Unsubscribing removes both
 * registrations. The stream never completes or errors by itself, so callers must unsubscribe to
 * release the cursor observer.
 */
package com.evmerel.updater.rx;

import android.database.ContentObserver;
import android.database.Cursor;

import com.evmerel.updater.rx.event.CursorEvent;
import com.vivo.updaterbaseframe.rx.RxBus;
import com.evmerel.updater.utils.LogUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

class CursorDataOnSubscribe implements Observable.OnSubscribe<Boolean> {
    private static final String TAG = "Updater/CursorDataOnSubscribe";

    private final Cursor mCursor;

    CursorDataOnSubscribe(Cursor cursor) {
        mCursor = cursor;
    }

    @Override
    public void call(final Subscriber<? super Boolean> subscriber) {
        // With a null Handler, onChange is delivered directly rather than posted to a looper; the
        // emitted value is the selfChange flag.
        final ContentObserver contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(selfChange);
                }
            }
        };
        mCursor.registerContentObserver(contentObserver);

        // Lets other code force a refresh by posting a CursorEvent with EMIT_DATA; other event ids
        // are ignored, and this path always emits false.
        final Object busListener = new Object() {
            @RxBus.Subscribe(threadType = RxBus.RunningThreadType.io)
            private void onCursorEvent(CursorEvent cursorEvent) {
                if (cursorEvent.getEventId() == CursorEvent.EMIT_DATA) {
                    if (!subscriber.isUnsubscribed()) {
                        LogUtils.i(TAG, "Emit data!");
                        subscriber.onNext(false);
                    }
                }
            }
        };
        RxBus.getInstance().register(busListener);

        // Unsubscribing unregisters both the cursor observer and the bus listener.
        subscriber.add(new Subscription() {
            @Override
            public void unsubscribe() {
                mCursor.unregisterContentObserver(contentObserver);
                RxBus.getInstance().unregister(busListener);
                if (!subscriber.isUnsubscribed()) {
                    subscriber.unsubscribe();
                }
            }

            @Override
            public boolean isUnsubscribed() {
                return false;
            }
        });
        
        // Emits once right away so a subscriber loads the current data without waiting for the
        // first change.
        subscriber.onNext(false);
    }
}
