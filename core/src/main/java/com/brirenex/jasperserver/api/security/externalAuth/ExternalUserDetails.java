/*
 * A Spring Security User that also carries a mutable map of extra details; the shorter
 * constructors fill in defaults and chain to the full one.
 */
package com.brirenex.jasperserver.api.security.externalAuth;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * A user found by an external authority, with the extra details it gave.
 */
public class ExternalUserDetails extends User {

    /**
     * The getter hands out this map itself, so callers add details in place; it starts empty.
     */
    private final Map<String, Object> additionalDetailsMap = new HashMap<String, Object>();

    public ExternalUserDetails(String username, String password, boolean enabled, boolean accountNonExpired,
            boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
        // A null password becomes the empty string, since Spring's User constructor refuses null.
        super(username, password == null ? "" : password, enabled, accountNonExpired, credentialsNonExpired,
                accountNonLocked, authorities);
    }

    public ExternalUserDetails(String username, String password, Collection<? extends GrantedAuthority> authorities) {
        // All four account flags are true: enabled, account not expired, credentials not expired
        // and account not locked.
        this(username, password, true, true, true, true, authorities);
    }

    public ExternalUserDetails(String username, Collection<? extends GrantedAuthority> authorities) {
        this(username, "", authorities);
    }

    public ExternalUserDetails(String username) {
        this(username, Collections.<GrantedAuthority>emptyList());
    }

    public Map<String, Object> getAdditionalDetailsMap() {
        return additionalDetailsMap;
    }
}
