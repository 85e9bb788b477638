/*
 * Reads the logged-in user from the thread's security context. The name comes from the principal
 * of the current authentication, and the user is then loaded by that name from the user service.
 */
package com.brirenex.jasperserver.api.engine.common.service.impl;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.userdetails.UserDetails;

import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * Reads the logged-in user from the security context of the server's security chain.
 */
public class AcegiSecurityContextProvider implements SecurityContextProvider {

    private UserAuthorityService userService;

    public UserAuthorityService getUserService() {
        return userService;
    }

    public void setUserService(UserAuthorityService userService) {
        this.userService = userService;
    }

    /**
     * Returns null when nobody is authenticated. A UserDetails principal gives its username, and
     * any other principal, such as a plain string, gives its toString().
     */
    public String getContextUsername() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        Object principal = authentication.getPrincipal();
        if (principal instanceof UserDetails) {
            return ((UserDetails) principal).getUsername();
        }
        return principal == null ? null : principal.toString();
    }

    public User getContextUser() {
        String username = getContextUsername();
        // Without a username the user service is not asked at all.
        return username == null ? null : userService.getUser(null, username);
    }
}
