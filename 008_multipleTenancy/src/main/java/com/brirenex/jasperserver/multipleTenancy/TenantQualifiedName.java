/*
 * Immutable, serializable pair of an organization id and a name, compared field by field with null
 * equal only to null.
 */
package com.brirenex.jasperserver.multipleTenancy;

import java.io.Serializable;

/**
 * A user or role name with its organization (null for the root).
 */
public class TenantQualifiedName implements Serializable {

    private final String tenantId;
    private final String name;

    public TenantQualifiedName(String tenantId, String name) {
        this.tenantId = tenantId;
        this.name = name;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TenantQualifiedName)) {
            return false;
        }
        TenantQualifiedName q = (TenantQualifiedName) o;
        return (name == null ? q.name == null : name.equals(q.name))
                && (tenantId == null ? q.tenantId == null : tenantId.equals(q.tenantId));
    }

    public int hashCode() {
        // Hashes the name alone, which stays consistent with equals: joe of organization_1 and joe
        // of organization_2 share a hash but are not equal.
        return name == null ? 0 : name.hashCode();
    }

    public String toString() {
        return tenantId == null ? name : name + " of " + tenantId;
    }
}
