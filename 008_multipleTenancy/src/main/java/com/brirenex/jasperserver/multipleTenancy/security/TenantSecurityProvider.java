package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

/**
 * Interface to implement tenancy rules security restrictions.
 */
public interface TenantSecurityProvider
{
    /**
     * Checks if tenant is visible by context user qualified name.
     *
     * @param tenantId tenant unique ID, not qualified name
     * @param contextUsername context username in qualified name format
     * @return <code>true</code> if tenant visible by qualified name for the context username
     */
    boolean isTenantVisible(String tenantId, TenantQualifiedName contextUsername);

    /**
     * Checks if role is visible by context user qualified name.
     *
     * @param roleName role qualified name
     * @param qualifiedContextUsername context username in qualified name format
     * @return <code>true</code> if role visible by qualified name for the context username
     */
    boolean isRoleVisible(String roleName, TenantQualifiedName qualifiedContextUsername);

    /**
     * Checks if role is visible by context user qualified name.
     *
     *
     * @param role the role object
     * @param qualifiedContextUsername context username in qualified name format
     * @return <code>true</code> if role visible by qualified name for the context username
     */
    boolean isRoleVisible(Role role, TenantQualifiedName qualifiedContextUsername);


    /**
     * Checks if role is writeable by context qualified name of the user. Context qualified user should
     * have access to the tenant of role qualified name in order to write it.
     * @param roleName the role qualified name
     * @param qualifiedContextUsername the context qualified name of the user
     * @return <code>true</code> if role is writeable by the context user,
     * <code>false</code> otherwise
     */
    boolean isRoleWriteable(String roleName, TenantQualifiedName qualifiedContextUsername);

    /**
     * Checks if role is writeable by context qualified name of the user. Context qualified user should
     * have access to the tenant of the role in order to write it.
     * @param role the role object
     * @param qualifiedContextUsername the context qualified name of the user
     * @return <code>true</code> if role is writeable by the context user,
     * <code>false</code> otherwise
     */
    boolean isRoleWriteable(Role role, TenantQualifiedName qualifiedContextUsername);

    /**
     * Checks if user is visible by context user qualified name.
     *
     *
     * @param user the user object
     * @param qualifiedContextUsername context username in qualified name format
     * @return <code>true</code> if user visible by qualified name for the context username
     */
    boolean isUserVisible(User user, TenantQualifiedName qualifiedContextUsername);

    /**
     * Checks if user is visible by context user qualified name.
     * @param username user name in qualified name format
     * @param qualifiedContextUsername context username in qualified name format
     * @return <code>true</code> if user visible by qualified name for the context username
     */
    boolean isUserVisible(String username, TenantQualifiedName qualifiedContextUsername);

    /**
     * Checks if user is writeable by context qualified name of the user. Context qualified user should
     * have access to the tenant of the user in order to write it.
     * @param user the user
     * @param qualifiedContextUsername the context qualified name of the user
     * @return <code>true</code> if user is writeable by the context user,
     * <code>false</code> otherwise
     */
    boolean isUserWriteable(User user, TenantQualifiedName qualifiedContextUsername);

    /**
     * Checks if user is writeable by context qualified name of the user. Context qualified user should
     * have access to the tenant of user qualified name in order to write it.
     * @param username the user name in qualified form
     * @param qualifiedContextUsername the context qualified name of the user
     * @return <code>true</code> if user is writeable by the context user,
     * <code>false</code> otherwise
     */
    boolean isUserWriteable(String username, TenantQualifiedName qualifiedContextUsername);


    /**
     * Check if context user can login as other user specified by qualified name.
     * @param username qualified name of the user to login as
     * @param qualifiedContextUsername the context qualified name of the user
     * @return <code>true</code> if login as user is allowed according to tenancy rules.
     */
    boolean canLoginAs(String username, TenantQualifiedName qualifiedContextUsername);

}
