/*
 * Declares the operations on stored report jobs: listing them as summaries by report URI, by
 * report options URI, by criteria with paging, or all of them; loading one or many by id; and
 * saving, updating and deleting. The batch update methods take a job model and a flag about
 * trigger types, and declare checked exceptions for mismatched trigger types, missing jobs and
 * output locations already taken.
 */
package com.brirenex.ji.report.options.engine;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobIdHolder;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSummary;
import com.brirenex.jasperserver.api.engine.scheduling.domain.reportjobmodel.ReportJobModel;
import com.brirenex.jasperserver.api.engine.scheduling.service.DuplicateOutputLocationException;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobNotFoundException;
import com.brirenex.jasperserver.api.engine.scheduling.service.TriggerTypeMismatchException;

/**
 * Keeps the report jobs, of reports and of their saved options.
 */
public interface ReportOptionsJobPersistenceService {

    List listOptionsJobs(ExecutionContext context, String reportOptionsURI);

    List listReportAndOptionsJobs(ExecutionContext context, String reportURI);

    void deleteJob(ExecutionContext context, ReportJobIdHolder jobId);

    List listJobs(ExecutionContext context, String reportUnitURI);

    List<ReportJobSummary> listJobs(ExecutionContext context, List<ReportJob> reportJobs);

    /**
     * Takes a paging window and sort settings alongside the criteria model.
     */
    List<ReportJobSummary> listJobs(ExecutionContext context, ReportJobModel reportJobCriteria, int startIndex,
            int numberOfRows, ReportJobModel.ReportJobSortType sortType, boolean isAscending);

    List listJobs(ExecutionContext context);

    ReportJob loadJob(ExecutionContext context, ReportJobIdHolder jobId);

    List<ReportJob> loadJobs(ExecutionContext context, List<ReportJobIdHolder> reportJobHolders);

    ReportJob saveJob(ExecutionContext context, ReportJob job);

    ReportJob updateJob(ExecutionContext context, ReportJob job);

    /**
     * Takes the jobs as id holders; callers must handle the three checked exceptions declared
     * here.
     */
    List<ReportJobIdHolder> updateJobsByID(ExecutionContext context, List<ReportJobIdHolder> reportJobHolders,
            ReportJobModel jobModel, boolean replaceTriggerIgnoreType)
            throws TriggerTypeMismatchException, ReportJobNotFoundException, DuplicateOutputLocationException;

    /**
     * Takes job objects instead of ids and returns jobs; it declares two of the checked
     * exceptions.
     */
    List<ReportJob> updateJobs(ExecutionContext context, List<ReportJob> reportJobList, ReportJobModel jobModel,
            boolean replaceTriggerIgnoreType) throws TriggerTypeMismatchException, DuplicateOutputLocationException;
}
