/*
 * Pairs a permission recipient with an integer mask to record one permission on a repository
 * object in an export; both are plain fields with no checks.
 */
package com.brirenex.jasperserver.export.modules.repository.beans;

import java.io.Serializable;

/**
 * A permission on a repository object, as an export writes it.
 */
public class RepositoryObjectPermissionBean implements Serializable {

    private PermissionRecipient recipient;
    private int permissionMask;

    public PermissionRecipient getRecipient() {
        return recipient;
    }

    public void setRecipient(PermissionRecipient recipient) {
        this.recipient = recipient;
    }

    public int getPermissionMask() {
        return permissionMask;
    }

    public void setPermissionMask(int permissionMask) {
        this.permissionMask = permissionMask;
    }
}
