/*
 * Rewrites the two repository paths a report job carries, its source report unit URI and its
 * repository output folder URI, in place for the given direction. Each is skipped when the URI or
 * its holder is null, and the same job is returned. A revert is requested so the caller's job gets
 * its external paths back.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;

public class ReportJobTransformer implements ObjectTransformer {
    public boolean isRevertTransformationRequired() {
        return true;
    }

    public Object transform(Object object, TransformationDirection direction, ObjectPathTransformer transformer) {
        ReportJob job = (ReportJob) object;
        if (job.getSource() != null)
        {
            String reportURI = job.getSource().getReportUnitURI();
            if (reportURI != null)
            {
                String transURI = transformer.transformPath(reportURI, direction);
                job.getSource().setReportUnitURI(transURI);
            }
        }
        
        if (job.getContentRepositoryDestination() != null)
        {
            String folderURI = job.getContentRepositoryDestination().getFolderURI();
            if (folderURI != null)
            {
                String transURI = transformer.transformPath(folderURI, direction);
                job.getContentRepositoryDestination().setFolderURI(transURI);
            }
        }
        return job;
    }
}
