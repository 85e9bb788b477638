/*
 * Rewrites a report job summary's report unit URI in place for the given direction and returns the
 * same object, leaving a null URI alone. It asks for a revert so the interceptor restores the
 * caller's summary after the call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSummary;

public class ReportJobSummaryTransformer implements ObjectTransformer {
    public boolean isRevertTransformationRequired() {
        return true;
    }

    public Object transform(Object object, TransformationDirection direction, ObjectPathTransformer transformer) {
        ReportJobSummary job = (ReportJobSummary) object;
        String reportURI = job.getReportUnitURI();
        if (reportURI != null)
        {
        	String transURI = transformer.transformPath(reportURI, direction);
            job.setReportUnitURI(transURI);
        }
        
        return job;
    }
}
