package com.brirenex.jasperserver.api.common.util;

/**
 * Tells whether the current thread runs an upgrade (an import in upgrade mode).
 */
public class UpgradeRunMonitor {

    private static final ThreadLocal<Boolean> upgradeRun = new ThreadLocal<Boolean>();

    public static boolean isUpgradeRun() {
        return Boolean.TRUE.equals(upgradeRun.get());
    }

    public static void setUpgradeRun(boolean run) {
        // Clearing stores null, so a reset thread reads the same as a thread that was never set.
        upgradeRun.set(run ? Boolean.TRUE : null);
    }
}
