package com.brirenex.jasperserver.api.metadata.user.service.impl;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.AuthenticationServiceException;
import org.springframework.security.providers.AuthenticationProvider;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.UserDetails;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;

/**
 * Logs in the users of an outside authority (LDAP, ...): once its provider has authenticated a
 * user, the server's user and roles are saved from it, and the login goes on as the server's
 * user. A refusal while saving them (such as the licence's) fails the login.
 */
public class ExternalUserAuthenticationProvider implements AuthenticationProvider {

    private AuthenticationProvider externalAuthenticationProvider;
    private UserAuthorityServiceImpl userAuthorityService;

    public void setExternalAuthenticationProvider(AuthenticationProvider externalAuthenticationProvider) {
        this.externalAuthenticationProvider = externalAuthenticationProvider;
    }

    public void setUserAuthorityService(UserAuthorityServiceImpl userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Authentication external = externalAuthenticationProvider.authenticate(authentication);
        // A null result means the outside provider does not decide this token. Returning null lets
        // the next provider try.
        if (external == null) {
            return null;
        }
        User user;
        try {
            // Casts the principal to UserDetails. Any other principal type throws here, and the
            // failure becomes AuthenticationServiceException.
            user = userAuthorityService.maintainInternalUser((UserDetails) external.getPrincipal(), external.getAuthorities());
        } catch (Exception e) {
            // Any refusal while saving, including a licence refusal, becomes an authentication
            // failure with the same message, so the login is denied.
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
        // The new token carries the server's user and the saved roles, not the outside ones, so
        // permissions follow the saved roles.
        MetadataUserDetails details = new MetadataUserDetails(user);
        UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(details,
                external.getCredentials(), details.getAuthorities());
        // Keeps the outside provider's details on the new token.
        result.setDetails(external.getDetails());
        return result;
    }

    public boolean supports(Class authentication) {
        // Supports exactly the token types the outside provider supports.
        return externalAuthenticationProvider.supports(authentication);
    }
}
