/*
 * Gives the name of a stored user, or the logged-in user's name read through the security context
 * provider, which has to be set before getContextUsername is called.
 */
package com.brirenex.jasperserver.api.engine.common.user;

import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoUser;

/**
 * Names users between the repository and the callers: the stored user's name and the
 * logged-in user's name.
 */
public class StandardUserPersistenceHandler {

    private SecurityContextProvider securityContextProvider;

    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    /**
     * A null user gives null, not an exception.
     */
    public String getClientUsername(RepoUser user) {
        return user == null ? null : user.getUsername();
    }

    protected String getContextUsername() {
        return securityContextProvider.getContextUsername();
    }
}
