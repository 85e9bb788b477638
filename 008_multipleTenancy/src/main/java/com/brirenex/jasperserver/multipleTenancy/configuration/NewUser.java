/*
 * Configuration bean for one user to create, filled through setters and read by
 * ConfigurationResolver.resolveUser.
 */
package com.brirenex.jasperserver.multipleTenancy.configuration;

import java.util.List;

/**
 * A user every new organization gets (e.g. its administrator), with the names of its roles.
 */
public class NewUser {

    /**
     * resolveUser makes no user when this is null or empty.
     */
    private String username;
    private String fullName;
    private String password;
    private String emailAddress;
    /**
     * Role names only; resolveUser looks each up among the root's roles, adds those it finds and
     * skips unknown names, and a null list yields a user without roles.
     */
    private List<String> roles;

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

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
