package com.vivo.abe.configlist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for another app's provider, the ABE config list (content://com.vivo.abe.configlist.provider),
 * which is not on this machine. The app calls it with arg "put" to keep values (the device's sale
 * province) and "get" to read them back: it answers what was put, kept while it lives.
 */
public class ConfigListProvider extends ContentProvider {
    private final Bundle stored = new Bundle();

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if ("put".equals(arg) && extras != null) {
            stored.putAll(extras);
        }
        return new Bundle(stored);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
