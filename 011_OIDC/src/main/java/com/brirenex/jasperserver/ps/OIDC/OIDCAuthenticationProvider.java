/*
 * Authenticates an OIDCAuthenticationToken by passing its ID token to the configured
 * OIDCUserDetailsService. When that call yields user details, it returns a new token that carries
 * the same access and ID tokens plus those details and their authorities. supports() admits only
 * this token type or its subclasses, so authenticate can cast without checking. The returned token
 * holds the user details both as principal and as details, and the synchronizer later reads the
 * details object to load tenant data. userDetailsService must be set before the first call to
 * authenticate.
 */
package com.brirenex.jasperserver.ps.OIDC;

import java.util.Collection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * <p>
 * For internal use.
 * 
 **/
public class OIDCAuthenticationProvider implements AuthenticationProvider,
		InitializingBean {
	/*
	 * Instance of log4j logger
	 */
	private static final Logger logger = LogManager.getLogger(OIDCAuthenticationProvider.class);

	/*
	 * External user service class implementing OIDCUserDetailsService interface
	 */
	private OIDCUserDetailsService userDetailsService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.security.authentication.AuthenticationProvider#authenticate
	 * (org.springframework.security.core.Authentication)
	 */
	@Override
	public Authentication authenticate(Authentication authentication)
			throws AuthenticationException {
		// The cast relies on supports() having admitted only OIDCAuthenticationToken types; any
		// other Authentication would fail here with a ClassCastException.
		OIDCAuthenticationToken ssoToken = (OIDCAuthenticationToken) authentication;

		String accessToken = (String) ssoToken.getAccessToken();

		String idtoken = ssoToken.getIdToken();
		UserDetails userDetails = null;

		logger.debug("Calling ticketValidator to authenticate user " + ssoToken);

		// Only the ID token is parsed; the access token is just carried over into the result.
		userDetails = userDetailsService.parseUserDetails(idtoken);
		// A null result, such as from an ID token without a sub claim, becomes an
		// AuthenticationServiceException rather than a bad-credentials error.
		if (userDetails == null) {
			throw new AuthenticationServiceException("Error parsing user details from json response");
		}

		return createSuccessAuthentication(accessToken,idtoken, authentication, userDetails,
				userDetails.getAuthorities());
	}

	/**
	 * @param accessToken
	 * @param idtoken
	 * @param authentication
	 * @param userDetails
	 * @param authorities
	 * @return the authenticated token
	 */
	protected Authentication createSuccessAuthentication(String accessToken, String idtoken,
	                                                     Authentication authentication, UserDetails userDetails,
	                                                     Collection<? extends GrantedAuthority> authorities) {
		// The constructor that takes authorities yields a token Spring treats as already
		// authenticated; the credentials are the user's password, which the OIDC service sets to
		// null.
		OIDCAuthenticationToken ssoAuthenticationToken = new OIDCAuthenticationToken(
				accessToken,
				idtoken,
				userDetails, userDetails.getPassword(), authorities);

		// Details hold the same UserDetails so that OIDCMTExternalDataSynchronizerImpl can find
		// the OIDCMTUserDetails through getDetails().
		ssoAuthenticationToken.setDetails(userDetails);

		return ssoAuthenticationToken;
	}

	/**
	 * @return the userDetailsService
	 */
	public OIDCUserDetailsService getUserDetailsService() {
		return userDetailsService;
	}

	/**
	 * @param userDetailsService
	 *            the userDetailsService to set
	 */
	public void setUserDetailsService(
			OIDCUserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.security.authentication.AuthenticationProvider#supports
	 * (java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean supports(Class authentication) {
		// isAssignableFrom also accepts subclasses of OIDCAuthenticationToken.
		boolean supportsSsoAuthToken = OIDCAuthenticationToken.class
				.isAssignableFrom(authentication);
		logger.debug("Provider "
				+ (supportsSsoAuthToken ? "supports" : "does not support")
				+ " authentication with " + authentication.getName());
		if (supportsSsoAuthToken) {
			return true;
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet
	 * ()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
	}
}
