/*
 * Declares the current user's rights on repository objects. The compound checks are built from the
 * primitive ones in BaseRepositorySecurityChecker.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

/**
 * Tells what the logged-in user may do with repository objects.
 */
public interface RepositorySecurityChecker {

    boolean isEditable(Resource resource);

    boolean isRemovable(Resource resource);

    boolean isAdministrable(Resource resource);

    /**
     * Works from a path alone, for callers that hold no resource object.
     */
    boolean isAdministrable(String uri);

    boolean isExecutable(Resource resource);

    boolean isFolderReadable(String uri);

    boolean isResourceReadable(String uri);
}
