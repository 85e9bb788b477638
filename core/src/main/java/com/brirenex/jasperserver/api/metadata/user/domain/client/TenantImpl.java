/*
 * Keeps an organization's properties as plain fields with one getter and setter each; nothing is
 * checked or derived, so any field may be null until it is set.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.client;

import java.io.Serializable;
import java.util.List;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

/**
 * No equals or hashCode override, so two TenantImpl objects with the same id are still different
 * keys in sets and maps.
 */
public class TenantImpl implements Tenant, Serializable {

    private String id;
    private String parentId;
    private String alias;
    private String tenantName;
    private String tenantDesc;
    private String tenantNote;
    private String tenantUri;
    private String tenantFolderUri;
    private String theme;
    /**
     * Untyped list stored as given by setAttributes; it is not copied, so later changes to the
     * caller's list show through.
     */
    private List attributes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getTenantDesc() {
        return tenantDesc;
    }

    public void setTenantDesc(String tenantDesc) {
        this.tenantDesc = tenantDesc;
    }

    public String getTenantNote() {
        return tenantNote;
    }

    public void setTenantNote(String tenantNote) {
        this.tenantNote = tenantNote;
    }

    public String getTenantUri() {
        return tenantUri;
    }

    public void setTenantUri(String tenantUri) {
        this.tenantUri = tenantUri;
    }

    public String getTenantFolderUri() {
        return tenantFolderUri;
    }

    public void setTenantFolderUri(String tenantFolderUri) {
        this.tenantFolderUri = tenantFolderUri;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public List getAttributes() {
        return attributes;
    }

    public void setAttributes(List attributes) {
        this.attributes = attributes;
    }

    public String toString() {
        // Shows only the id, for example "Tenant org1", or "Tenant null" before setId is called.
        return "Tenant " + id;
    }
}
