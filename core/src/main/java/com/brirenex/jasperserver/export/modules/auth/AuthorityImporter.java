/*
 * Rebuilds users and roles from an export: for each role name and user name listed as index
 * elements, it reads the matching bean file, turns it into a domain object made by the authority
 * service and stores it. Role elements are all handled before any user element. Users carry their
 * roles as new role objects holding only a name and organization id, built from the bean's
 * qualified names. User attributes are not stored; a warning is printed instead. The configuration
 * must be set before process runs, since every step reads its directory names, serializer and
 * service from it.
 */
package com.brirenex.jasperserver.export.modules.auth;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;
import com.brirenex.jasperserver.export.modules.auth.beans.RoleBean;
import com.brirenex.jasperserver.export.modules.auth.beans.UserBean;
import com.brirenex.jasperserver.export.modules.common.TenantQualifiedName;

/**
 * Imports the users and roles listed in the index.
 */
public class AuthorityImporter extends BaseImporterModule {

    private AuthorityModuleConfiguration configuration;

    public AuthorityModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(AuthorityModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    public List<String> process() {
        for (Iterator it = indexElement.elementIterator("role"); it.hasNext();) {
            processRole((Element) it.next());
        }
        for (Iterator it = indexElement.elementIterator("user"); it.hasNext();) {
            processUser((Element) it.next());
        }
        return null;
    }

    /**
     * The element text is the role name; with the default settings a role "admin" is read from
     * admin.xml in the roles directory.
     */
    protected void processRole(Element roleElement) {
        RoleBean roleBean = (RoleBean) deserialize(configuration.getRolesDirName(), getRoleFile(roleElement.getText()),
                configuration.getSerializer());
        saveRole(createRole(roleBean));
    }

    protected void processUser(Element userElement) {
        UserBean userBean = (UserBean) deserialize(configuration.getUsersDirName(), getUserFile(userElement.getText()),
                configuration.getSerializer());
        // The user is saved before its attributes are looked at, so a user whose attributes cannot
        // be imported is still created.
        User user = createUser(userBean);
        saveUser(user);
        saveUserAttributes(user, userBean.getAttributes());
    }

    protected String getRoleFile(String roleName) {
        return roleName + ".xml";
    }

    protected String getUserFile(String username) {
        return username + ".xml";
    }

    protected Role createRole(RoleBean roleBean) {
        Role role = configuration.getAuthorityService().newRole(executionContext);
        roleBean.copyTo(role);
        return role;
    }

    protected void saveRole(Role role) {
        configuration.getAuthorityService().putRole(executionContext, role);
    }

    /**
     * Copies each scalar field one by one, then adds one role per qualified name. A null role name
     * array is skipped, so the user gets no roles from this method.
     */
    protected User createUser(UserBean userBean) {
        UserAuthorityService service = configuration.getAuthorityService();
        User user = service.newUser(executionContext);
        user.setUsername(userBean.getUsername());
        user.setTenantId(userBean.getTenantId());
        user.setFullName(userBean.getFullName());
        user.setPassword(userBean.getPassword());
        user.setEmailAddress(userBean.getEmailAddress());
        user.setExternallyDefined(userBean.isExternallyDefined());
        user.setEnabled(userBean.isEnabled());
        if (userBean.getRoleNames() != null) {
            for (TenantQualifiedName roleName : userBean.getRoleNames()) {
                // A role is built here for each name, not loaded, so its other fields stay as
                // newRole left them.
                Role role = service.newRole(executionContext);
                role.setRoleName(roleName.getName());
                role.setTenantId(roleName.getTenantId());
                user.addRole(role);
            }
        }
        return user;
    }

    protected void saveUser(User user) {
        configuration.getAuthorityService().putUser(executionContext, user);
    }

    /** User attributes are kept by the user profile service, which this server has not. */
    protected void saveUserAttributes(User user, Map<String, String> attributes) {
        // A null or empty map prints nothing; a map with three entries still prints just one
        // warning for that user.
        if (attributes != null && !attributes.isEmpty()) {
            commandOut.warn("Attributes of user " + user.getUsername() + " not imported");
        }
    }

    protected void updateUser(String userQName, User user) {
        saveUser(user);
    }
}
