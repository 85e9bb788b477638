/*
 * Turns a login name into user details: loadUserByUsername splits the qualified name with the
 * injected configuration and passes the plain name and organization id to
 * loadUserByUsernameAndTenantID, which fetches the user from the injected user service and wraps
 * it in MetadataUserDetails. Both collaborators are set through setters and must be in place
 * before the first lookup.
 */
package com.brirenex.jasperserver.multipleTenancy;

import org.springframework.dao.DataAccessException;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UsernameNotFoundException;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;

/**
 * Loads the users of all organizations for the login: by qualified name ("name|organization")
 * or by name and organization.
 */
public class MTUserDetailsServiceImpl implements MTUserDetailsService {

    private MTUserAuthorityService userService;
    private MultiTenancyConfiguration configuration;

    public void setUserService(MTUserAuthorityService userService) {
        this.userService = userService;
    }

    public void setConfiguration(MultiTenancyConfiguration configuration) {
        this.configuration = configuration;
    }

    public UserDetails loadUserByUsername(String qualifiedName) throws UsernameNotFoundException, DataAccessException {
        TenantQualifiedName name = configuration.parseQualifiedName(qualifiedName);
        return loadUserByUsernameAndTenantID(name.getName(), name.getTenantId());
    }

    public UserDetails loadUserByUsernameAndTenantID(String username, String tenantID) throws UsernameNotFoundException, DataAccessException {
        User user = userService.getUser(null, username, tenantID);
        // A missing user becomes UsernameNotFoundException, worded through
        // TenantQualifiedName.toString: joe of organization_1 gives "User joe of organization_1
        // not found", and a null organization gives just "User joe not found".
        if (user == null) {
            throw new UsernameNotFoundException("User " + new TenantQualifiedName(tenantID, username) + " not found");
        }
        return new MetadataUserDetails(user);
    }
}
