package com.brirenex.jasperserver.api.engine.scheduling.service;

import com.brirenex.jasperserver.api.JSException;

/**
 * A job change gives a trigger of another type than the job's.
 */
public class TriggerTypeMismatchException extends JSException {

    /**
     * Thrown with the given message; no cause is attached.
     */
    public TriggerTypeMismatchException(String message) {
        super(message);
    }
}
