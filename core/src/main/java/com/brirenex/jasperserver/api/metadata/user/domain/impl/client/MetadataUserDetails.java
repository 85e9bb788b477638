/*
 * Turns a server User into a security principal: the constructor copies the account fields and
 * roles, building one TenantAwareGrantedAuthority per role that keeps the role's organization, and
 * equals ties the user to SimpleTenantQualifiedPrincipal ACL recipients. The expiry, lock and
 * credential flags are fixed to true, so only enabled comes from the source user.
 */
package com.brirenex.jasperserver.api.metadata.user.domain.impl.client;

import java.util.Iterator;
import java.util.Set;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.UserDetails;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;

/**
 * The logged-in user: a copy of the server's user that is also a security principal,
 * with the user's roles as granted authorities.
 */
public class MetadataUserDetails extends UserImpl implements UserDetails {

    /**
     * Built once in the constructor and returned as is; its length is the source user's role
     * count.
     */
    private final GrantedAuthority[] authorities;

    public MetadataUserDetails(User user) {
        setUsername(user.getUsername());
        setFullName(user.getFullName());
        setPassword(user.getPassword());
        setEmailAddress(user.getEmailAddress());
        setExternallyDefined(user.isExternallyDefined());
        setEnabled(user.isEnabled());
        setTenantId(user.getTenantId());
        Set roles = user.getRoles();
        // A null role set gives an empty array, so getAuthorities never returns null.
        authorities = new GrantedAuthority[roles == null ? 0 : roles.size()];
        int i = 0;
        if (roles != null) {
            for (Iterator it = roles.iterator(); it.hasNext();) {
                Role role = (Role) it.next();
                // Copies into this object's own fresh HashSet rather than sharing the source
                // user's set.
                addRole(role);
                authorities[i++] = new TenantAwareGrantedAuthority(role);
            }
        }
    }

    public GrantedAuthority[] getAuthorities() {
        return authorities;
    }

    public boolean isAccountNonExpired() {
        return true;
    }

    public boolean isAccountNonLocked() {
        return true;
    }

    public boolean isCredentialsNonExpired() {
        return true;
    }

    /** An ACL recipient naming this user in this user's organization is this user. */
    public boolean equals(Object o) {
        // Delegates to SimpleTenantQualifiedPrincipal.equals, which turns this user back into a
        // name and tenant pair; for example the principal ("jdoe", "org1") equals user jdoe of
        // org1.
        return this == o || o instanceof SimpleTenantQualifiedPrincipal && o.equals(this);
    }

    public int hashCode() {
        // Matches SimpleTenantQualifiedPrincipal's hash of its name, so a user and an equal
        // principal fall in the same hash bucket.
        return getUsername().hashCode();
    }
}
