package com.brirenex.jasperserver.ps.OIDC;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * <p>
 * For internal use.
 * 
 **/
public interface OIDCUserDetailsService {

	/**
	 * 
	 * @param ssoToken the raw id token
	 * @return the parsed user details, or null if they could not be built
	 */
	public UserDetails parseUserDetails(String ssoToken);
}
