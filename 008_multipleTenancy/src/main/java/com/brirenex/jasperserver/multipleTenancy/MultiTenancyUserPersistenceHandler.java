/*
 * Adds tenancy to the standard user persistence handling by qualifying usernames with a tenant id
 * through the configuration. afterPropertiesSet checks the security context provider's type at
 * startup, which getContextUsername relies on for its cast. Users of the root "organizations"
 * tenant are treated as having no tenant.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.engine.common.user.StandardUserPersistenceHandler;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoUser;
import com.brirenex.jasperserver.multipleTenancy.security.MultiTenancySecurityContextProvider;

import org.springframework.beans.factory.InitializingBean;

public class MultiTenancyUserPersistenceHandler extends StandardUserPersistenceHandler implements InitializingBean {

    private MultiTenancyConfiguration configuration;

    /**
     * @return the configuration
     */
    public MultiTenancyConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * @param configuration the configuration to set
     */
    public void setConfiguration(MultiTenancyConfiguration configuration) {
        this.configuration = configuration;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() {
        // Startup fails here rather than later, where getContextUsername would hit a
        // ClassCastException.
        if (!(getSecurityContextProvider() instanceof MultiTenancySecurityContextProvider)) {
            throw new RuntimeException("securityContextProvider needs to be an instance of " + MultiTenancySecurityContextProvider.class.getName());
        }
    }
    
    public String getClientUsername(RepoUser user) {
        if (user == null) {
            return null;
        }
        String tenantId = user.getTenantId();
        // Root-tenant users are qualified with a null tenant id, just like users without one.
        if ("organizations".equals(tenantId)) {
            tenantId = null;
        }
        return configuration.makeQualifiedName(tenantId, user.getUsername());
    }
    
    protected String getContextUsername() {
        MultiTenancySecurityContextProvider securityContext = (MultiTenancySecurityContextProvider) getSecurityContextProvider();
        String contextUsername = securityContext.getContextUsername();
        // With no user in context, null is returned without reading the tenant id.
        if (contextUsername == null) {
            return null;
        }
        String contextTenantId = securityContext.getContextTenantId();
        return configuration.makeQualifiedName(contextTenantId, contextUsername);
    }
    
}
