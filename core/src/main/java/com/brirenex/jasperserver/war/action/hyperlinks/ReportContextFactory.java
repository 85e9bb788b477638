package com.brirenex.jasperserver.war.action.hyperlinks;

import net.sf.jasperreports.engine.ReportContext;

/**
 * Wraps the report context of a report run.
 */
public interface ReportContextFactory {

    /**
     * Takes the run's report context and returns the context to use in its place.
     */
    ReportContext getReportContext(ReportContext reportContext);
}
