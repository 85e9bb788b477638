package com.brirenex.jasperserver.api.engine.common.service;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * Tells who the logged-in user is.
 */
public interface SecurityContextProvider {

    /**
     * May return null when no login is in the context.
     */
    String getContextUsername();

    User getContextUser();
}
