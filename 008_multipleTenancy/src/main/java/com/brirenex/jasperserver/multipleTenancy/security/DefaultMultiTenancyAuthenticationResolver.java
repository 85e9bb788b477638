/*
 * Builds a tenant-qualified name from an Authentication's principal. The user name comes from a
 * UserDetails or a String principal, and the tenant id only from a principal implementing
 * TenantQualified.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.springframework.security.Authentication;
import org.springframework.security.userdetails.UserDetails;

public class DefaultMultiTenancyAuthenticationResolver implements MultiTenancyAuthenticationResolver {
    @Override
    public TenantQualifiedName getQualifiedUsername(Authentication authentication) {
        Object principal = authentication.getPrincipal();
        String username;
        // Any other principal type gives a null user name, yet a TenantQualifiedName is still
        // returned.
        if(principal instanceof UserDetails){
            UserDetails contextUserDetails = (UserDetails) principal;
            username = contextUserDetails.getUsername();
        }else if(principal instanceof String){
            username = (String)principal;
        }else{
            username = null;
        }
        String tenantId = null;
        // A plain String principal carries no tenant, so its tenant id stays null.
        if(principal instanceof TenantQualified){
            tenantId = ((TenantQualified)principal).getTenantId();
        }
        return new TenantQualifiedName(tenantId,username);
    }
}
