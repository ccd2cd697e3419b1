/*
 * Declares two operations for subclasses: computing a path's value and checking completeness.
 */
package com.evmerel.updater.utils;

public abstract class CheckValueUtils {
    public abstract String calculateValue(String path);
    public abstract boolean checkCompleteness(String path, String values);
}
