package com.brirenex.jasperserver.api.metadata.user.service.impl;

import java.util.HashSet;
import java.util.Set;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * Role management of the web tier; names the users of a role.
 */
public class RoleManagerServiceImpl {

    /**
     * Users that share a name give one entry, and the order of the users is not kept.
     */
    protected Set<String> toNameSet(Set<User> users) {
        Set<String> names = new HashSet<String>();
        for (User user : users) {
            names.add(user.getUsername());
        }
        return names;
    }
}
