package com.brirenex.jasperserver.war;

import org.springframework.security.Authentication;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.PasswordExpirationProcessingFilter;

/**
 * Web-tier filter base that reads the logged-in user's preferences and password age.
 */
public class UserPreferencesFilter {

    private UserAuthorityService userService;

    public void setUserService(UserAuthorityService userService) {
        this.userService = userService;
    }

    protected boolean isPasswordExpired(ExecutionContext context, Authentication authentication, int nDays) {
        return PasswordExpirationProcessingFilter.isPasswordExpired(getUser(context, authentication), nDays);
    }

    protected User getUser(ExecutionContext context, Authentication authentication) {
        return userService.getUser(context, authentication.getName());
    }
}
