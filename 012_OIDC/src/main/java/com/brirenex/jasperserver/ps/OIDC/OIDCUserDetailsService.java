package com.brirenex.jasperserver.ps.OIDC;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Interface for objects capable of acting as an User detail repository parsing the response string from open id connect 
 * service and creating {@link MTUserDetails} from it. This interface is used by
 * {@link OIDCAuthenticationProvider} for validation of response in second step
 * and ensuring that the user described in the ticket is a valid user for the
 * system
 * 
 * 
 */
public interface OIDCUserDetailsService {
	/**
	 * Verifies the raw ID token and maps its claims to a user. Returns null when no user can be
	 * built; the provider turns that into an AuthenticationServiceException.
	 */
	UserDetails parseUserDetails(String idtoken, boolean usingExternalAppToken);


}
