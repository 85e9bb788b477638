package com.brirenex.jasperserver.ps.OIDC;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * <p>
 * For internal use.
 * 
 **/
public class OIDCAuthenticationToken extends UsernamePasswordAuthenticationToken {

	/*
	 * Access token returned by the identity provider
	 */
	private Object accessToken;


	
	/**
	 * Raw id token string, which the user details service verifies and parses.
	 */
	private String idToken;

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.security.authentication.UsernamePasswordAuthenticationToken
	 * #UsernamePasswordAuthenticationToken(java.lang.Object, java.lang.Object)
	 */
	public OIDCAuthenticationToken(Object accessToken, String idtoken, Object principal, Object credentials) {
		// Without authorities the parent leaves the token unauthenticated, as it is for a request
		// not yet checked.
		super(principal, credentials);
		this.accessToken = accessToken;
		this.idToken = idtoken;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.security.authentication.UsernamePasswordAuthenticationToken
	 * #UsernamePasswordAuthenticationToken(java.lang.Object, java.lang.Object,
	 * java.util.Collection)
	 */
	public OIDCAuthenticationToken(Object accessToken, String idtoken, Object principal, Object credentials,
                                   Collection<? extends GrantedAuthority> authorities) {
		// With authorities the parent marks the token authenticated.
		super(principal, credentials, authorities);
		this.accessToken = accessToken;
		this.idToken=idtoken;
	}

	/**
	 * @return the access token
	 */
	public Object getAccessToken() {
		return accessToken;
	}

	/**
	 * @return the id token
	 */
	public String getIdToken() {
		return idToken;
	}




}
