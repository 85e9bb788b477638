/*
 * Holds the authority service, serializer and the two directory names the user and role importer
 * reads from; the directory names default to users and roles and can be changed through their
 * setters before use.
 */
package com.brirenex.jasperserver.export.modules.auth;

import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.export.modules.common.ObjectSerializer;

/**
 * Settings of the users and roles export and import.
 */
public class AuthorityModuleConfiguration {

    /**
     * Used both to create new user and role objects and to store them.
     */
    private UserAuthorityService authorityService;
    private ObjectSerializer serializer;
    private String usersDirName = "users";
    private String rolesDirName = "roles";

    public UserAuthorityService getAuthorityService() {
        return authorityService;
    }

    public void setAuthorityService(UserAuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public ObjectSerializer getSerializer() {
        return serializer;
    }

    public void setSerializer(ObjectSerializer serializer) {
        this.serializer = serializer;
    }

    public String getUsersDirName() {
        return usersDirName;
    }

    public void setUsersDirName(String usersDirName) {
        this.usersDirName = usersDirName;
    }

    public String getRolesDirName() {
        return rolesDirName;
    }

    public void setRolesDirName(String rolesDirName) {
        this.rolesDirName = rolesDirName;
    }
}
