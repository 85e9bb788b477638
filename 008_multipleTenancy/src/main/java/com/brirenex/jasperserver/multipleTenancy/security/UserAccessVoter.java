/*
 * Decides whether the context user may see user arguments of a secured call, passing each User or
 * qualified username that TenantObjectVoter.vote hands in to the provider's isUserVisible check.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * User access voter.
 */
public class UserAccessVoter extends TenantObjectVoter
{
    private static final Log log = LogFactory.getLog(UserAccessVoter.class);

    protected boolean checkAccess(TenantQualifiedName username, Object instance) {
        boolean allow;
        if (instance instanceof User) {
            allow = securityProvider.isUserVisible((User) instance, username);
        } else  if (instance instanceof String) {
            allow = securityProvider.isUserVisible((String) instance, username);
        } else {
            // Types other than User and String throw instead of denying, so the exception, not
            // ACCESS_DENIED, ends the vote.
            throw new RuntimeException("Unsupported role object type " + instance.getClass());
        }
        if (!allow && log.isDebugEnabled())
            log.debug("User " + username + " not allowed to access user " + instance);
        return allow;
    }



}
