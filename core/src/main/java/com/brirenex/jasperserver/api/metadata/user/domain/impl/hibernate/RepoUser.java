/*
 * Holds only a stored user's name and tenant id as plain fields, which is enough to be
 * TenantQualified; nothing is validated, and both may be null until set.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;

/**
 * A user as the repository stores it.
 */
public class RepoUser implements TenantQualified {

    private String username;
    private String tenantId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
