package com.brirenex.jasperserver.api.metadata.user.service;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;

/**
 * Keeps the permissions given on repository URIs.
 */
public interface ObjectPermissionService {

    /**
     * Returns an empty permission for the caller to fill in and pass to putObjectPermission.
     */
    ObjectPermission newObjectPermission(ExecutionContext context);

    /**
     * In the in-memory service this replaces any permission on the same URI for the same
     * recipient.
     */
    void putObjectPermission(ExecutionContext context, ObjectPermission objPermission);

    void deleteObjectPermission(ExecutionContext context, ObjectPermission objPermission);

    /** The permissions given to a recipient; a null recipient gives all permissions. */
    List getObjectPermissionsForRecipient(ExecutionContext context, Object recipient);

    /** The permissions given on an object (a repository URI string or an InternalURI). */
    List getObjectPermissionsForObject(ExecutionContext context, Object targetObject);
}
