package com.brirenex.jasperserver.api.metadata.user.domain;

/**
 * A permission mask given to a recipient (a User or a Role) on a repository URI ("repo:/path").
 */
public interface ObjectPermission {

    String getURI();

    void setURI(String uri);

    /**
     * Typed Object so that either a User or a Role fits.
     */
    Object getPermissionRecipient();

    void setPermissionRecipient(Object permissionRecipient);

    int getPermissionMask();

    void setPermissionMask(int permissionMask);
}
