/*
 * Checks password expiry by passing the user's name together with a tenant ID to the multi-tenant
 * user authority service, rather than checking by name alone.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.service.impl.PasswordExpirationProcessingFilter;

import org.springframework.security.Authentication;

public class MTPasswordExpirationProcessingFilter extends PasswordExpirationProcessingFilter {

    private MTUserAuthorityService mtUserAuthorityService;

    public void setMtUserAuthorityService(MTUserAuthorityService mtUserAuthorityService) {
        this.mtUserAuthorityService = mtUserAuthorityService;
    }

    
    protected boolean isPasswordExpired(ExecutionContext context, Authentication authentication, int nDays) {
        String tenantID = null;
        // The tenant ID is taken from the principal only when the authentication has details and
        // the principal is TenantQualified; otherwise null is passed as the tenant.
        if (authentication.getDetails() != null && authentication.getPrincipal() instanceof TenantQualified) {
            tenantID = ((TenantQualified)authentication.getPrincipal()).getTenantId();
        }
        
        return mtUserAuthorityService.isPasswordExpired(context, authentication.getName(), tenantID, nDays);
    }

}
