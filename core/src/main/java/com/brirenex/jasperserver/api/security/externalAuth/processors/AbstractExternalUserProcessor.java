/*
 * Holds the UserAuthorityService that synchronization steps use to read and store users and roles.
 */
package com.brirenex.jasperserver.api.security.externalAuth.processors;

import org.springframework.beans.factory.InitializingBean;

import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * Base of the synchronization steps: the user service they work with.
 */
public abstract class AbstractExternalUserProcessor implements ExternalUserProcessor, InitializingBean {

    private UserAuthorityService userAuthorityService;

    public UserAuthorityService getUserAuthorityService() {
        return userAuthorityService;
    }

    public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    /**
     * No checks are made after wiring; a subclass may override this to check its own properties.
     */
    public void afterPropertiesSet() throws Exception {
    }
}
