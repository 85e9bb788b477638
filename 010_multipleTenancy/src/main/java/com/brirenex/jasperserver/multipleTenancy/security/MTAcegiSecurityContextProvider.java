/*
 * Derives the current user's identity from the Spring Security context, adding tenant awareness to
 * the base provider. The tenant id is read from the authentication principal when that principal
 * is tenant-qualified. The username comes from the inherited getContextUsername. The two are
 * combined either into a qualified name or into a user lookup through the injected multi-tenant
 * authority service.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.engine.common.service.impl.AcegiSecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class MTAcegiSecurityContextProvider extends AcegiSecurityContextProvider implements MultiTenancySecurityContextProvider  {
	private MTUserAuthorityService mtUserAuthorityService;

	public MTUserAuthorityService getMtUserAuthorityService() {
		return mtUserAuthorityService;
	}

	public void setMtUserAuthorityService(
			MTUserAuthorityService mtUserAuthorityService) {
		this.mtUserAuthorityService = mtUserAuthorityService;
	}

	public String getContextTenantId() {
    	Authentication authenticationToken = SecurityContextHolder.getContext().getAuthentication();
    	// No authentication in the context means no tenant.
    	if (authenticationToken == null)
    		return null;

    	if (authenticationToken.getPrincipal() instanceof TenantQualified) {
    		TenantQualified tenantQualified = (TenantQualified)authenticationToken.getPrincipal();
    		return tenantQualified.getTenantId();
    	}
    	// A principal that is not TenantQualified gives a null tenant id, so the user is then
    	// looked up without a tenant.
    	return null;
	}

	public User getContextUser() {
		String username = this.getContextUsername();
		String tenantId = this.getContextTenantId();
        // A missing username returns null before the service is used, so no lookup is made.
        if (username == null) {
            return null;
        }
        return this.getMtUserAuthorityService().getUser(null, username, tenantId);
	}

	public TenantQualifiedName getQualifiedContextUsername() {
		String username = this.getContextUsername();
        if (username == null) {
            return null;
        }
        String tenantId = this.getContextTenantId();
        return new TenantQualifiedName(tenantId, username);
	}
}
