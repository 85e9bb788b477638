/*
 * Decides whether the context user may see role arguments of a secured call:
 * TenantObjectVoter.vote hands each non-null argument, or each element of a collection argument,
 * to checkAccess, and any false result turns the vote into ACCESS_DENIED.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Role access voter.
 */
public class RoleAccessVoter extends TenantObjectVoter
{
    private static final Log log = LogFactory.getLog(RoleAccessVoter.class);

    /**
     * Accepts a Role, a qualified role name or a User; any other type throws, and the exception
     * ends the vote instead of a denial.
     */
    protected boolean checkAccess(TenantQualifiedName username, Object instance) {
        boolean allow;
        if (instance instanceof Role) {
            allow = securityProvider.isRoleVisible((Role) instance, username);
            if (!allow && log.isDebugEnabled())
                log.debug("User " + username + " not allowed to access role " + instance);
        } else if (instance instanceof String) {
            allow = securityProvider.isRoleVisible((String) instance, username);
            if (!allow && log.isDebugEnabled())
                log.debug("User " + username + " not allowed to access role " + instance);
        } else  if (instance instanceof User) {
            // A user passes only when every role it holds is visible, so a user with a null or
            // empty role set is allowed.
            allow = true;
            Set roles = ((User) instance).getRoles();
            if (roles != null) {
                for (Iterator it = roles.iterator(); it.hasNext();) {
                    Role role = (Role) it.next();
                    if (!securityProvider.isRoleVisible(role, username)) {
                        allow = false;
                        if (!allow && log.isDebugEnabled())
                            log.debug("User " + username + " not allowed to access role " + role);
                        // The first hidden role settles the answer, so the remaining roles are not
                        // checked.
                        break;
                    }
                }
            }
        } else {
            throw new RuntimeException("Unsupported role object type " + instance.getClass());
        }
        return allow;
    }


}
