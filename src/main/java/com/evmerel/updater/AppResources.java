/*
 * Re-exports the generated R.styleable arrays of six custom widgets under one nested holder.
 * Widget code can then read attributes through these names instead of through R directly.
 */
package com.evmerel.updater;

/**
 * Styleable arrays of the app's custom widgets, read with fixed attribute indices.
 */
public final class AppResources {

    public static final class LogoStyleable {
        public static final int[] Logo = R.styleable.Logo;
        public static final int[] LogView = R.styleable.LogView;
        public static final int[] RectView13 = R.styleable.RectView13;
        public static final int[] DownloadProgressButton = R.styleable.DownloadProgressButton;
        public static final int[] ScrollTimePicker = R.styleable.ScrollTimePicker;
        public static final int[] MaxLayoutScrollView = R.styleable.MaxLayoutScrollView;
    }
}
