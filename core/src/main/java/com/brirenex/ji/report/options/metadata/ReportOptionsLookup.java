package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;

/**
 * A search result naming saved report options and their report.
 */
public class ReportOptionsLookup extends ResourceLookupImpl {

    private String reportURI;

    public String getReportURI() {
        return reportURI;
    }

    public void setReportURI(String reportURI) {
        this.reportURI = reportURI;
    }
}
