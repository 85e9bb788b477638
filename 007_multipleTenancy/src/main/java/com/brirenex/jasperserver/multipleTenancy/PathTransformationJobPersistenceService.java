/*
 * Wraps another report-job persistence service and translates repository paths at the boundary.
 * URIs, jobs, criteria models and id holders are converted to internal form before delegation, and
 * results are converted back to external form. Save and update methods convert the caller's
 * objects and, in a finally block, revert them when the transformer reports that reverting is
 * needed, even if the delegate throws. Paged listing fetches all rows from the delegate and pages
 * in memory. The delegate and the transformer are injected through setters.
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
	private ReportOptionsJobPersistenceService service;
	private ObjectPathTransformer transformer;

	public PathTransformationJobPersistenceService() {
	}

	protected String toInternalPath(String path) {
			return transformer.transformPath(path, TransformationDirection.TO_INTERNAL);
	}

	/**
	 * Null or empty input is returned as is. Otherwise a new list holds each summary's external
	 * form, in the same order.
	 */
	protected List toExternalJobSummaries(List jobSummaries) {
		if (jobSummaries == null || jobSummaries.isEmpty()) {
			return jobSummaries;
		} else {
			List externalJobs = new ArrayList(jobSummaries.size());
			for (Iterator it = jobSummaries.iterator(); it.hasNext();) {
				ReportJobSummary job = (ReportJobSummary) it.next();
				externalJobs.add(transformer.transform(job, TransformationDirection.TO_EXTERNAL));
			}
			return externalJobs;
		}
	}

	protected ReportJob toExternal(ReportJob job) {
		return (ReportJob) transformer.transform(job, TransformationDirection.TO_EXTERNAL);
	}

	protected Object toExternalObject(Object job) {
		return transformer.transform(job, TransformationDirection.TO_EXTERNAL);
	}

	protected ReportJob toInternal(ReportJob job) {
		return (ReportJob) transformer.transform(job, TransformationDirection.TO_INTERNAL);
	}

	protected Object toInternalObject(Object job) {
		return transformer.transform(job, TransformationDirection.TO_INTERNAL);
	}

	public List listOptionsJobs(ExecutionContext context, String reportOptionsURI) {
		return toExternalJobSummaries(
				service.listOptionsJobs(context, toInternalPath(reportOptionsURI)));
	}

	public List listReportAndOptionsJobs(
			ExecutionContext context, String reportURI) {
		return toExternalJobSummaries( 
				service.listReportAndOptionsJobs(context, toInternalPath(reportURI)));
	}

	/**
	 * The id holder is passed through without any path transformation.
	 */
	public void deleteJob(ExecutionContext context, ReportJobIdHolder jobId) {
		service.deleteJob(context, jobId);
	}

	public List listJobs(ExecutionContext context, String reportUnitURI) {
		return toExternalJobSummaries(
				service.listJobs(context, toInternalPath(reportUnitURI)));
	}

    public List<ReportJobSummary> listJobs(ExecutionContext context, List<ReportJob> reportJobs) {

        List<ReportJob> internalList = new ArrayList<ReportJob>();
        for(ReportJob job : reportJobs) {
            internalList.add(toInternal(job));
        }
        return toExternalJobSummaries(service.listJobs(context, internalList));
    }

	public List<ReportJobSummary> listJobs(ExecutionContext context, ReportJobModel reportJobCriteria,
			int startIndex, int numberOfRows,
			ReportJobModel.ReportJobSortType sortType, boolean isAscending) {
		// Asks the delegate for every row (start 0, count -1) and pages the result here.
		List<ReportJobSummary> fullResults = service.listJobs(context, (ReportJobModel) toInternalObject(reportJobCriteria), 0, -1, sortType, isAscending);
		
		// page the full result list in memory
		int beginningIndex = 0;
		// A negative startIndex is treated as 0.
		if (startIndex > 0) {
			beginningIndex = startIndex;
		}
		// Start 0 with count -1 means "everything". Count 0 takes the paging branch and yields an
		// empty page.
		if (beginningIndex == 0 && numberOfRows == -1) {
			return toExternalJobSummaries(fullResults);
		} else {
			List<ReportJobSummary> returnPage = new ArrayList<ReportJobSummary>();
			
			// A start at or past the end yields an empty page rather than an exception.
			if (beginningIndex >= fullResults.size()) {
				return toExternalJobSummaries(returnPage);
			}
			
			int showRowCount = numberOfRows;
			// A negative count, or one larger than what is left, is clipped. With 25 results,
			// start 20 and count 10, rows 20–24 (5 rows) are returned.
			if (showRowCount < 0 || showRowCount > (fullResults.size()-beginningIndex)) {
				showRowCount = (fullResults.size()-beginningIndex);
			}
			 
			for (int i = beginningIndex; i < showRowCount+beginningIndex; i++) {
				returnPage.add(fullResults.get(i));
			}
			
		return toExternalJobSummaries(returnPage);
		}
	}

	public List listJobs(ExecutionContext context) {
		return toExternalJobSummaries(service.listJobs(context));
	}

	public ReportJob loadJob(ExecutionContext context, ReportJobIdHolder jobId) {
		return toExternal(service.loadJob(context, jobId));
	}

	/**
	 * Each holder is converted to internal form, and each loaded job is converted to external
	 * form; the result size follows what the delegate returns.
	 */
	public List<ReportJob> loadJobs(ExecutionContext context, List<ReportJobIdHolder> reportJobHolders) {

		List<ReportJobIdHolder> internalJobIdHolders = new ArrayList(reportJobHolders.size());
		for (ReportJobIdHolder reportJobHolder : reportJobHolders) {

			internalJobIdHolders.add((ReportJobIdHolder) toInternalObject(reportJobHolder));
		}

		List<ReportJob> reportJobs = service.loadJobs(context, internalJobIdHolders);

		List<ReportJob> externalJobs = new ArrayList(reportJobs.size());
		for (ReportJob reportJob : reportJobs) {

			externalJobs.add(toExternal(reportJob));
		}

		return externalJobs;
	}


	/**
	 * toInternal may change the caller's job; the finally block reverts it on success and on
	 * failure alike. The caller receives the delegate's result in external form.
	 */
	public ReportJob saveJob(ExecutionContext context, ReportJob job) {
		try {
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

    public List<ReportJobIdHolder> updateJobsByID(ExecutionContext context, List<ReportJobIdHolder> reportJobHolders,
												  ReportJobModel jobModel, boolean replaceTriggerIgnoreType)
            throws TriggerTypeMismatchException, ReportJobNotFoundException, DuplicateOutputLocationException {
		try {
            // The holder list and the model are made internal as whole objects, and the caller's
            // model is reverted in the finally block if needed.
            return (List<ReportJobIdHolder>) toExternalObject(service.updateJobsByID(context, (List<ReportJobIdHolder>) toInternalObject(reportJobHolders),
													  (ReportJobModel) toInternalObject(jobModel), replaceTriggerIgnoreType));
		} finally {
			if (transformer.isTransformationRevertRequired(jobModel)) {
				toExternalObject(jobModel);
			}
		}
	}


    /**
     * Both the job list and the model are checked separately and reverted when required.
     */
    public List<ReportJob> updateJobs(ExecutionContext context, List<ReportJob> reportJobList, ReportJobModel jobModel, boolean replaceTriggerIgnoreType)
            throws TriggerTypeMismatchException, DuplicateOutputLocationException {
		try {
			return (List<ReportJob>) toExternalObject(service.updateJobs(context, (List<ReportJob>) toInternalObject(reportJobList),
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
