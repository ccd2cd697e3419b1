/*
 * Holds the shared constants for the download layer: integer codes for a download's lifecycle
 * status and string tags that record why a download was paused.
 */
package com.evmerel.updater.remote.download;

public class DownloadConstants {

    /**
     * Download Status
     */
    public class DownloadStatus {
        /**
         * Minus one sits below the lifecycle codes, which run from 0 through 4.
         */
        public static final int NO_TASK = -1;
        public static final int WAITING_FOR_DOWNLOADING = 0;
        public static final int DOWNLOADING = 1;
        public static final int PAUSE = 2;
        public static final int DOWNLOAD_COMPLETE_SUCCESS = 3;
        public static final int DOWNLOAD_COMPLETE_FAILED = 4;
    }

    /**
     * DLPauseReason
     */
    public class DLPauseReason {
        public static final String NETWORK = "network";
        public static final String AUTO = "AUTO";
        public static final String MANUAL = "manual";
        public static final String MEMORY_LEAK = "memory_leak";
        public static final String NEWVER_HANG = "newver_hang";
    }
}
