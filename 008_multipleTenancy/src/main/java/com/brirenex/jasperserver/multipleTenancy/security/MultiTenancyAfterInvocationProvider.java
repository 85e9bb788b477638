/*
 * After-invocation filter that hides users and roles the caller may not see. decide acts only when
 * the configuration holds roleConfigAttribute or userConfigAttribute. It identifies the caller
 * through the inherited resolver and asks the tenant security provider about each returned Role or
 * User. Collections are pruned in place, while a single invisible Role or User causes
 * AccessDeniedException. When role filtering is on, kept users also lose the roles the caller
 * cannot see.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.security.AccessDeniedException;
import org.springframework.security.Authentication;
import org.springframework.security.ConfigAttribute;
import org.springframework.security.ConfigAttributeDefinition;
import org.springframework.security.afterinvocation.AfterInvocationProvider;

public class MultiTenancyAfterInvocationProvider extends AbstractAccessProvider implements AfterInvocationProvider {
    /**
     * Attribute that enables role visibility checks, including checks on the roles attached to
     * returned users.
     */
    private String roleConfigAttribute;
    /**
     * Attribute that enables user visibility checks.
     */
    private String userConfigAttribute;

    public String getRoleConfigAttribute() {
        return roleConfigAttribute;
    }

    public void setRoleConfigAttribute(String roleConfigAttribute) {
        this.roleConfigAttribute = roleConfigAttribute;
    }

    public String getUserConfigAttribute() {
        return userConfigAttribute;
    }

    public void setUserConfigAttribute(String userConfigAttribute) {
        this.userConfigAttribute = userConfigAttribute;
    }

    public boolean supports(ConfigAttribute attribute) {
        return matches(attribute,roleConfigAttribute) || matches(attribute,userConfigAttribute);
    }

    /**
     * Accepts every secured object type, since filtering depends only on the configuration
     * attributes.
     */
    public boolean supports(Class clazz) {
        return true;
    }

    @SuppressWarnings("unchecked")
    public Object decide(Authentication authentication, Object object, ConfigAttributeDefinition config, Object returnedObject) throws AccessDeniedException {
        // A null result is returned without needing a caller identity.
        if (returnedObject == null)
            return returnedObject;

        boolean filterRoles = hasConfingAttribute(config, roleConfigAttribute);
        boolean filterUsers = hasConfingAttribute(config, userConfigAttribute);
        if (!filterRoles && !filterUsers)
            return returnedObject;

        //Get user making the call
        TenantQualifiedName contextUser = getAuthenticationUsername(authentication);
        // Checked only once filtering is requested, so unfiltered calls never fail here.
        if (contextUser == null)
            throw new AccessDeniedException("No authentication user detected");

        if (returnedObject instanceof Collection) {
            //Filter out users or roles not visible
            Collection objects = (Collection) returnedObject;
            // Items are collected first and removed after the loop, so the collection is not
            // changed during iteration; items that are neither Role nor User always stay.
            Set removed = new HashSet();
            for (Iterator it = objects.iterator(); it.hasNext();) {
                Object item = it.next();
                if (item instanceof Role) {
                    Role role = (Role) item;
                    if (filterRoles && !securityProvider.isRoleVisible(role, contextUser))
                        removed.add(role);
                } else if (item instanceof User) {
                    User user = (User) item;
                    // With only role filtering on, users are kept without a visibility check but
                    // still have foreign roles stripped.
                    if (filterUsers && !securityProvider.isUserVisible(user, contextUser))
                        removed.add(user);
                    else if (filterRoles)
                        filterRoles(user, contextUser);
                }
            }

            // Removal acts on the returned collection itself, so it must support removal, and the
            // caller receives the same modified instance.
            if (!removed.isEmpty())
                objects.removeAll(removed);
        } else if (returnedObject instanceof Role) {
            //Verify that the user can see this roles
            Role role = (Role) returnedObject;
            if (filterRoles && !securityProvider.isRoleVisible(role, contextUser))
                throw new AccessDeniedException(contextUser + " does not have access to role " + role.getRoleName() + " of tenant " + role.getTenantId());
        } else if (returnedObject instanceof User) {
            //Verify that the user can see this user
            User user = (User) returnedObject;
            // A single object is refused outright rather than hidden, since there is no container
            // to remove it from.
            if (filterUsers && !securityProvider.isUserVisible(user, contextUser))
                throw new AccessDeniedException(contextUser + " does not have access to user " + user.getUsername() + " of tenant " + user.getTenantId());
            else if (filterRoles)
                filterRoles(user, contextUser);
        }

        return returnedObject;
    }

    /**
     * Changes the user's own roles through removeRole; a null or empty role set is left alone.
     */
    protected void filterRoles(User user, TenantQualifiedName contextUser) {
        Set roles = user.getRoles();
        if (roles == null || roles.isEmpty())
            return;

        //Filter user roles not visible
        Set<Role> removed = new HashSet<Role>();
        // Invisible roles are gathered first and removed after the scan, so the set is not changed
        // while it is iterated.
        for (Iterator it = roles.iterator(); it.hasNext();) {
            Role role = (Role) it.next();
            if (!securityProvider.isRoleVisible(role, contextUser))
                removed.add(role);
        }

        if (!removed.isEmpty()) {
            for (Iterator<Role> it = removed.iterator(); it.hasNext();) {
                Role role = it.next();
                user.removeRole(role);
            }
        }
    }
}
