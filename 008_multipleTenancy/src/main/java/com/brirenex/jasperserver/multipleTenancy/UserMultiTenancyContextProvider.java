/*
 * Reports the caller's organization as a TenantContext: the organization id comes from the
 * security context provider, and the tenant service turns it into the organization object; all
 * three collaborators are injected through setters.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.security.MultiTenancySecurityContextProvider;

/**
 * The organization of the logged-in user; always answers: no organization for the root's
 * users and when nobody is logged in.
 */
public class UserMultiTenancyContextProvider implements MultiTenancyContextProvider {

    private MultiTenancySecurityContextProvider securityContextProvider;
    private TenantService tenantService;
    private MultiTenancyConfiguration configuration;

    public void setSecurityContextProvider(MultiTenancySecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setConfiguration(MultiTenancyConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean hasContext() {
        // Never reports a missing context, so callers always go on to getContext.
        return true;
    }

    public MultiTenancyContext getContext() {
        String tenantId = securityContextProvider.getContextTenantId();
        // An absent, empty or root organization id gives a context holding null; only other ids
        // lead to a tenant lookup.
        if (tenantId == null || tenantId.length() == 0 || tenantId.equals(configuration.getRootTenantId())) {
            return new TenantContext(null);
        }
        return new TenantContext(tenantService.getTenant(null, tenantId));
    }
}
