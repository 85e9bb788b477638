/*
 * Holds the flat form of a job shown in lists: its id, its owner and the report URI, which is
 * stored directly here and not through a job source.
 */
package com.brirenex.jasperserver.api.engine.scheduling.domain;

import java.io.Serializable;

/**
 * A report job as jobs lists show it.
 */
public class ReportJobSummary implements Serializable {

    /**
     * 0 until an id is set.
     */
    private long id;
    private String username;
    private String reportUnitURI;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getReportUnitURI() {
        return reportUnitURI;
    }

    public void setReportUnitURI(String reportUnitURI) {
        this.reportUnitURI = reportUnitURI;
    }
}
