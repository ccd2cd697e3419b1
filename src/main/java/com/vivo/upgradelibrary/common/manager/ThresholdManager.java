/*
 * Keeps per-mode integer limits and an enabled flag in a concurrent map, alongside two
 * process-wide static flags. Each setter creates a default entry (high 70, low 10, mid 40,
 * disabled) the first time a mode name appears, then updates one field. getMidLimit answers 40 for
 * an unknown mode without creating an entry. Startup state is separate: startState begins at -1,
 * markStarted sets it to 0, and isStarted reports whether it is at least 0.
 */
package com.vivo.upgradelibrary.common.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThresholdManager {
    /**
     * Starts false and disable sets it false; nothing here sets it true.
     */
    private static final AtomicBoolean enabledFlag = new AtomicBoolean(false);
    private static AtomicInteger startState = new AtomicInteger(-1);
    private Map<String, ThresholdEntry> thresholds = new ConcurrentHashMap<>();

    private ThresholdManager() {
    }

    public static ThresholdManager getInstance() {
        return ThresholdManagerHolder.instance;
    }

    private static final class ThresholdManagerHolder {
        private static ThresholdManager instance = new ThresholdManager();
    }

    public static void markStarted() {
        startState.set(0);
    }

    final class ThresholdEntry {
        AtomicBoolean enabled = new AtomicBoolean(false);
        AtomicInteger highLimit = new AtomicInteger(70);
        AtomicInteger lowLimit = new AtomicInteger(10);
        AtomicInteger midLimit = new AtomicInteger(40);

        ThresholdEntry() {
        }
    }

    public void setEnabled(String modeName, boolean isEnabled) {
        ThresholdEntry entry = this.thresholds.get(modeName);
        if (entry == null) {
            entry = new ThresholdEntry();
            this.thresholds.put(modeName, entry);
        }
        entry.enabled.set(isEnabled);
    }

    public void setMidLimit(String modeName, int value) {
        ThresholdEntry entry = this.thresholds.get(modeName);
        if (entry == null) {
            entry = new ThresholdEntry();
            this.thresholds.put(modeName, entry);
        }
        entry.midLimit.set(value);
    }

    public void setHighLimit(String modeName, int value) {
        ThresholdEntry entry = this.thresholds.get(modeName);
        if (entry == null) {
            entry = new ThresholdEntry();
            this.thresholds.put(modeName, entry);
        }
        entry.highLimit.set(value);
    }

    /**
     * The 40 fallback equals the entry default, so an unknown mode and an untouched entry read the
     * same.
     */
    public int getMidLimit(String modeName) {
        ThresholdEntry entry = this.thresholds.get(modeName);
        return entry == null ? 40 : entry.midLimit.get();
    }

    public static void disable() {
        enabledFlag.set(false);
    }

    public static boolean isStarted() {
        return startState.get() >= 0;
    }

}
