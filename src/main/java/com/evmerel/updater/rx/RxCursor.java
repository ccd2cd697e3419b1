/*
 * Entry point that checks that the cursor is present, then wraps it in an Observable whose every
 * subscription is handled by CursorDataOnSubscribe.
 */
package com.evmerel.updater.rx;

import android.database.Cursor;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import rx.Observable;

public class RxCursor {
    @CheckResult
    @NonNull
    public static Observable<Boolean> dataChanges(@NonNull Cursor cursor) {
        Preconditions.checkNotNull(cursor, "cursor == null");
        return Observable.create(new CursorDataOnSubscribe(cursor));
    }
}
