/*
 * Declares an organization's properties as getter and setter pairs: its own id, its parent's id,
 * an alias, a name, a description and note, a URI and a folder URI, a theme name and an untyped
 * attribute list.
 */
package com.brirenex.jasperserver.api.metadata.user.domain;

import java.util.List;

/**
 * An organization.
 */
public interface Tenant {

    String getId();

    void setId(String id);

    String getParentId();

    void setParentId(String parentId);

    String getAlias();

    void setAlias(String alias);

    String getTenantName();

    void setTenantName(String tenantName);

    String getTenantDesc();

    void setTenantDesc(String tenantDesc);

    String getTenantNote();

    void setTenantNote(String tenantNote);

    String getTenantUri();

    void setTenantUri(String tenantUri);

    String getTenantFolderUri();

    void setTenantFolderUri(String tenantFolderUri);

    String getTheme();

    void setTheme(String theme);

    List getAttributes();

    void setAttributes(List attributes);
}
