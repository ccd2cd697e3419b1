/*
 * Method-less callback type; the copy model clears the service callback with a cast null.
 */
package com.evmerel.local.model.callback;

public interface CopyServiceCallback {
}
