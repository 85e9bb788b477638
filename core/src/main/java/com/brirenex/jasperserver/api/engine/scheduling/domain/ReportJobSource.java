/*
 * Holds the URI of the report unit a job runs; it may be null until set.
 */
package com.brirenex.jasperserver.api.engine.scheduling.domain;

import java.io.Serializable;

/**
 * The report a job runs.
 */
public class ReportJobSource implements Serializable {

    private String reportUnitURI;

    public String getReportUnitURI() {
        return reportUnitURI;
    }

    public void setReportUnitURI(String reportUnitURI) {
        this.reportUnitURI = reportUnitURI;
    }
}
