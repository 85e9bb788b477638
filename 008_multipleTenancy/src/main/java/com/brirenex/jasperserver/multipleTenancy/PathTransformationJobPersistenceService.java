/*
 * Wraps another ReportOptionsJobPersistenceService and translates repository paths between the
 * caller's external form and the internal form the wrapped service works with. Each call converts
 * URIs, jobs or job models to internal form with the ObjectPathTransformer, forwards them to the
 * wrapped service, then converts the returned summaries or jobs back to external form. Both
 * collaborators are injected through setters and must be set before any call. Save and update
 * methods also return the caller's own arguments to external form in a finally block when the
 * transformer reports a revert is required, so this happens whether the wrapped service returns or
 * throws.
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
     * The wrapped service; every call is forwarded here, after conversion wherever paths are
     * involved.
     */
    private ReportOptionsJobPersistenceService service;
    private ObjectPathTransformer transformer;

    protected String toInternalPath(String path){
        return transformer.transformPath(path, TransformationDirection.TO_INTERNAL);
    }

    /**
     * Returns the input itself when it is null or empty, so a null from the wrapped service
     * reaches the caller as null; otherwise it builds a new list of the same size holding each
     * summary in external form.
     */
    protected List toExternalJobSummaries(List jobSummaries){
        if(jobSummaries == null || jobSummaries.isEmpty())
            return jobSummaries;

        List externalJobs = new ArrayList(jobSummaries.size());

        for(Iterator it = jobSummaries.iterator(); it.hasNext();){
            // Every element must be a ReportJobSummary; any other type makes this cast throw
            // ClassCastException.
            ReportJobSummary job = (ReportJobSummary) it.next();
            externalJobs.add(transformer.transform(job, TransformationDirection.TO_EXTERNAL));
        }

        return externalJobs;
    }

    protected ReportJob toExternal(ReportJob job){
        return (ReportJob) transformer.transform(job, TransformationDirection.TO_EXTERNAL);
    }

    /**
     * Untyped variant used for lists and job models; callers cast the result back to the type they
     * passed in.
     */
    protected Object toExternalObject(Object job){
        return transformer.transform(job, TransformationDirection.TO_EXTERNAL);
    }

    protected ReportJob toInternal(ReportJob job){
        return (ReportJob) transformer.transform(job, TransformationDirection.TO_INTERNAL);
    }

    protected Object toInternalObject(Object job){
        return transformer.transform(job, TransformationDirection.TO_INTERNAL);
    }

    public List listOptionsJobs(ExecutionContext context, java.lang.String reportOptionsURI) {
        return toExternalJobSummaries(service.listOptionsJobs(context, toInternalPath(reportOptionsURI)));
    }

    public List listReportAndOptionsJobs(ExecutionContext context, java.lang.String reportURI) {
        return toExternalJobSummaries(service.listReportAndOptionsJobs(context, toInternalPath(reportURI)));
    }

    /**
     * The id holder carries no path, so it is forwarded without conversion.
     */
    public void deleteJob(ExecutionContext context, ReportJobIdHolder jobId) {
        service.deleteJob(context, jobId);
    }

    public List listJobs(ExecutionContext context, java.lang.String reportUnitURI) {
        return toExternalJobSummaries(service.listJobs(context, toInternalPath(reportUnitURI)));
    }

    public List<ReportJobSummary> listJobs(ExecutionContext context, List<ReportJob> reportJobs) {
        // A null reportJobs is sent on as an empty list, and, unlike saveJob, the caller's jobs
        // are not reverted afterwards.
        List<ReportJob> internalList = new ArrayList<ReportJob>();

        if(reportJobs != null){
            for(ReportJob job: reportJobs){
                internalList.add(toInternal(job));
            }
        }

        return toExternalJobSummaries(service.listJobs(context, internalList));
    }

    public List<ReportJobSummary> listJobs(ExecutionContext context, ReportJobModel reportJobCriteria, int startIndex, int numberOfRows, ReportJobModel.ReportJobSortType sortType, boolean isAscending) {
        // Only the criteria model is converted; paging and sort arguments pass through unchanged.
        return toExternalJobSummaries(service.listJobs(context, (ReportJobModel) toInternalObject(reportJobCriteria), startIndex, numberOfRows, sortType, isAscending));
    }

    public List listJobs(ExecutionContext context) {
        return toExternalJobSummaries(service.listJobs(context));
    }

    public ReportJob loadJob(ExecutionContext context, ReportJobIdHolder jobId) {
        // The job loaded by id comes back in internal form and is converted to external before
        // being returned.
        return toExternal(service.loadJob(context, jobId));
    }

    public List<ReportJob> loadJobs(ExecutionContext context, List<ReportJobIdHolder> reportJobHolders) {
        return (List<ReportJob>) toExternalObject(service.loadJobs(context, (List<ReportJobIdHolder>) toInternalObject(reportJobHolders)));
    }

    public ReportJob saveJob(ExecutionContext context, ReportJob job) {
        try{
            // The wrapped service saves the internal form of job, and its result is converted to
            // external form for the caller.
            return toExternal(service.saveJob(context, toInternal(job)));
        }finally{
            // Runs on success and on exception; the value toExternal returns is discarded, so any
            // effect on the caller's job comes from the transformer changing it in place.
            if(transformer.isTransformationRevertRequired(job))
                toExternal(job);
        }
    }

    public ReportJob updateJob(ExecutionContext context, ReportJob job) {
        try{
            // Same conversion and revert as saveJob, applied to an update.
            return toExternal(service.updateJob(context, toInternal(job)));
        }finally{
            if(transformer.isTransformationRevertRequired(job))
                toExternal(job);
        }
    }

    /**
     * The holders carry no paths; the job model passed in is mapped back, so callers get back
     * their input in external form.
     */
    public List<ReportJobIdHolder> updateJobsByID(ExecutionContext context, List<ReportJobIdHolder> reportJobHolders, ReportJobModel jobModel, boolean replaceTriggerIgnoreType) throws TriggerTypeMismatchException, ReportJobNotFoundException, DuplicateOutputLocationException {
        try{
            return (List<ReportJobIdHolder>) toExternalObject(service.updateJobsByID(context, (List<ReportJobIdHolder>) toInternalObject(reportJobHolders), (ReportJobModel) toInternalObject(jobModel), replaceTriggerIgnoreType));
        }finally{
            if(transformer.isTransformationRevertRequired(jobModel))
                toExternalObject(jobModel);
        }
    }

    /**
     * Same revert rule as updateJobsByID, for reportJobList and jobModel.
     */
    public List<ReportJob> updateJobs(ExecutionContext context, List<ReportJob> reportJobList, ReportJobModel jobModel, boolean replaceTriggerIgnoreType) throws TriggerTypeMismatchException, DuplicateOutputLocationException {
        try{
            return (List<ReportJob>) toExternalObject(service.updateJobs(context, (List<ReportJob>) toInternalObject(reportJobList), (ReportJobModel) toInternalObject(jobModel), replaceTriggerIgnoreType));
        }finally{
            // The list and the model are checked separately, so either one can be reverted without
            // the other.
            if(transformer.isTransformationRevertRequired(reportJobList))
                toExternalObject(reportJobList);
            if(transformer.isTransformationRevertRequired(jobModel))
                toExternalObject(jobModel);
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
