package com.brirenex.jasperserver.api.metadata.user.domain;

/**
 * A role, of an organization or (tenant id null) of the root.
 */
public interface Role extends TenantQualified {

    String getRoleName();

    void setRoleName(String roleName);

    /**
     * A null tenant id puts the role in the root organization.
     */
    void setTenantId(String tenantId);

    boolean isExternallyDefined();

    void setExternallyDefined(boolean externallyDefined);
}
