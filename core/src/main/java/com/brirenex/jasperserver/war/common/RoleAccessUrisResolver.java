/*
 * Decides access to a path by finding the first configured entry whose URI list holds it and
 * checking that the current user has that entry's role; paths in no list are open to everyone.
 */
package com.brirenex.jasperserver.war.common;

import java.util.List;

import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContextHolder;

/**
 * Tells whether the logged-in user may open a URI granted to some roles only.
 */
public class RoleAccessUrisResolver {

    private List<RoleAccessUris> roleAccessUris;

    public void setRoleAccessUris(List<RoleAccessUris> roleAccessUris) {
        this.roleAccessUris = roleAccessUris;
    }

    public boolean isAccessible(String path) {
        String uri = getAbsoluteUri(path);
        for (RoleAccessUris access : roleAccessUris) {
            // Only the first matching entry counts: a URI listed under two roles is open to the
            // first role only.
            if (access.getUris().contains(uri)) {
                return hasRole(access);
            }
        }
        return true;
    }

    public String getAbsoluteUri(String path) {
        return path;
    }

    protected boolean hasRole(RoleAccessUris roleAccessUris) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        GrantedAuthority[] authorities = auth.getAuthorities();
        for (int i = 0; i < authorities.length; i++) {
            // Compares the role name exactly with each granted authority string.
            if (authorities[i].getAuthority().equals(roleAccessUris.getRoleName())) {
                return true;
            }
        }
        return false;
    }
}
