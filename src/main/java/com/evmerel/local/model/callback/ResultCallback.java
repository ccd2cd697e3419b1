/*
 * Receives a server check's outcome; ServiceCheckTask passes true only for result code 6.
 */
package com.evmerel.local.model.callback;

public interface ResultCallback {
    public void onResult(boolean hasNewVersion);
}
