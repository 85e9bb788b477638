/*
 * Logs in portal users per request: a request carrying j_username becomes an authentication placed
 * in the security context, with a server user created first when none has that name, and any other
 * request passes through untouched. authenticate runs doesUserExist, then createUserWithRoles if
 * needed, then createAuthenticationObject, and subclasses can override each protected step. A
 * RuntimeException on the way clears the context and ends the request with 403 instead of calling
 * the chain.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.ui.SpringSecurityFilter;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * Web-tier filter of the portlet login: a request from the portal names its user (parameters
 * j_username, j_password and roles, comma-separated); the filter finds or creates the portlet's
 * user and makes its authentication. A refusal answers 403 with its message.
 */
public class JIPortletAuthenticationProcessingFilter extends SpringSecurityFilter {

    /**
     * Store used to look up users and roles and to save new users; it must be set before the first
     * request that carries j_username.
     */
    private UserAuthorityService userService;

    public UserAuthorityService getUserService() {
        return userService;
    }

    public void setUserService(UserAuthorityService userService) {
        this.userService = userService;
    }

    protected void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String userName = request.getParameter("j_username");
        if (userName != null) {
            String roles = request.getParameter("roles");
            // Splits on commas only, without trimming: "ROLE_A,ROLE_B" gives two names, "ROLE_A,
            // ROLE_B" gives "ROLE_A" and " ROLE_B"; a missing roles parameter gives an empty list.
            List roleList = roles == null ? Collections.EMPTY_LIST : Arrays.asList(roles.split(","));
            try {
                SecurityContextHolder.getContext().setAuthentication(
                        authenticate(userName, request.getParameter("j_password"), roleList, request));
            } catch (RuntimeException e) {
                // Clears any half-set authentication so a refused request leaves no logged-in user
                // behind.
                SecurityContextHolder.clearContext();
                response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
                // Returning here skips chain.doFilter, so nothing after this filter runs for a
                // refused request.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    public int getOrder() {
        return 0;
    }

    /** Logs the portlet user in, creating it first when it does not exist. */
    public Authentication authenticate(String userName, String password, List roleList, ServletRequest request) {
        if (!doesUserExist(userName)) {
            createUserWithRoles(userName, password, roleList, true);
        }
        return createAuthenticationObject(userName, password, roleList, request);
    }

    /**
     * Builds the user from the request values with externalUser as its external flag, enabled, and
     * holding only those listed roles that getRole finds.
     */
    protected void createUserWithRoles(String userName, String password, List roleList, boolean externalUser) {
        User user = userService.newUser(null);
        user.setUsername(userName);
        user.setPassword(password);
        user.setExternallyDefined(externalUser);
        user.setEnabled(true);
        for (Iterator it = roleList.iterator(); it.hasNext();) {
            String roleName = (String) it.next();
            // An unknown role name gives null and is left out of the stored user, while
            // createAuthenticationObject still grants it.
            Role role = userService.getRole(null, roleName);
            if (role != null) {
                user.addRole(role);
            }
        }
        userService.putUser(null, user);
    }

    protected Authentication createAuthenticationObject(String userName, String password, List roleList, ServletRequest request) {
        // One GrantedAuthorityImpl per listed name, in list order; an empty list gives a token
        // with no authorities.
        GrantedAuthority[] authorities = new GrantedAuthority[roleList.size()];
        for (int i = 0; i < roleList.size(); i++) {
            authorities[i] = new GrantedAuthorityImpl((String) roleList.get(i));
        }
        // The principal is the plain user name string, not a User object.
        return new UsernamePasswordAuthenticationToken(userName, password, authorities);
    }

    protected User getUser(String username) {
        return userService.getUser(null, username);
    }

    /**
     * Any non-null user from getUser counts as existing, whether or not it is enabled.
     */
    protected boolean doesUserExist(String username) {
        return getUser(username) != null;
    }
}
