/*
 * Carries a user's fields between a User and an export file. copyFrom fills every field from a
 * user except the attributes map, which stays as it was; on import, AuthorityImporter reads the
 * fields back one by one and turns each qualified role name into a role object. The bean has a
 * JavaBean shape, so XMLEncoderSerializer can write and read it.
 */
package com.brirenex.jasperserver.export.modules.auth.beans;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.export.modules.common.TenantQualifiedName;

/**
 * A user as an export writes it, with its roles' qualified names and its attributes.
 */
public class UserBean implements Serializable {

    private String username;
    private String tenantId;
    private String fullName;
    private String password;
    private String emailAddress;
    private boolean externallyDefined;
    private boolean enabled;
    /**
     * Roles are kept as organization id and name pairs, not as role objects; null unless copyFrom
     * or the setter filled it.
     */
    private TenantQualifiedName[] roleNames;
    /**
     * Not filled by copyFrom; only setAttributes sets it, and AuthorityImporter warns when it is
     * not empty.
     */
    private Map<String, String> attributes;

    public void copyFrom(User user) {
        username = user.getUsername();
        tenantId = user.getTenantId();
        fullName = user.getFullName();
        password = user.getPassword();
        emailAddress = user.getEmailAddress();
        externallyDefined = user.isExternallyDefined();
        enabled = user.isEnabled();
        // The array is sized from the role collection and filled in iteration order; a user with
        // two roles gives entries at indexes 0 and 1, each made with the role's tenant id first
        // and its name second.
        roleNames = new TenantQualifiedName[user.getRoles().size()];
        int i = 0;
        for (Iterator it = user.getRoles().iterator(); it.hasNext();) {
            Role role = (Role) it.next();
            roleNames[i++] = new TenantQualifiedName(role.getTenantId(), role.getRoleName());
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public boolean isExternallyDefined() {
        return externallyDefined;
    }

    public void setExternallyDefined(boolean externallyDefined) {
        this.externallyDefined = externallyDefined;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public TenantQualifiedName[] getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(TenantQualifiedName[] roleNames) {
        this.roleNames = roleNames;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
