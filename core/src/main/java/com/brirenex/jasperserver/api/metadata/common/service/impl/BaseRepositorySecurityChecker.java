/*
 * Builds the compound checks from the subclass's primitive ones. Only isEditable, isRemovable,
 * isFolderReadable and isResourceReadable remain for subclasses.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;

/**
 * Base of the security checkers: administrable means editable and removable, executable means
 * readable.
 */
public abstract class BaseRepositorySecurityChecker implements RepositorySecurityChecker {

    public boolean isAdministrable(Resource resource) {
        // Short-circuits, so isRemovable is not asked when the resource is not editable.
        return isEditable(resource) && isRemovable(resource);
    }

    public boolean isAdministrable(String uri) {
        // A lookup parsed from the URI gives the subclass checks a resource with name and parent
        // filled in.
        ResourceLookupImpl lookup = new ResourceLookupImpl();
        lookup.setURIString(uri);
        return isAdministrable(lookup);
    }

    public boolean isExecutable(Resource resource) {
        return isResourceReadable(resource.getURIString());
    }
}
