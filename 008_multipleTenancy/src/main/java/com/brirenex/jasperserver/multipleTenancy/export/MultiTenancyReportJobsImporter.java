/*
 * Imports scheduled report jobs and, in upgrade mode, moves them into a target organization. init
 * resolves the organization and creates it when its folder under /organizations is missing. It
 * then prefixes prependPath with that folder. importReportJob renames job owners to their
 * organization-qualified names and prefixes each job's output folder with the same path. A job
 * whose owner does not exist after this is skipped with a warning.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.scheduling.beans.ReportJobBean;
import com.brirenex.jasperserver.export.util.PathUtils;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.ji.report.options.export.ReportOptionsJobsImporter;

public class MultiTenancyReportJobsImporter extends ReportOptionsJobsImporter {

	/**
	 * Supplies the separator used to build organization-qualified owner names.
	 */
	private MultiTenancyConfiguration multiTenancyConfiguration;
    private boolean upgrade;
    private MTConverter mtconverter;	
        
    @Override
    public void init(ImporterModuleContext moduleContext) {
        super.init(moduleContext);
        upgrade = isUpgrade();
        if (upgrade) {
            mtconverter.checkImportParameters(params);
            String newOrg = params.hasParameter(mtconverter.ORG_ARG) ? params.getParameterValue(mtconverter.ORG_ARG) : mtconverter.MT_MY_ORG_DIR;
// create required organization
            if (configuration.getRepository().getFolder(executionContext, "/organizations"+'/'+newOrg) == null) {
                String orgName = params.hasParameter(mtconverter.ORG_LABEL_ARG) ? params.getParameterValue(mtconverter.ORG_LABEL_ARG)  : params.getParameterValue(mtconverter.ORG_ARG);
                mtconverter.createDefaultOrganization(newOrg, orgName);
            }
            // For org "neworg" the prefix "/organizations/neworg" goes in front of the existing
            // prependPath, and importReportJob reuses the result for job output folders.
            prependPath  = PathUtils.concatPaths("/organizations"+'/'+newOrg, prependPath);
          }
        }
	
	protected boolean importReportJob(String reportUri, String jobsPath, long jobId) {
		String jobFileName = getJobFilename(jobId);
		ReportJobBean jobBean = (ReportJobBean) deserialize(jobsPath, jobFileName, configuration.getSerializer());
                if (upgrade) {
                    // Computed the same way as in init, so both agree on the target organization.
                    String newOrg = params.hasParameter(mtconverter.ORG_ARG) ? params.getParameterValue(mtconverter.ORG_ARG) : mtconverter.MT_MY_ORG_DIR;

                    // The owner becomes "username<separator>org", the qualified form that
                    // userExists is asked about below. An owner the authority importer leaves
                    // outside the org (superuser, anonymous or ETL admin role) exists only
                    // unqualified and keeps its name.
                    String orgUsername = jobBean.getUsername()+multiTenancyConfiguration.getQualifiedNameSeparator()+newOrg;
                    // The qualified name is taken when that user exists, or when the bare name
                    // does not exist either; in the second case the warning below names the
                    // qualified owner.
                    if (userExists(orgUsername) || !userExists(jobBean.getUsername())) {
                        jobBean.setUsername(orgUsername);
                    }
                    // The output folder gets the same organization prefix as the imported
                    // resources.
                    jobBean.getContentRepositoryDestination().setFolderURI(PathUtils.concatPaths(prependPath, jobBean.getContentRepositoryDestination().getFolderURI()));
                }
		
                final boolean imported;
		// The return value is importJob's result, or false when the owner is missing and the job
		// is skipped.
		if (userExists(jobBean.getUsername())) {
                    imported = importJob(reportUri, jobBean);
		} else {
			commandOut.warn("User " + jobBean.getUsername()
					+ " does not exist, skipping job " + jobBean.getId()
					+ " of report " + reportUri);
			imported = false;
		}
		return imported;
	}

        public void setMtconverter(MTConverter mtconverter) {
            this.mtconverter = mtconverter;
        }

	/**
	 * @param multiTenancyConfiguration the multiTenancyConfiguration to set
	 */
	public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
		this.multiTenancyConfiguration = multiTenancyConfiguration;
	}

}
