/*
 * Keeps a user's account fields, a role set and a previous password-change time as plain fields;
 * roles live in a HashSet, so membership follows each role's equals and hashCode, which for
 * RoleImpl means name plus tenant id.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.client;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * No equals or hashCode override, so UserImpl objects compare by identity.
 */
public class UserImpl implements User, Serializable {

    private String username;
    private String fullName;
    private String password;
    private String emailAddress;
    private boolean externallyDefined;
    private boolean enabled;
    private String tenantId;
    /**
     * Not part of the User interface, so code holding only a User cannot reach it, and
     * MetadataUserDetails does not copy it.
     */
    private Date previousPasswordChangeTime;
    /**
     * Starts as an empty set so addRole works on a new user without calling setRoles first.
     */
    private Set roles = new HashSet();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Date getPreviousPasswordChangeTime() {
        return previousPasswordChangeTime;
    }

    public void setPreviousPasswordChangeTime(Date previousPasswordChangeTime) {
        this.previousPasswordChangeTime = previousPasswordChangeTime;
    }

    public Set getRoles() {
        return roles;
    }

    public void setRoles(Set roles) {
        // Replaces the set by reference: later addRole and removeRole change the caller's set, and
        // after setRoles(null) both throw NullPointerException.
        this.roles = roles;
    }

    public void addRole(Role role) {
        // Adding a RoleImpl equal to one already held (same name and tenant) leaves the set
        // unchanged.
        roles.add(role);
    }

    public void removeRole(Role role) {
        roles.remove(role);
    }

    public String toString() {
        // Gives "jdoe" for a root user and "jdoe|org1" for a user in org1.
        return username + (tenantId == null ? "" : "|" + tenantId);
    }
}
