package com.brirenex.jasperserver.api.engine.scheduling.service;

import com.brirenex.jasperserver.api.JSException;

/**
 * Two jobs would write to the same output location.
 */
public class DuplicateOutputLocationException extends JSException {

    /**
     * Extends JSException, so it is unchecked and passes through callers undeclared.
     */
    public DuplicateOutputLocationException(String message) {
        super(message);
    }
}
