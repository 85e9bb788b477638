/*
 * Checks, as each request passes through the filter, whether the authenticated user's password has
 * stayed unchanged for longer than a set number of days; if it has, the filter ends the login and
 * redirects to the login page with a password-change flag. doFilterHttp reads the authentication
 * from the security context, and isPasswordExpired(Authentication) applies the configured limit.
 * The protected overload looks the user up through the injected UserAuthorityService, and the
 * static overload does the date arithmetic. Both setters must be called before requests arrive.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import java.io.IOException;
import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.ui.SpringSecurityFilter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * Web-tier filter base that tells whether the logged-in user's password is older than the
 * allowed number of days; a user with an expired password is logged out and sent to the login
 * page to change it.
 */
public class PasswordExpirationProcessingFilter extends SpringSecurityFilter {

    private UserAuthorityService userService;
    /**
     * Days a password may stay unchanged; zero (the default) or a negative value turns the check
     * off, because isPasswordExpired(Authentication) tests it before any user lookup.
     */
    private int passwordExpirationInDays;

    public void setUserService(UserAuthorityService userService) {
        this.userService = userService;
    }

    public void setPasswordExpirationInDays(int passwordExpirationInDays) {
        this.passwordExpirationInDays = passwordExpirationInDays;
    }

    public boolean isPasswordExpired(Authentication authentication) {
        return passwordExpirationInDays > 0 && isPasswordExpired(null, authentication, passwordExpirationInDays);
    }

    protected boolean isPasswordExpired(ExecutionContext context, Authentication authentication, int nDays) {
        // The user is found by the authentication's name with a null context; if none is found,
        // null reaches the static check, which reports not expired.
        User user = userService.getUser(context, authentication.getName());
        return isPasswordExpired(user, nDays);
    }

    protected void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && isPasswordExpired(authentication)) {
            // The context is cleared and the session invalidated before the redirect so the next
            // request arrives unauthenticated; the return keeps the rest of the chain from
            // running.
            SecurityContextHolder.clearContext();
            request.getSession().invalidate();
            response.sendRedirect(request.getContextPath() + "/login.html?showPasswordChange=true");
            return;
        }
        chain.doFilter(request, response);
    }

    public int getOrder() {
        return 0;
    }

    public static boolean isPasswordExpired(User user, int nDays) {
        // A user that is not a UserImpl, or has no recorded previous change time, is never treated
        // as expired.
        if (!(user instanceof UserImpl) || ((UserImpl) user).getPreviousPasswordChangeTime() == null) {
            return false;
        }
        long changed = ((UserImpl) user).getPreviousPasswordChangeTime().getTime();
        // The multiplication is done in long: 90 days gives 90*24*3600*1000 = 7,776,000,000 ms,
        // which is beyond the int range.
        return new Date().getTime() - changed > nDays * 24L * 3600L * 1000L;
    }
}
