package com.brirenex.ji.license;

/**
 * Stand-in for the licence manager of the server's licence library (not to be had).
 * It never finds a licence: every feature check answers unsupported and checkLicense() is
 * not accepted. No start, setting, file or date changes that.
 */
public class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public LicenseCheckStatus checkLicense() {
        return new LicenseCheckStatus(false, LicenseBean.getInstance().getResourceString("LIC_001_license.not.found"));
    }

    public static boolean isMultitenancyFeatureSupported() {
        return false;
    }

    public static boolean isMTSupportedToDelete() {
        return false;
    }

    public boolean isProductFeatureSupported(String featureId) {
        return false;
    }

    public boolean isDashboardFeatureSupported() {
        return false;
    }

    public boolean isAdHocFeatureSupported() {
        return false;
    }

    /** Without a licence no user count is allowed, so any count is exceeded. */
    public boolean isUsersCountExceeded() {
        return true;
    }

    public boolean banUserRole() {
        return true;
    }

    public boolean isShutDownState() {
        return true;
    }
}
