/*
 * Holds one permission entry as three plain fields: the target URI, the recipient object and the
 * bit mask.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.client;

import java.io.Serializable;

import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;

public class ObjectPermissionImpl implements ObjectPermission, Serializable {

    private String uri;
    private Object permissionRecipient;
    private int permissionMask;

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public Object getPermissionRecipient() {
        return permissionRecipient;
    }

    public void setPermissionRecipient(Object permissionRecipient) {
        this.permissionRecipient = permissionRecipient;
    }

    public int getPermissionMask() {
        return permissionMask;
    }

    public void setPermissionMask(int permissionMask) {
        this.permissionMask = permissionMask;
    }

    /**
     * Joins the fields with spaces using the recipient's own text; for example a RoleImpl
     * recipient ROLE_USER with mask 2 on repo:/reports gives "repo:/reports ROLE_USER 2".
     */
    public String toString() {
        return uri + " " + permissionRecipient + " " + permissionMask;
    }
}
