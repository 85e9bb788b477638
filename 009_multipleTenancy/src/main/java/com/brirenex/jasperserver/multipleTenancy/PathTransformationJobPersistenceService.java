/*
 * Wraps another report-options job persistence service and translates repository paths between
 * their external and internal forms through an ObjectPathTransformer. Paths, criteria, id holders
 * and jobs are converted TO_INTERNAL before delegating, and every result is converted TO_EXTERNAL
 * before it is returned. Where a job or model argument goes through the transformer, a finally
 * block converts it back when the transformer asks for it. This leaves the caller's object in
 * external form even if the delegate throws. Paged listing is done here by slicing the delegate's
 * full result.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobIdHolder;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSummary;
import com.brirenex.jasperserver.api.engine.scheduling.domain.reportjobmodel.ReportJobModel;
import com.brirenex.jasperserver.api.engine.scheduling.service.DuplicateOutputLocationException;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobNotFoundException;
import com.brirenex.jasperserver.api.engine.scheduling.service.TriggerTypeMismatchException;
import com.brirenex.ji.report.options.engine.ReportOptionsJobPersistenceService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PathTransformationJobPersistenceService implements ReportOptionsJobPersistenceService {

    /**
     * Both the delegate and the transformer must be injected before any method is called; none of
     * them checks for null.
     */
    private ReportOptionsJobPersistenceService service;
    private ObjectPathTransformer transformer;

    protected String toInternalPath(String path) {
        return transformer.transformPath(path, TransformationDirection.TO_INTERNAL);
    }

    /**
     * Null and empty lists are returned as they are. Otherwise a new list of the same size holds
     * each summary transformed to external form.
     */
    protected List toExternalJobSummaries(List jobSummaries) {
        if (jobSummaries == null || jobSummaries.isEmpty()) {
            // save some processing & memory
            return jobSummaries;
        }

        List externalJobs = new ArrayList(jobSummaries.size());
        for (Iterator it = jobSummaries.iterator(); it.hasNext();) {
            ReportJobSummary job = (ReportJobSummary) it.next();
            externalJobs.add(transformer.transform(job, TransformationDirection.TO_EXTERNAL));
        }
        return externalJobs;
    }

    protected ReportJob toExternal(ReportJob job) {
        return (ReportJob)transformer.transform(job, TransformationDirection.TO_EXTERNAL);
    }

    protected Object toExternalObject(Object job) {
        return transformer.transform(job, TransformationDirection.TO_EXTERNAL);
    }

    protected ReportJob toInternal(ReportJob job) {
        return (ReportJob)transformer.transform(job, TransformationDirection.TO_INTERNAL);
    }

    /**
     * The untyped variants are used for lists, id holders and job models, and callers cast the
     * result back.
     */
    protected Object toInternalObject(Object job) {
        return transformer.transform(job, TransformationDirection.TO_INTERNAL);
    }

    public List listOptionsJobs(ExecutionContext context, String reportOptionsURI) {
        return toExternalJobSummaries(service.listOptionsJobs(context, toInternalPath(reportOptionsURI)));
    }

    public List listReportAndOptionsJobs(ExecutionContext context, String reportURI) {
        return toExternalJobSummaries(service.listReportAndOptionsJobs(context, toInternalPath(reportURI)));
    }

    public void deleteJob(ExecutionContext context, ReportJobIdHolder jobId) {
        // tenant-unaware object
        service.deleteJob(context, jobId);
    }

    public List listJobs(ExecutionContext context, String reportUnitURI) {
        return toExternalJobSummaries(service.listJobs(context, toInternalPath(reportUnitURI)));
    }

    /**
     * A null input list is sent to the delegate as an empty list.
     */
    public List<ReportJobSummary> listJobs(ExecutionContext context, List<ReportJob> reportJobs) {
        List<ReportJob> internalList = new ArrayList<ReportJob>();
        if (reportJobs != null) {
            for (ReportJob job : reportJobs) {
                internalList.add(toInternal(job));
            }
        }
        return toExternalJobSummaries(service.listJobs(context, internalList));
    }

    /**
     * The delegate is asked for every row (start 0, count -1) with internalized criteria, and the
     * page is cut here.
     */
    public List<ReportJobSummary> listJobs(ExecutionContext context, ReportJobModel reportJobCriteria, int startIndex,
            int numberOfRows, ReportJobModel.ReportJobSortType sortType, final boolean isAscending) {
        //Get the full list from the underlying service.
        List<ReportJobSummary> fullResults = service.listJobs(context,
                (ReportJobModel) toInternalObject(reportJobCriteria),
                0, -1, sortType, isAscending);

        //Just return them all for some cases (no paging)
        int beginningIndex = 0;
        // A negative start index is treated as 0.
        if (startIndex > 0) {
            beginningIndex = startIndex;
        }

        // Start 0 with row count -1 means no paging, so the whole list is returned.
        if (beginningIndex == 0 && numberOfRows == -1) return toExternalJobSummaries(fullResults);

        List<ReportJobSummary> returnPage = new ArrayList<ReportJobSummary>();
        // A start at or past the end yields an empty page.
        if (beginningIndex >= fullResults.size()) return toExternalJobSummaries(returnPage);

        int showRowCount;
        // The row count is clipped to what remains: with 10 results, start 8 and 5 rows, only
        // indices 8 and 9 are returned. Any negative count other than the unpaged case returns the
        // rest of the list.
        if (numberOfRows >= 0) {
            showRowCount = numberOfRows;
            if (showRowCount > fullResults.size() - beginningIndex) showRowCount = fullResults.size() - beginningIndex;
        } else showRowCount = fullResults.size() - beginningIndex;

        for (int i = beginningIndex; i < showRowCount + beginningIndex; i++) {
            returnPage.add(fullResults.get(i));
        }

        return toExternalJobSummaries(returnPage);
    }

    public List listJobs(ExecutionContext context) {
        return toExternalJobSummaries(service.listJobs(context));
    }

    public ReportJob loadJob(ExecutionContext context, ReportJobIdHolder jobId) {
        return toExternal(service.loadJob(context, jobId));
    }

    public List<ReportJob> loadJobs(ExecutionContext context, List<ReportJobIdHolder> reportJobHolders) {
        // The lists go to the transformer as whole objects in both directions.
        return (List<ReportJob>) toExternalObject(service.loadJobs(context,
                (List<ReportJobIdHolder>) toInternalObject(reportJobHolders)));
    }

    public ReportJob saveJob(ExecutionContext context, ReportJob job) {
        try {
            // The job passed in is checked again in finally, and converted back to external form
            // when the transformer reports that a revert is needed, whether saveJob returned or
            // threw.
            return toExternal(service.saveJob(context, toInternal(job)));
        } finally {
            if (transformer.isTransformationRevertRequired(job)) {
                toExternal(job);
            }
        }
    }

    public ReportJob saveJob(ExecutionContext context, ReportJob job, boolean setContextUsername) {
        try {
            return toExternal(service.saveJob(context, toInternal(job), setContextUsername));
        } finally {
            if (transformer.isTransformationRevertRequired(job)) {
                toExternal(job);
            }
        }
    }

    public ReportJob updateJob(ExecutionContext context, ReportJob job) {
        try {
            return toExternal(service.updateJob(context, toInternal(job)));
        } finally {
            if (transformer.isTransformationRevertRequired(job)) {
                toExternal(job);
            }
        }
    }

    public List<ReportJobIdHolder> updateJobsByID(ExecutionContext context,
            List<ReportJobIdHolder> reportJobHolders, ReportJobModel jobModel, boolean replaceTriggerIgnoreType)
        throws TriggerTypeMismatchException, ReportJobNotFoundException, DuplicateOutputLocationException {
        try {
            return (List<ReportJobIdHolder>) toExternalObject(service.updateJobsByID(context,
                    (List<ReportJobIdHolder>) toInternalObject(reportJobHolders),
                    (ReportJobModel) toInternalObject(jobModel), replaceTriggerIgnoreType));
        } finally {
            // The holders carry no paths; the job model passed in is turned back, so callers get
            // back their input in external form.
            if (transformer.isTransformationRevertRequired(jobModel)) {
                toExternalObject(jobModel);
            }
        }
    }

    public List<ReportJob> updateJobs(ExecutionContext context, List<ReportJob> reportJobList,
            ReportJobModel jobModel, boolean replaceTriggerIgnoreType)
        throws TriggerTypeMismatchException, DuplicateOutputLocationException {
        // The job list and the model are checked and reverted independently, so either one can be
        // restored without the other.
        try {
            return (List<ReportJob>) toExternalObject(service.updateJobs(context,
                    (List<ReportJob>) toInternalObject(reportJobList),
                    (ReportJobModel) toInternalObject(jobModel), replaceTriggerIgnoreType));
        } finally {
            if (transformer.isTransformationRevertRequired(reportJobList)) {
                toExternalObject(reportJobList);
            }
            if (transformer.isTransformationRevertRequired(jobModel)) {
                toExternalObject(jobModel);
            }
        }
    }

    public ObjectPathTransformer getTransformer() {
        return transformer;
    }

    public void setTransformer(ObjectPathTransformer transformer) {
        this.transformer = transformer;
    }

    public ReportOptionsJobPersistenceService getService() {
        return service;
    }

    public void setService(ReportOptionsJobPersistenceService service) {
        this.service = service;
    }
}
