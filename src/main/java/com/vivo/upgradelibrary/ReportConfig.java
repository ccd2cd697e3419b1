package com.vivo.upgradelibrary;

/**
 * Whether events may be reported on overseas devices; off until the host turns it on.
 */
public final class ReportConfig {
    /**
     * Volatile so a setting from one thread is seen by threads that report.
     */
    private static volatile boolean supportReportOverSea = false;

    private ReportConfig() {
    }

    public static void setSupportReportOverSea(boolean support) {
        supportReportOverSea = support;
    }

    public static boolean isSupportReportOverSea() {
        return supportReportOverSea;
    }
}
