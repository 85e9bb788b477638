/*
 * Decides whether the context user may modify role arguments of a secured call, passing each Role
 * or role name that TenantObjectVoter.vote hands in to the provider's isRoleWriteable check.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Role write voter.
 */
public class RoleWriteVoter extends TenantObjectVoter
{
    private static final Log log = LogFactory.getLog(RoleWriteVoter.class);

    protected boolean checkAccess(TenantQualifiedName username, Object instance) {
        boolean allow;
        if (instance instanceof Role) {
            allow = securityProvider.isRoleWriteable((Role) instance, username);
        } else  if (instance instanceof String) {
            allow = securityProvider.isRoleWriteable((String) instance, username);
        } else {
            // Any other type, including a User, throws instead of voting, so only role values
            // should reach this voter.
            throw new RuntimeException("Unsupported role object type " + instance.getClass());
        }
        if (!allow && log.isDebugEnabled())
            log.debug("User " + username + " not allowed to write role " + instance);
        return allow;
    }



}
