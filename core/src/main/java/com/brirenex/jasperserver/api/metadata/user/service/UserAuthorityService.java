/*
 * Declares the user and role store: newUser and newRole make blank objects that callers fill and
 * save with putUser and putRole, lookups go by name, and the count methods take a set of tenant
 * ids and a text filter.
 */
package com.brirenex.jasperserver.api.metadata.user.service;

import java.util.List;
import java.util.Set;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * Keeps the users and roles.
 */
public interface UserAuthorityService {

    User newUser(ExecutionContext context);

    Role newRole(ExecutionContext context);

    User getUser(ExecutionContext context, String username);

    void putUser(ExecutionContext context, User user);

    /**
     * The portlet login filter treats a null result as an unknown role and skips it.
     */
    Role getRole(ExecutionContext context, String roleName);

    void putRole(ExecutionContext context, Role role);

    List getUsers(ExecutionContext context);

    List getRoles(ExecutionContext context);

    int getTenantUsersCount(ExecutionContext context, Set tenantIds, String text);

    int getTenantRolesCount(ExecutionContext context, Set tenantIds, String text);
}
