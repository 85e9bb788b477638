/*
 * Holds a role's name, organization and external flag, and gives roles value equality on name plus
 * organization, so they work as keys in hash sets such as a user's role set.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.client;

import java.io.Serializable;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;

public class RoleImpl implements Role, Serializable {

    private String roleName;
    private String tenantId;
    private boolean externallyDefined;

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

    /**
     * Any Role, not only a RoleImpl, compares equal when name and tenant id match; the
     * externally-defined flag is ignored.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Role)) {
            return false;
        }
        Role r = (Role) o;
        return same(roleName, r.getRoleName()) && same(tenantId, r.getTenantId());
    }

    /**
     * Null-safe string match: two nulls match, a null and a value do not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Uses the same two fields as equals, counting null as 0, so equal roles share a hash.
     */
    public int hashCode() {
        return (roleName == null ? 0 : roleName.hashCode()) * 31 + (tenantId == null ? 0 : tenantId.hashCode());
    }

    public String toString() {
        // Gives "ROLE_X" for a root role (null tenant) and "ROLE_X|org1" for one in org1.
        return roleName + (tenantId == null ? "" : "|" + tenantId);
    }
}
