/*
 * Ties one role name and organization id to a list of URIs, as read by the access resolver.
 */
package com.brirenex.jasperserver.war.common;

import java.util.List;

/**
 * The repository URIs a role (of an organization) may open.
 */
public class RoleAccessUris {

    private String roleName;
    private String tenantId;
    /**
     * Stored as given; the resolver calls contains on it, so it must not be null there.
     */
    private List<String> uris;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public List<String> getUris() {
        return uris;
    }

    public void setUris(List<String> uris) {
        this.uris = uris;
    }
}
