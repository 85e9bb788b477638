package com.brirenex.jasperserver.api.engine.scheduling.domain.reportjobmodel;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;

/**
 * Job values used as search criteria or as changes to apply to several jobs.
 */
public class ReportJobModel extends ReportJob {

    /**
     * Extending ReportJob lets a model stand wherever a job is expected.
     */
    public enum ReportJobSortType {
        NONE, SORTBY_JOBID, SORTBY_JOBNAME, SORTBY_REPORTURI, SORTBY_OWNER
    }
}
