/*
 * Declares a user's account fields and role set, with addRole and removeRole to change the set one
 * role at a time; the tenant id is read through TenantQualified and set here.
 */
package com.brirenex.jasperserver.api.metadata.user.domain;

import java.util.Set;

/**
 * A user, of an organization or (tenant id null) of the root.
 */
public interface User extends TenantQualified {

    String getUsername();

    void setUsername(String username);

    String getFullName();

    void setFullName(String fullName);

    String getPassword();

    void setPassword(String password);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    boolean isExternallyDefined();

    void setExternallyDefined(boolean externallyDefined);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void setTenantId(String tenantId);

    Set getRoles();

    void setRoles(Set roles);

    void addRole(Role role);

    void removeRole(Role role);
}
