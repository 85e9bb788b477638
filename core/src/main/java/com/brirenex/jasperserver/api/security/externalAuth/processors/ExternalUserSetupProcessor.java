package com.brirenex.jasperserver.api.security.externalAuth.processors;

import java.util.Collection;
import java.util.HashSet;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;

/**
 * Creates or updates the server's user of an externally authenticated user: its roles are the
 * external authorities, each the root's role of that name or else a role of the user's
 * organization. The server's (old-generation) security context then holds that user.
 */
public class ExternalUserSetupProcessor extends AbstractExternalUserProcessor {

    /**
     * Runs on every login, for new and existing users alike.
     */
    public void process() {
        User user = getUser();
        // A user new to the server gets the external name as both user name and full name, the
        // tenant id that an earlier step may have stored (null if none), and an empty password.
        if (user == null) {
            UserDetails details = (UserDetails) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
            user = getUserAuthorityService().newUser(null);
            user.setUsername(details.getUsername());
            user.setFullName(details.getUsername());
            user.setTenantId((String) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID));
            user.setPassword("");
        }
        // Existing users too are marked external and enabled again at each login.
        user.setExternallyDefined(true);
        user.setEnabled(true);
        // The roles are rebuilt from scratch, so a role that the external authority no longer
        // grants is dropped.
        user.setRoles(new HashSet());
        Collection<? extends GrantedAuthority> authorities = (Collection<? extends GrantedAuthority>)
                ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_AUTHORITIES);
        for (GrantedAuthority authority : authorities) {
            // A role not found by this name is made new in the user's organization and marked
            // external.
            Role role = getUserAuthorityService().getRole(null, authority.getAuthority());
            if (role == null) {
                role = getUserAuthorityService().newRole(null);
                role.setRoleName(authority.getAuthority());
                role.setTenantId(user.getTenantId());
                role.setExternallyDefined(true);
            }
            user.addRole(role);
        }
        // The user is saved with its new roles before the context takes it.
        getUserAuthorityService().putUser(null, user);
        MetadataUserDetails details = new MetadataUserDetails(user);
        // The token carries no credentials; its authorities are those of the saved user.
        org.springframework.security.providers.UsernamePasswordAuthenticationToken token =
                new org.springframework.security.providers.UsernamePasswordAuthenticationToken(details, null, details.getAuthorities());
        // the login's details, as the form login's token carries them (the login filter put the login in the context)
        token.setDetails(org.springframework.security.core.context.SecurityContextHolder.getContext().getAuthentication().getDetails());
        org.springframework.security.context.SecurityContextHolder.getContext().setAuthentication(token);
    }

    /**
     * Looked up by the external user name; null means the user is new to the server.
     */
    protected User getUser() {
        UserDetails details = (UserDetails) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
        return getUserAuthorityService().getUser(null, details.getUsername());
    }
}
