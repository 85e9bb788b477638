package com.brirenex.jasperserver.multipleTenancy.security.externalAuth;

import com.brirenex.jasperserver.api.security.externalAuth.ExternalUserDetailsService;

import org.springframework.dao.DataAccessException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * If a jrs deployment is multi tenancied, use this interface to query the external users
 * rather than ExternalUserDetailsService.
 */
public interface MTExternalUserDetailsService extends ExternalUserDetailsService {

	
	/**
	 * Similar to ExternalUserDetailsService method loadUserByUsername
	 * @param username
	 * @param tenantId
     * @return userDetails object based on the username and/or tenant id
	 * @throws UsernameNotFoundException
	 * @throws DataAccessException
	 */
	public UserDetails loadUserByUsernameAndTenantID(String username, String tenantId) 
		throws UsernameNotFoundException, DataAccessException;
    
  }
