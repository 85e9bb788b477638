/*
 * Makes the user preferences filter tenant aware by sending both its password expiry check and its
 * user lookup to the multi-tenant authority service, with the user's name and tenant ID. The
 * authority service must be injected before the filter handles requests.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.war.UserPreferencesFilter;

import org.springframework.security.Authentication;

public class MTUserPreferencesFilter extends UserPreferencesFilter {

    private MTUserAuthorityService mtUserAuthorityService;

    public void setMtUserAuthorityService(MTUserAuthorityService mtUserAuthorityService) {
        this.mtUserAuthorityService = mtUserAuthorityService;
    }

    /**
     * Returns null unless the authentication has details and a TenantQualified principal; the
     * tenant ID is read from the principal, not from the details.
     */
    private String getTenantId(Authentication authentication) {
        String tenantID = null;
        if (authentication.getDetails() != null && authentication.getPrincipal() instanceof TenantQualified) {
            tenantID = ((TenantQualified)authentication.getPrincipal()).getTenantId();
        }
        return tenantID;
    }
    
    protected boolean isPasswordExpired(ExecutionContext context, Authentication authentication, int nDays) {
        return mtUserAuthorityService.isPasswordExpired(context, authentication.getName(), getTenantId(authentication), nDays);
    }

    
    protected User getUser(ExecutionContext context, Authentication authentication) {
        return mtUserAuthorityService.getUser(context, authentication.getName(), getTenantId(authentication));
    }
    
}
