/*
 * Adds tenant awareness to the base security context provider. The tenant id is read from the
 * current authentication's principal when it implements TenantQualified. It is combined with the
 * inherited context user name to build a qualified name or to fetch the User from the
 * multi-tenancy authority service.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.engine.common.service.impl.AcegiSecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class MTAcegiSecurityContextProvider extends AcegiSecurityContextProvider implements MultiTenancySecurityContextProvider {
    private MTUserAuthorityService mtUserAuthorityService;

    public MTUserAuthorityService getMtUserAuthorityService() {
        return mtUserAuthorityService;
    }

    public void setMtUserAuthorityService(MTUserAuthorityService mtUserAuthorityService) {
        this.mtUserAuthorityService = mtUserAuthorityService;
    }

    @Override
    public String getContextTenantId() {
        // Null when there is no authentication or its principal carries no tenant.
        Authentication authenticationToken = SecurityContextHolder.getContext().getAuthentication();
        if (authenticationToken != null) {
            if (authenticationToken.getPrincipal() instanceof TenantQualified) {
                TenantQualified tenantQualified = (TenantQualified)authenticationToken.getPrincipal();
                return tenantQualified.getTenantId();
            }
        } else {
            return null;
        }
        return null;
    }

    public User getContextUser() {
        String username = getContextUsername();
        String tenantId = getContextTenantId();
        // No lookup happens without a name; a null tenant id is passed through, and the service
        // receives a null execution context.
        return username == null ? null : getMtUserAuthorityService().getUser(null,username,tenantId);
    }

    @Override
    public TenantQualifiedName getQualifiedContextUsername() {
        String username = getContextUsername();
        // Returns null rather than a name with no user part, which LoginAsUserDetailsService
        // treats as having no context user.
        if (username == null) {
            return null;
        } else {
            String tenantId = getContextTenantId();
            return new TenantQualifiedName(tenantId,username);
        }
    }
}
