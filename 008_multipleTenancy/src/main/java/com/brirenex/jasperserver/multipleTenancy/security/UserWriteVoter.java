/*
 * Decides whether the context user may modify user arguments of a secured call, passing each User
 * or qualified username that TenantObjectVoter.vote hands in to the provider's isUserWriteable
 * check.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * User write voter.
 */
public class UserWriteVoter extends TenantObjectVoter
{
    private static final Log log = LogFactory.getLog(UserWriteVoter.class);

    protected boolean checkAccess(TenantQualifiedName username, Object instance) {
        boolean allow;
        if (instance instanceof User) {
            allow = securityProvider.isUserWriteable((User) instance, username);
        } else  if (instance instanceof String) {
            // With the standard provider, only the tenant part of this qualified name decides the
            // result; the user name itself is not looked up.
            allow = securityProvider.isUserWriteable((String) instance, username);
        } else {
            throw new RuntimeException("Unsupported user object type " + instance.getClass());
        }
        if (!allow && log.isDebugEnabled())
            log.debug("User " + username + " not allowed to write user " + instance);
        return allow;
    }



}
