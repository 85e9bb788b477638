package com.brirenex.ji.report.options.export;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.scheduling.beans.ReportJobBean;
import com.brirenex.jasperserver.export.util.PathUtils;

/**
 * Imports the report jobs listed in the index (report URI, jobs folder, job ids) for users
 * that exist.
 */
public class ReportOptionsJobsImporter extends BaseImporterModule {

    protected ReportJobsModuleConfiguration configuration;
    protected String prependPath;

    public void setConfiguration(ReportJobsModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    public void init(ImporterModuleContext moduleContext) {
        super.init(moduleContext);
        prependPath = params.getParameterValue("prepend-path");
    }

    public List<String> process() {
        for (Iterator it = indexElement.elementIterator("job"); it.hasNext();) {
            Element job = (Element) it.next();
            importReportJob(job.attributeValue("report"), job.attributeValue("path"), Long.parseLong(job.getText()));
        }
        return null;
    }

    protected String getJobFilename(long jobId) {
        return jobId + ".xml";
    }

    protected boolean importReportJob(String reportUri, String jobsPath, long jobId) {
        ReportJobBean jobBean = (ReportJobBean) deserialize(jobsPath, getJobFilename(jobId), configuration.getSerializer());
        if (!userExists(jobBean.getUsername())) {
            commandOut.warn("User " + jobBean.getUsername() + " does not exist, skipping job " + jobBean.getId());
            return false;
        }
        return importJob(reportUri, jobBean);
    }

    protected boolean userExists(String username) {
        return configuration.getAuthorityService().getUser(executionContext, username) != null;
    }

    protected boolean importJob(String reportUri, ReportJobBean jobBean) {
        ReportJob job = new ReportJob();
        job.setUsername(jobBean.getUsername());
        job.setSource(new ReportJobSource());
        job.getSource().setReportUnitURI(prependPath == null ? reportUri : PathUtils.concatPaths(prependPath, reportUri));
        job.setContentRepositoryDestination(jobBean.getContentRepositoryDestination());
        configuration.getJobsService().saveJob(executionContext, job);
        commandOut.info("Imported job " + jobBean.getId() + " of report " + reportUri);
        return true;
    }
}
