package com.brirenex.jasperserver.export.modules.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The messages an export or import command shows its user.
 */
public class CommandOut {

    private static final Log log = LogFactory.getLog(CommandOut.class);

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warn(message);
    }
}
