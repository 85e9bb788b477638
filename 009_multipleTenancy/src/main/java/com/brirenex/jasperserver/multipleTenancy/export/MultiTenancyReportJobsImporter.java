/*
 * Imports report jobs. In upgrade mode, init ensures the target organization exists and moves
 * prependPath under /organizations/<org>, and each job's owner and output folder are then
 * rewritten to match. Jobs whose owner does not exist after this rewrite are skipped with a
 * warning. prependedPath also replaces tenant ids generated during this import inside URIs before
 * the inherited prefixing is applied.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.common.TenantStrHolderPattern;
import com.brirenex.jasperserver.export.modules.scheduling.beans.ReportJobBean;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.ji.report.options.export.ReportOptionsJobsImporter;

import java.util.Map;

public class MultiTenancyReportJobsImporter extends ReportOptionsJobsImporter {

    private MultiTenancyConfiguration multiTenancyConfiguration;
    private boolean upgrade;
    private MTConverter mtconverter;

    protected TenantImportMergeUtil tenantImportMergeUtil;

    public void setTenantImportMergeUtil(TenantImportMergeUtil tenantImportMergeUtil) {
        this.tenantImportMergeUtil = tenantImportMergeUtil;
    }

    @Override
    public void init(ImporterModuleContext moduleContext) {
        super.init(moduleContext);
        upgrade = isUpgrade();
        if (upgrade){
            mtconverter.checkImportParameters(params);
            String newOrg = params.hasParameter(mtconverter.ORG_ARG) ? params.getParameterValue(mtconverter.ORG_ARG): mtconverter.MT_MY_ORG_DIR;
            RepositoryService repository = configuration.getRepository();
            // Existence is checked through the organization's repository folder, and the
            // organization is created only when that folder is missing.
            if (repository.getFolder(executionContext, "/organizations" + "/" + newOrg) == null){
                String orgName = params.hasParameter(mtconverter.ORG_LABEL_ARG) ? params.getParameterValue(mtconverter.ORG_LABEL_ARG) : newOrg;
                mtconverter.createDefaultOrganization(newOrg, orgName);
            }
            // Example: with org "org_x" and prependPath "/p", later paths are prefixed with
            // "/organizations/org_x/p".
            prependPath = PathUtils.concatPaths("/organizations" + "/" + newOrg,  prependPath);
        }
    }

    protected boolean importReportJob(String reportUri, String jobsPath, long jobId,
                                      Map<String, ReportJob> existingJobs) {
        String jobFilename = getJobFilename(jobId);
        ReportJobBean jobBean = (ReportJobBean) deserialize(jobsPath, jobFilename, configuration.getSerializer());

        if (upgrade){
            // Uses the same default organization as init, so jobs land in the organization that
            // init ensured exists.
            String newOrg = params.hasParameter(mtconverter.ORG_ARG) ? params.getParameterValue(mtconverter.ORG_ARG): mtconverter.MT_MY_ORG_DIR;

            // The job owner is made tenant-qualified so it matches the user moved into the new
            // org, e.g. "joe" plus separator plus org id. An owner the authority importer leaves
            // outside the org (superuser, anonymous or ETL admin role) exists only unqualified and
            // keeps its name.
            String orgUsername = jobBean.getUsername() + multiTenancyConfiguration.getQualifiedNameSeparator() + newOrg;
            // When neither name exists, the qualified name is still used, and the owner check
            // below then skips the job.
            if (userExists(orgUsername) || !userExists(jobBean.getUsername())) {
                jobBean.setUsername(orgUsername);
            }
            // The job's output folder is moved under the same prefix as the imported resources.
            jobBean.getContentRepositoryDestination().setFolderURI(PathUtils.concatPaths(prependPath, jobBean.getContentRepositoryDestination().getFolderURI()));
        }

        ReportJob job = new ReportJob();
        jobBean.copyTo(job, reportUri, getConfiguration(), executionContext, importContext);
        
        boolean imported;
        
        // Checks the owner name as copied into the job, so an owner rewritten during upgrade is
        // checked under its qualified name.
        if (userExists(job.getUsername())) {
            imported = importJob(reportUri, job, jobBean.isPaused(), existingJobs);
        } else {
            commandOut.warn("User " + job.getUsername() + " does not exist, skipping job " + job.getId() + " of report " + reportUri);
            imported = false;
        }
        
        return imported;
    }

    @Override
    protected String prependedPath(String uri) {
        // Tenant ids generated during this import are substituted first, so the inherited prefix
        // is applied to the rewritten URI.
        if (!importContext.getNewGeneratedTenantIds().isEmpty()) {
            uri = TenantStrHolderPattern.TENANT_FOLDER_URI.replaceWithNewTenantIds(importContext.getNewGeneratedTenantIds(), uri);
        }
        return super.prependedPath(uri);
    }

    public void setMtconverter(MTConverter mtconverter) {
        this.mtconverter = mtconverter;
    }

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }
}
