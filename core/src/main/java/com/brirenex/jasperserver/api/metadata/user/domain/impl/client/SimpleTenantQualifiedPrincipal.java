/*
 * Pairs a user name with its tenant id as an immutable value that compares equal to another such
 * pair or to a MetadataUserDetails with the same name and tenant.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.impl.client;

import java.io.Serializable;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;

/**
 * A user name qualified by its organization, used as an ACL recipient.
 */
public class SimpleTenantQualifiedPrincipal implements TenantQualified, Serializable {

    private final String name;
    private final String tenantId;

    /**
     * name must be non-null, since equals and hashCode call methods on it.
     */
    public SimpleTenantQualifiedPrincipal(String name, String tenantId) {
        this.name = name;
        this.tenantId = tenantId;
    }

    public String getName() {
        return name;
    }

    public String getTenantId() {
        return tenantId;
    }

    public boolean equals(Object o) {
        if (o instanceof MetadataUserDetails) {
            MetadataUserDetails user = (MetadataUserDetails) o;
            // A logged-in user is converted to a name and tenant pair so both kinds compare by one
            // rule.
            o = new SimpleTenantQualifiedPrincipal(user.getUsername(), user.getTenantId());
        }
        if (!(o instanceof SimpleTenantQualifiedPrincipal)) {
            return false;
        }
        SimpleTenantQualifiedPrincipal p = (SimpleTenantQualifiedPrincipal) o;
        // A null tenant id matches only another null: ("jdoe", null) does not equal ("jdoe",
        // "org1").
        return name.equals(p.name) && (tenantId == null ? p.tenantId == null : tenantId.equals(p.tenantId));
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        // Only the name, so principals of different organizations print alike.
        return name;
    }
}
