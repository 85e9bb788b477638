/*
 * Servlet filter that, for each request whose Spring Security authentication is present and
 * authenticated, loads that user through the user service and stores it as the request attribute
 * "user" before passing the request on. The user service must be injected before the first
 * request, since getUser calls it directly. Subclasses can call isPasswordExpired, which loads the
 * same user and hands it with nDays to the static expiration check of
 * PasswordExpirationProcessingFilter.
 */
package com.brirenex.jasperserver.war;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.ui.SpringSecurityFilter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.PasswordExpirationProcessingFilter;

/**
 * Web-tier filter base that reads the logged-in user's preferences and password age; the user
 * is handed to the pages as the request attribute "user".
 */
public class UserPreferencesFilter extends SpringSecurityFilter {

    public static final String USER_ATTRIBUTE = "user";

    private UserAuthorityService userService;

    public void setUserService(UserAuthorityService userService) {
        this.userService = userService;
    }

    protected boolean isPasswordExpired(ExecutionContext context, Authentication authentication, int nDays) {
        return PasswordExpirationProcessingFilter.isPasswordExpired(getUser(context, authentication), nDays);
    }

    /**
     * Looks the user up by the authentication's name; doFilterHttp passes a null context here.
     */
    protected User getUser(ExecutionContext context, Authentication authentication) {
        return userService.getUser(context, authentication.getName());
    }

    protected void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A missing or unauthenticated login leaves the attribute unset, and the chain still runs
        // either way.
        if (authentication != null && authentication.isAuthenticated()) {
            request.setAttribute(USER_ATTRIBUTE, getUser(null, authentication));
        }
        chain.doFilter(request, response);
    }

    public int getOrder() {
        return 0;
    }
}
