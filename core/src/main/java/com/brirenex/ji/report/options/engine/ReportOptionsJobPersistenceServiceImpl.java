/*
 * Keeps report jobs in a map from id to job in id order, guarded by the instance lock; every job
 * stored or returned by load and save is a serialized deep copy, so stored objects are never
 * shared with callers. Every listing builds summaries through find, which filters by report URI
 * and owner, so report, options and report-and-options listings all match on the same source URI.
 * Batch updates load or take each job, set the model's repository destination, and store it
 * through updateJob.
 */
package com.brirenex.ji.report.options.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.SerializationUtils;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobIdHolder;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSummary;
import com.brirenex.jasperserver.api.engine.scheduling.domain.reportjobmodel.ReportJobModel;
import com.brirenex.jasperserver.api.engine.scheduling.service.ReportJobNotFoundException;

/**
 * Keeps the report jobs in memory, by id; callers get copies. Jobs of saved report options
 * name the options' URI as their report.
 */
public class ReportOptionsJobPersistenceServiceImpl implements ReportOptionsJobPersistenceService {

    /**
     * TreeMap keeps ids ascending, and ids only grow, so listings come out oldest first.
     */
    private final Map<Long, ReportJob> jobs = new TreeMap<Long, ReportJob>();
    /**
     * Last id handed out; ids start at 1 and are not reused after deletes.
     */
    private long lastId;

    protected static ReportJob copy(ReportJob job) {
        // Deep copy by Java serialization; the job and everything it holds must be Serializable,
        // or SerializationUtils throws.
        return (ReportJob) SerializationUtils.clone(job);
    }

    protected static ReportJobSummary summary(ReportJob job) {
        ReportJobSummary summary = new ReportJobSummary();
        summary.setId(job.getId());
        summary.setUsername(job.getUsername());
        // A job with no source gets a null report URI, which matches only criteria without a URI.
        summary.setReportUnitURI(job.getSource() == null ? null : job.getSource().getReportUnitURI());
        return summary;
    }

    /** Summaries of the jobs matching the model's report URI and owner (when given). */
    protected synchronized List<ReportJobSummary> find(ReportJobModel criteria) {
        List<ReportJobSummary> found = new ArrayList<ReportJobSummary>();
        for (ReportJob job : jobs.values()) {
            ReportJobSummary s = summary(job);
            // A criterion filters only when it is set: a null model, source or URI matches every
            // job, and the same holds for username.
            if (criteria != null && criteria.getSource() != null && criteria.getSource().getReportUnitURI() != null
                    && !criteria.getSource().getReportUnitURI().equals(s.getReportUnitURI())) {
                continue;
            }
            if (criteria != null && criteria.getUsername() != null && !criteria.getUsername().equals(s.getUsername())) {
                continue;
            }
            found.add(s);
        }
        return found;
    }

    protected List<ReportJobSummary> findByReport(String reportURI) {
        // Wraps the URI in a model so the one filter in find serves every URI listing; a null URI
        // lists every job.
        ReportJobModel criteria = new ReportJobModel();
        criteria.setSource(new com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource());
        criteria.getSource().setReportUnitURI(reportURI);
        return find(criteria);
    }

    public List listOptionsJobs(ExecutionContext context, String reportOptionsURI) {
        return findByReport(reportOptionsURI);
    }

    public List listReportAndOptionsJobs(ExecutionContext context, String reportURI) {
        return findByReport(reportURI);
    }

    public List listJobs(ExecutionContext context, String reportUnitURI) {
        return findByReport(reportUnitURI);
    }

    public List<ReportJobSummary> listJobs(ExecutionContext context, List<ReportJob> reportJobs) {
        List<ReportJobSummary> list = new ArrayList<ReportJobSummary>();
        for (ReportJob job : reportJobs) {
            list.add(summary(job));
        }
        return list;
    }

    public List<ReportJobSummary> listJobs(ExecutionContext context, ReportJobModel reportJobCriteria, int startIndex,
            int numberOfRows, ReportJobModel.ReportJobSortType sortType, boolean isAscending) {
        List<ReportJobSummary> found = find(reportJobCriteria);
        // A negative numberOfRows means no limit, while startIndex must not be negative. With 10
        // matches, start 4 and 3 rows, end is 7 and the page holds matches 4 to 6; start 12 gives
        // an empty page.
        int end = numberOfRows < 0 ? found.size() : Math.min(found.size(), startIndex + numberOfRows);
        List<ReportJobSummary> page = startIndex >= end ? new ArrayList<ReportJobSummary>()
                : new ArrayList<ReportJobSummary>(found.subList(startIndex, end));
        // Descending reverses only the cut page: matches 4 to 6 come back as 6, 5, 4, not as the
        // last three overall.
        if (!isAscending) {
            java.util.Collections.reverse(page);
        }
        return page;
    }

    public List listJobs(ExecutionContext context) {
        return find(null);
    }

    public synchronized ReportJob loadJob(ExecutionContext context, ReportJobIdHolder jobId) {
        ReportJob job = jobs.get(jobId.getId());
        return job == null ? null : copy(job);
    }

    public List<ReportJob> loadJobs(ExecutionContext context, List<ReportJobIdHolder> reportJobHolders) {
        List<ReportJob> list = new ArrayList<ReportJob>();
        // Each job is loaded under the lock separately, so the list is not one atomic snapshot;
        // the first missing id throws and nothing is returned.
        for (ReportJobIdHolder id : reportJobHolders) {
            ReportJob job = loadJob(context, id);
            if (job == null) {
                throw new ReportJobNotFoundException("Report job " + id.getId() + " not found");
            }
            list.add(job);
        }
        return list;
    }

    public synchronized void deleteJob(ExecutionContext context, ReportJobIdHolder jobId) {
        jobs.remove(jobId.getId());
    }

    public synchronized ReportJob saveJob(ExecutionContext context, ReportJob job) {
        // Copies before setting the id, so the caller's job keeps its old id. On a fresh store the
        // first save gives id 1 and the next gives 2.
        ReportJob saved = copy(job);
        saved.setId(++lastId);
        jobs.put(saved.getId(), saved);
        return copy(saved);
    }

    public synchronized ReportJob updateJob(ExecutionContext context, ReportJob job) {
        if (!jobs.containsKey(job.getId())) {
            throw new ReportJobNotFoundException("Report job " + job.getId() + " not found");
        }
        // Stores and returns separate copies, so later changes to job or to the result do not
        // reach the store.
        jobs.put(job.getId(), copy(job));
        return copy(job);
    }

    /** Gives the jobs the model's output folder (when the model has one). */
    protected ReportJob apply(ReportJob job, ReportJobModel jobModel) {
        // Sets the destination on the job object itself, which in updateJobs is the caller's
        // object, then stores it; a model without a destination still rewrites the job unchanged.
        if (jobModel != null && jobModel.getContentRepositoryDestination() != null) {
            job.setContentRepositoryDestination(jobModel.getContentRepositoryDestination());
        }
        return updateJob(null, job);
    }

    public List<ReportJobIdHolder> updateJobsByID(ExecutionContext context, List<ReportJobIdHolder> reportJobHolders,
            ReportJobModel jobModel, boolean replaceTriggerIgnoreType) {
        // Every job is loaded before any update, so a missing id throws before anything changes.
        for (ReportJob job : loadJobs(context, reportJobHolders)) {
            apply(job, jobModel);
        }
        return reportJobHolders;
    }

    public List<ReportJob> updateJobs(ExecutionContext context, List<ReportJob> reportJobList, ReportJobModel jobModel,
            boolean replaceTriggerIgnoreType) {
        List<ReportJob> updated = new ArrayList<ReportJob>();
        // Stops at the first job not in the store, leaving the earlier jobs already changed.
        for (ReportJob job : reportJobList) {
            updated.add(apply(job, jobModel));
        }
        return updated;
    }
}
