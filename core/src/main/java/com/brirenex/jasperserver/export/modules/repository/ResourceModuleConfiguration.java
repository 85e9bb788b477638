package com.brirenex.jasperserver.export.modules.repository;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * Settings of the repository export and import.
 */
public class ResourceModuleConfiguration {

    private RepositoryService repository;
    private UserAuthorityService authorityService;
    private ObjectPermissionService permissionService;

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

    public ObjectPermissionService getPermissionService() {
        return permissionService;
    }

    public void setPermissionService(ObjectPermissionService permissionService) {
        this.permissionService = permissionService;
    }
}
