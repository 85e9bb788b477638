package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

/**
 * Saves report options into the repository.
 */
public class ReportOptionsFacade {

    private RepositoryService repository;
    private SecurityContextProvider securityContextProvider;

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public void saveReportOptions(ExecutionContext context, ReportOptions reportOptions) {
        performSave(context, reportOptions);
    }

    protected void performSave(ExecutionContext context, ReportOptions someReportOptions) {
        repository.saveResource(context, someReportOptions);
    }
}
