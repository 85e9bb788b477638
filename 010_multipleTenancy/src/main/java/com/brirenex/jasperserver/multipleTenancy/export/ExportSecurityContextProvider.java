/*
 * Supplies a fixed security context for export and import runs. Every context query answers with
 * the configured system username and no tenant. The context user is looked up through the injected
 * user authority service. Switching the authenticated user is not supported.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;
import com.brirenex.jasperserver.multipleTenancy.security.MultiTenancySecurityContextProvider;

public class ExportSecurityContextProvider implements MultiTenancySecurityContextProvider {
    private UserAuthorityService userAuthorityService;
    private String systemUsername;

    public UserAuthorityService getUserAuthorityService() {
        return userAuthorityService;
    }

    public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    public String getSystemUsername() {
        return systemUsername;
    }

    public void setSystemUsername(String systemUsername) {
        this.systemUsername = systemUsername;
    }


    /**
     * Always null, so the system user is treated as belonging to no tenant.
     */
    public String getContextTenantId() {
        return null;
    }

    /**
     * Returns the system user qualified with no tenant.
     */
    public TenantQualifiedName getQualifiedContextUsername() {
    	return new TenantQualifiedName (null, systemUsername);
    }


	public User getContextUser() {
		// Needs setUserAuthorityService and setSystemUsername called beforehand, or this fails
		// with a NullPointerException. The lookup passes a null execution context.
		return userAuthorityService.getUser(null, systemUsername);
	}

	public String getContextUsername() {
		return systemUsername;
	}

	/**
	 * Both user-switching methods always throw, so callers cannot impersonate another user through
	 * this provider.
	 */
	public void revertAuthenticatedUser() {
		throw new UnsupportedOperationException();
	}

	public void setAuthenticatedUser(String username) {
		throw new UnsupportedOperationException();
	}
}
