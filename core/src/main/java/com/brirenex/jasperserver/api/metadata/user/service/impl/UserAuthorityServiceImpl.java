package com.brirenex.jasperserver.api.metadata.user.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SerializationUtils;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.impl.InMemoryTransactionManager;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.UserDetails;

/**
 * Keeps users and roles in memory, each under its name and organization (null for the root).
 * Plain names given to getUser/getRole are names of the root. The start-up users and roles
 * come from the wiring (setRoles, setUsers).
 */
public class UserAuthorityServiceImpl implements UserAuthorityService, InMemoryTransactionManager.Snapshots {

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Role> roles = new LinkedHashMap<String, Role>();

    protected static String key(String name, String tenantId) {
        return tenantId == null ? name : name + "\u0000" + tenantId;
    }

    /** Users are handed out and changed in place, so the snapshot is a deep copy. */
    public synchronized Object takeSnapshot() {
        return SerializationUtils.clone(new Map[] { new LinkedHashMap<String, User>(users), new LinkedHashMap<String, Role>(roles) });
    }

    public synchronized void restoreSnapshot(Object snapshot) {
        users.clear();
        users.putAll(((Map[]) snapshot)[0]);
        roles.clear();
        roles.putAll(((Map[]) snapshot)[1]);
    }

    public void setRoles(List<Role> startRoles) {
        for (Role role : startRoles) {
            putRole(null, role);
        }
    }

    public void setUsers(List<User> startUsers) {
        for (User user : startUsers) {
            putUser(null, user);
        }
    }

    public User newUser(ExecutionContext context) {
        return new UserImpl();
    }

    public Role newRole(ExecutionContext context) {
        return new RoleImpl();
    }

    public User getUser(ExecutionContext context, String username) {
        return findUser(username, null);
    }

    public Role getRole(ExecutionContext context, String roleName) {
        return findRole(roleName, null);
    }

    protected synchronized User findUser(String username, String tenantId) {
        return users.get(key(username, tenantId));
    }

    protected synchronized Role findRole(String roleName, String tenantId) {
        return roles.get(key(roleName, tenantId));
    }

    public synchronized void putUser(ExecutionContext context, User user) {
        for (Iterator it = user.getRoles().iterator(); it.hasNext();) {
            Role role = (Role) it.next();
            if (findRole(role.getRoleName(), role.getTenantId()) == null) {
                putRole(context, role);
            }
        }
        users.put(key(user.getUsername(), user.getTenantId()), user);
    }

    public synchronized void putRole(ExecutionContext context, Role role) {
        roles.put(key(role.getRoleName(), role.getTenantId()), role);
    }

    protected synchronized void removeUser(String username, String tenantId) {
        users.remove(key(username, tenantId));
    }

    protected synchronized void removeRole(String roleName, String tenantId) {
        Role role = roles.remove(key(roleName, tenantId));
        if (role != null) {
            for (User user : users.values()) {
                user.removeRole(role);
            }
        }
    }

    /**
     * Saves the server's user of a user an outside authority has authenticated: named as the
     * outside user, externally defined, with a role for each granted authority, as
     * processExternalUser leaves them (a user saved before is replaced).
     */
    public User maintainInternalUser(UserDetails userDetails, GrantedAuthority[] authorities) throws Exception {
        User user = newUser(null);
        user.setUsername(userDetails.getUsername());
        user.setFullName(userDetails.getUsername());
        user.setPassword("");
        user.setExternallyDefined(true);
        user.setEnabled(true);
        Set<Role> roles = new HashSet<Role>();
        for (int i = 0; i < authorities.length; i++) {
            Role role = newRole(null);
            role.setRoleName(authorities[i].getAuthority());
            role.setExternallyDefined(true);
            roles.add(role);
        }
        processExternalUser(userDetails, user, roles);
        // the processing renames roles and moves them to organizations
        user.setRoles(new HashSet<Role>(roles));
        putUser(null, user);
        return user;
    }

    /**
     * Places the outside user and its roles; here they stay in the root.
     */
    protected void processExternalUser(UserDetails userDetails, User user, Set<Role> roles) throws Exception {
    }

    public synchronized List getUsers(ExecutionContext context) {
        return new ArrayList(users.values());
    }

    public synchronized List getRoles(ExecutionContext context) {
        return new ArrayList(roles.values());
    }

    public int getTenantUsersCount(ExecutionContext context, Set tenantIds, String text) {
        return count(getUsers(context), tenantIds, text);
    }

    public int getTenantRolesCount(ExecutionContext context, Set tenantIds, String text) {
        return count(getRoles(context), tenantIds, text);
    }

    /** Counts the items of the given organizations (all when none given) whose name holds the text. */
    private int count(List items, Set tenantIds, String text) {
        int n = 0;
        for (Iterator it = items.iterator(); it.hasNext();) {
            Object item = it.next();
            String name = item instanceof User ? ((User) item).getUsername() : ((Role) item).getRoleName();
            if ((tenantIds == null || tenantIds.isEmpty() || tenantIds.contains(((TenantQualified) item).getTenantId()))
                    && (text == null || name.toLowerCase().contains(text.toLowerCase()))) {
                n++;
            }
        }
        return n;
    }
}
