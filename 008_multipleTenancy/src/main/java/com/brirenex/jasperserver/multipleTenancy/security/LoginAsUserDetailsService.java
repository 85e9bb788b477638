/*
 * Loads user details for a "login as" switch. The authenticated user is taken from the security
 * context provider, and the tenant security provider decides whether that user may become the
 * requested one. Only then is the lookup delegated to an internal UserDetailsService.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.springframework.dao.DataAccessException;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

public class LoginAsUserDetailsService implements UserDetailsService {
    /**
     * Performs the actual lookup once both checks pass; its exceptions reach the caller unchanged.
     */
    private UserDetailsService internalDetailsService;
    private TenantSecurityProvider tenantSecurityProvider;
    private MultiTenancySecurityContextProvider securityContextProvider;

    public TenantSecurityProvider getTenantSecurityProvider() {
        return tenantSecurityProvider;
    }

    public void setTenantSecurityProvider(TenantSecurityProvider tenantSecurityProvider) {
        this.tenantSecurityProvider = tenantSecurityProvider;
    }

    public MultiTenancySecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    public void setSecurityContextProvider(MultiTenancySecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    public UserDetailsService getInternalDetailsService() {
        return internalDetailsService;
    }

    public void setInternalDetailsService(UserDetailsService internalDetailsService) {
        this.internalDetailsService = internalDetailsService;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        TenantQualifiedName contextUser = securityContextProvider.getQualifiedContextUsername();
        // Without an authenticated context user there is nobody to authorize the switch, so access
        // is refused instead of reporting a missing user.
        if(contextUser == null)
            throw new AccessDeniedException("No context user found");

        // The permission check runs before the target is loaded, so a refused request is reported
        // as AccessDeniedException whether or not the target user exists.
        if(!tenantSecurityProvider.canLoginAs(username,contextUser))
            throw new AccessDeniedException(contextUser + " not allowed to login as "+username);

        return internalDetailsService.loadUserByUsername(username);
    }
}
