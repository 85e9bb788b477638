/*
 * Strategy that turns an Authentication into a tenant-qualified user name, used by the access
 * providers to identify the caller.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.springframework.security.Authentication;

public interface MultiTenancyAuthenticationResolver {
    public TenantQualifiedName getQualifiedUsername(Authentication authentication);
}
