package com.brirenex.jasperserver.export.modules.common;

/**
 * The messages an export or import command shows its user (standard output).
 */
public class CommandOut {

    public void info(String message) {
        System.out.println(message);
    }

    /**
     * Warnings go to standard output as well, marked only by the "WARNING: " prefix.
     */
    public void warn(String message) {
        System.out.println("WARNING: " + message);
    }
}
