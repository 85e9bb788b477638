/*
 * Export module for roles and users. process exports every role when "roles" or "everything" is
 * given, then every user when "users" or "everything" is given. Each item becomes a bean written
 * as its own XML file in the configured folder and a named child of the module's index element.
 * Exported user names are also collected in order.
 */
package com.brirenex.jasperserver.export.modules.auth;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;
import com.brirenex.jasperserver.export.modules.auth.beans.RoleBean;
import com.brirenex.jasperserver.export.modules.auth.beans.UserBean;

/**
 * Exports the users and roles: one file each, and an index element each.
 */
public class AuthorityExporter extends BaseExporterModule {

    private AuthorityModuleConfiguration configuration;
    /**
     * Insertion order is kept, and a name added twice appears once.
     */
    protected final Set<String> exportedUserNames = new LinkedHashSet<String>();

    public AuthorityModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(AuthorityModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    public static final String USERS_ARG = "users";
    public static final String ROLES_ARG = "roles";

    public boolean toProcess() {
        // The "users" and "roles" flags also run the module, so "--users" alone is enough whatever
        // the module id is.
        return super.toProcess() || params.hasParameter(USERS_ARG) || params.hasParameter(ROLES_ARG);
    }

    public void process() {
        boolean everything = params.hasParameter(EVERYTHING_ARG);
        // Roles are exported before users, and "everything" turns on both loops.
        if (everything || params.hasParameter(ROLES_ARG)) {
            for (Iterator it = configuration.getAuthorityService().getRoles(executionContext).iterator(); it.hasNext();) {
                exportRole((Role) it.next());
            }
        }
        if (everything || params.hasParameter(USERS_ARG)) {
            for (Iterator it = configuration.getAuthorityService().getUsers(executionContext).iterator(); it.hasNext();) {
                User user = (User) it.next();
                // The name is recorded before the user's file is written.
                addUser(user);
                export(user);
            }
        }
    }

    protected void addUser(User user) {
        addUser(user.getUsername());
    }

    protected void addUser(String userName) {
        exportedUserNames.add(userName);
    }

    protected void export(User user) {
        UserBean userBean = new UserBean();
        userBean.copyFrom(user);
        // Called for every item; after the first call the folder exists and nothing happens.
        mkdir(configuration.getUsersDirName());
        serialize(userBean, configuration.getUsersDirName(), getUserFile(user), configuration.getSerializer());
        addIndexElement(user);
    }

    protected void exportRole(Role role) {
        RoleBean roleBean = new RoleBean();
        roleBean.copyFrom(role);
        mkdir(configuration.getRolesDirName());
        serialize(roleBean, configuration.getRolesDirName(), getRoleFile(role), configuration.getSerializer());
        addIndexElement(role);
    }

    protected Element addIndexElement(User user) {
        Element element = indexElement.addElement("user");
        // Adds, for example, <user>admin</user> under the module element.
        element.setText(user.getUsername());
        return element;
    }

    protected Element addIndexElement(Role role) {
        Element element = indexElement.addElement("role");
        element.setText(role.getRoleName());
        return element;
    }

    protected String getUserFile(User user) {
        // The file name is the user name plus ".xml", so "admin" gives "admin.xml" in the users
        // folder.
        return user.getUsername() + ".xml";
    }

    protected String getRoleFile(Role role) {
        // The same rule holds for roles: "ROLE_USER" gives "ROLE_USER.xml".
        return role.getRoleName() + ".xml";
    }

    protected String getName(Role role) {
        return role.getRoleName();
    }
}
