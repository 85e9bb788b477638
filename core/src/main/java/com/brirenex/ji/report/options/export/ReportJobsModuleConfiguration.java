package com.brirenex.ji.report.options.export;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.export.modules.common.ObjectSerializer;
import com.brirenex.ji.report.options.engine.ReportOptionsJobPersistenceService;

/**
 * Settings of the report jobs import.
 */
public class ReportJobsModuleConfiguration {

    private RepositoryService repository;
    private UserAuthorityService authorityService;
    private ObjectSerializer serializer;
    private ReportOptionsJobPersistenceService jobsService;

    public ReportOptionsJobPersistenceService getJobsService() {
        return jobsService;
    }

    public void setJobsService(ReportOptionsJobPersistenceService jobsService) {
        this.jobsService = jobsService;
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public UserAuthorityService getAuthorityService() {
        return authorityService;
    }

    public void setAuthorityService(UserAuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public ObjectSerializer getSerializer() {
        return serializer;
    }

    public void setSerializer(ObjectSerializer serializer) {
        this.serializer = serializer;
    }
}
