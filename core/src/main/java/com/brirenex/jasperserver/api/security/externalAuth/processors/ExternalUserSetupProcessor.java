package com.brirenex.jasperserver.api.security.externalAuth.processors;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * Creates or updates the server's user of an externally authenticated user, with the server's
 * roles named by the external authorities (names the server does not know are skipped).
 */
public class ExternalUserSetupProcessor extends AbstractExternalUserProcessor {

    public void process() {
        User user = getUser();
        if (user == null) {
            UserDetails details = (UserDetails) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
            user = getUserAuthorityService().newUser(null);
            user.setUsername(details.getUsername());
            user.setFullName(details.getUsername());
            user.setTenantId((String) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID));
            user.setPassword("");
        }
        Set<Role> roles = new HashSet<Role>();
        Collection<? extends GrantedAuthority> authorities = (Collection<? extends GrantedAuthority>)
                ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_AUTHORITIES);
        if (authorities != null) {
            for (GrantedAuthority authority : authorities) {
                Role role = getUserAuthorityService().getRole(null, authority.getAuthority());
                if (role != null) {
                    roles.add(role);
                }
            }
        }
        user.setRoles(roles);
        user.setExternallyDefined(true);
        user.setEnabled(true);
        getUserAuthorityService().putUser(null, user);
    }

    protected User getUser() {
        UserDetails details = (UserDetails) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
        return getUserAuthorityService().getUser(null, details.getUsername());
    }
}
