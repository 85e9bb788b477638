package com.brirenex.ji.license;

/**
 * Stand-in for the licence check result of the server's licence library (not to be had).
 * The stand-in never finds a licence, so a status is never accepted.
 */
public class LicenseCheckStatus {

    private final boolean licenseAccepted;
    private final String message;

    public LicenseCheckStatus(boolean licenseAccepted, String message) {
        this.licenseAccepted = licenseAccepted;
        this.message = message;
    }

    public boolean isLicenseAccepted() {
        return licenseAccepted;
    }

    public String getMessage() {
        return message;
    }
}
