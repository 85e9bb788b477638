package com.brirenex.jasperserver.api.engine.scheduling.service;

import com.brirenex.jasperserver.api.JSException;

/**
 * No report job has the given id.
 */
public class ReportJobNotFoundException extends JSException {

    /**
     * Extends JSException, so it is unchecked and passes through callers undeclared.
     */
    public ReportJobNotFoundException(String message) {
        super(message);
    }
}
