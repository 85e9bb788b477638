package com.brirenex.jasperserver.export.modules.repository.beans;

import java.io.Serializable;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

/**
 * A repository folder or resource with the permissions given on it, as an export writes it.
 */
public class ResourceBean implements Serializable {

    private Resource resource;
    /**
     * Permissions given on the resource, null until set; the getter returns this array itself, so
     * changes to it show in the bean.
     */
    private RepositoryObjectPermissionBean[] permissions;

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public RepositoryObjectPermissionBean[] getPermissions() {
        return permissions;
    }

    public void setPermissions(RepositoryObjectPermissionBean[] permissions) {
        this.permissions = permissions;
    }
}
