/*
 * Adapts the injected UserAuthorityService to Spring Security's UserDetailsService:
 * loadUserByUsername looks up a server user and wraps it in MetadataUserDetails. The nested
 * UserDetailsImpl covers the other case, a principal known only by name and granted authorities,
 * and reports every account flag as true.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import org.springframework.dao.DataAccessException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

/**
 * Loads the server's users as security principals.
 */
public class UserDetailsServiceImpl implements UserDetailsService {

    private UserAuthorityService userService;

    public void setUserService(UserAuthorityService userService) {
        this.userService = userService;
    }

    public UserAuthorityService getUserService() {
        return userService;
    }

    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        // The name is passed as given with a null context, so with UserAuthorityServiceImpl it
        // resolves only among root users.
        User user = userService.getUser(null, username);
        // Spring Security expects an exception rather than null for an unknown name.
        if (user == null) {
            throw new UsernameNotFoundException("User " + username + " not found");
        }
        return new MetadataUserDetails(user);
    }

    /**
     * Details of a user known only by name and authorities (no password).
     */
    public static class UserDetailsImpl implements UserDetails {

        private final GrantedAuthority[] authorities;
        private final String username;

        public UserDetailsImpl(GrantedAuthority[] authorities, String username) {
            // The authorities array is stored as passed; getAuthorities hands back that same
            // array.
            this.authorities = authorities;
            this.username = username;
        }

        public GrantedAuthority[] getAuthorities() {
            return authorities;
        }

        public String getPassword() {
            // There is no password to report, so null is returned; this type is not meant for
            // password checks.
            return null;
        }

        public String getUsername() {
            return username;
        }

        public boolean isAccountNonExpired() {
            // Account, lock, credential and enabled checks always pass; access rests on the name
            // and authorities only.
            return true;
        }

        public boolean isAccountNonLocked() {
            return true;
        }

        public boolean isCredentialsNonExpired() {
            return true;
        }

        public boolean isEnabled() {
            return true;
        }
    }
}
