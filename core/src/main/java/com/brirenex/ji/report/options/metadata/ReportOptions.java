package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;

/**
 * Saved input values of a report, stored as a repository resource.
 */
public class ReportOptions extends ResourceImpl {

    private String reportURI;

    public String getReportURI() {
        return reportURI;
    }

    public void setReportURI(String reportURI) {
        this.reportURI = reportURI;
    }
}
