package com.brirenex.jasperserver.api.metadata.user.service.impl;

import java.util.Date;

import org.springframework.security.Authentication;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * Web-tier filter base that tells whether the logged-in user's password is older than the
 * allowed number of days.
 */
public class PasswordExpirationProcessingFilter {

    private UserAuthorityService userService;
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
        User user = userService.getUser(context, authentication.getName());
        return isPasswordExpired(user, nDays);
    }

    public static boolean isPasswordExpired(User user, int nDays) {
        if (!(user instanceof UserImpl) || ((UserImpl) user).getPreviousPasswordChangeTime() == null) {
            return false;
        }
        long changed = ((UserImpl) user).getPreviousPasswordChangeTime().getTime();
        return new Date().getTime() - changed > nDays * 24L * 3600L * 1000L;
    }
}
