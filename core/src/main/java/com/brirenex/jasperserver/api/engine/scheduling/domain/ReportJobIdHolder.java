/*
 * Holds only a report job's id, fixed when the object is built.
 */
package com.brirenex.jasperserver.api.engine.scheduling.domain;

import java.io.Serializable;

/**
 * The id of a report job.
 */
public class ReportJobIdHolder implements Serializable {

    private final long id;

    public ReportJobIdHolder(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
