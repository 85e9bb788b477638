/*
 * Holds who a permission is given to in an export: a recipient type string, a name and an
 * organization id, each read and written through plain accessors that check nothing.
 */
package com.brirenex.jasperserver.export.modules.repository.beans;

import java.io.Serializable;

/**
 * The user or role a permission is given to, as an export writes it.
 */
public class PermissionRecipient implements Serializable {

    /**
     * Values for recipientType that tell a user from a role.
     */
    public static final String TYPE_USER = "user";
    public static final String TYPE_ROLE = "role";

    private String recipientType;
    private String recipientName;
    private String tenantId;

    public String getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(String recipientType) {
        this.recipientType = recipientType;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
