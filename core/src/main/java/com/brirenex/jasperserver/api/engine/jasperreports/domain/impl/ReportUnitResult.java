package com.brirenex.jasperserver.api.engine.jasperreports.domain.impl;

import java.io.Serializable;

/**
 * The result of running a report, with the report's URI.
 */
public class ReportUnitResult implements Serializable {

    /**
     * Set once at construction.
     */
    private final String reportUnitURI;

    public ReportUnitResult(String reportUnitURI) {
        this.reportUnitURI = reportUnitURI;
    }

    public String getReportUnitURI() {
        return reportUnitURI;
    }
}
