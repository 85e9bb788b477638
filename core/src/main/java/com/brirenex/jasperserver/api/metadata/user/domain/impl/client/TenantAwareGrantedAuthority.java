package com.brirenex.jasperserver.api.metadata.user.domain.impl.client;

import org.springframework.security.GrantedAuthority;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;

/**
 * A granted authority made from a role name, with the role's organization.
 */
public class TenantAwareGrantedAuthority implements GrantedAuthority, TenantQualified {

    private final String authority;
    private final String tenantId;

    public TenantAwareGrantedAuthority(String authority) {
        // With no tenant, the authority belongs to the root organization.
        this(authority, null);
    }

    public TenantAwareGrantedAuthority(String authority, String tenantId) {
        this.authority = authority;
        this.tenantId = tenantId;
    }

    public TenantAwareGrantedAuthority(Role role) {
        this(role.getRoleName(), role.getTenantId());
    }

    public String getAuthority() {
        return authority;
    }

    public String getTenantId() {
        return tenantId;
    }

    public int compareTo(Object o) {
        // Orders by authority text only. Throws ClassCastException for an object that is not a
        // GrantedAuthority.
        return authority.compareTo(((GrantedAuthority) o).getAuthority());
    }

    /** Equal to an authority or to a role name of the same text, as the ACL resolvers compare. */
    public boolean equals(Object o) {
        if (o instanceof String) {
            return authority.equals(o);
        }
        // The tenant is ignored, so the same role name in two organizations counts as equal.
        return o instanceof GrantedAuthority && authority.equals(((GrantedAuthority) o).getAuthority());
    }

    public int hashCode() {
        // Hashes the authority text, so it agrees with equals against authorities and with
        // String.hashCode of the same name.
        return authority.hashCode();
    }

    public String toString() {
        return authority;
    }
}
