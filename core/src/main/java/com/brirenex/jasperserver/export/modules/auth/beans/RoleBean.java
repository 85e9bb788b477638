/*
 * Carries the three role fields between a Role and an export file: copyFrom fills the bean from a
 * role, and copyTo writes the fields back onto a role, such as one made by the authority service
 * during import. Its implicit public no-argument constructor and getter and setter pairs make it a
 * JavaBean that XMLEncoderSerializer can write and read.
 */
package com.brirenex.jasperserver.export.modules.auth.beans;

import java.io.Serializable;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;

/**
 * A role as an export writes it.
 */
public class RoleBean implements Serializable {

    private String roleName;
    private String tenantId;
    private boolean externallyDefined;

    public void copyFrom(Role role) {
        roleName = role.getRoleName();
        tenantId = role.getTenantId();
        externallyDefined = role.isExternallyDefined();
    }

    public void copyTo(Role role) {
        role.setRoleName(roleName);
        role.setTenantId(tenantId);
        role.setExternallyDefined(externallyDefined);
    }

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

    public boolean isExternallyDefined() {
        return externallyDefined;
    }

    public void setExternallyDefined(boolean externallyDefined) {
        this.externallyDefined = externallyDefined;
    }
}
