package com.brirenex.ji.license;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the licence messages bean of the server's licence library (not to be had).
 * Reads the licence messages from the bundle com/brirenex/ji/license/license_messages.properties.
 */
public class LicenseBean {

    private static final LicenseBean INSTANCE = new LicenseBean();

    private final ResourceBundle messages = ResourceBundle.getBundle("com.brirenex.ji.license.license_messages");

    public static LicenseBean getInstance() {
        return INSTANCE;
    }

    public String getResourceString(String key) {
        try {
            return messages.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
