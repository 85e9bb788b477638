package com.brirenex.jasperserver.multipleTenancy.configuration;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * Makes the user of an organization from a configured new user; its roles are the root's
 * roles of those names. No user is made from an entry without a name.
 */
public class ConfigurationResolver {

    /**
     * Returns null for a null or empty user name, so callers must skip a null result.
     */
    public static User resolveUser(UserAuthorityService userAuthorityService, NewUser newUser, String tenantId) {
        if (newUser.getUsername() == null || newUser.getUsername().length() == 0) {
            return null;
        }
        User user = userAuthorityService.newUser(null);
        user.setUsername(newUser.getUsername());
        user.setFullName(newUser.getFullName());
        user.setPassword(newUser.getPassword());
        user.setEmailAddress(newUser.getEmailAddress());
        // The user is always enabled and internally defined, since the entry has no fields for
        // either.
        user.setEnabled(true);
        user.setExternallyDefined(false);
        user.setTenantId(tenantId);
        if (newUser.getRoles() != null) {
            for (String roleName : newUser.getRoles()) {
                // Roles are looked up without an organization, so only the root's roles match. An
                // unknown name is dropped silently, which leaves the user without that role
                // instead of failing.
                Role role = userAuthorityService.getRole(null, roleName);
                if (role != null) {
                    user.addRole(role);
                }
            }
        }
        return user;
    }
}
