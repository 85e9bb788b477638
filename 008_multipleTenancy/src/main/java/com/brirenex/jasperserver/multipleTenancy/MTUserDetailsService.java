/*
 * Adds to the standard user details lookup a variant that loads a user by name within a given
 * tenant ID, declaring the same not-found and data access exceptions.
 */
package com.brirenex.jasperserver.multipleTenancy;

import org.springframework.dao.DataAccessException;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

public interface MTUserDetailsService extends UserDetailsService {
	UserDetails loadUserByUsernameAndTenantID(String username, String tenantID) throws UsernameNotFoundException, DataAccessException;
}
