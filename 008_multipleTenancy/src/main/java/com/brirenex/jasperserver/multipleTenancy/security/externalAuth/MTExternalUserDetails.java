/*
 * Extends the external user details with a tenant id that is stored next to the user name. Each
 * constructor passes its other arguments to the matching superclass constructor and then records
 * the tenant id, which is not checked here and may be null.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth;

import com.brirenex.jasperserver.api.security.externalAuth.ExternalUserDetails;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * Multi tenancy sub class to add the tenant id
 */
public class MTExternalUserDetails extends ExternalUserDetails {

    /**
     * Assigned only in the constructors and never changed afterwards, since the class has no
     * setter for it.
     */
    private String tenantId;

    public MTExternalUserDetails(String tenantId, String username,
                               String password, boolean enabled, boolean accountNonExpired,
                               boolean credentialsNonExpired, boolean accountNonLocked,
                               Collection<? extends GrantedAuthority> authorities) throws IllegalArgumentException {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired,
                accountNonLocked, authorities);
        this.tenantId = tenantId;
    }

    public MTExternalUserDetails(String tenantId, String username, String password,
                               Collection<? extends GrantedAuthority> authorities) throws IllegalArgumentException {
        super(username, password, authorities);
        this.tenantId = tenantId;
    }

    public MTExternalUserDetails(String tenantId, String username, Collection<? extends GrantedAuthority> authorities)
            throws IllegalArgumentException {
        super(username, authorities);
        this.tenantId = tenantId;
    }

    /**
     * This is the smallest form: only the tenant id and user name are given, and every other
     * property is left to the superclass constructor.
     */
    public MTExternalUserDetails(String tenantId, String username) throws IllegalArgumentException {
        super(username);
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }


}
