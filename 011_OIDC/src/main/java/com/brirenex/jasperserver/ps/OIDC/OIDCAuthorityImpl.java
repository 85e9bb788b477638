/*
 * Wraps one role name, such as one segment of the pipe-separated roles claim, as a Spring
 * GrantedAuthority that getAuthority returns unchanged.
 */
package com.brirenex.jasperserver.ps.OIDC;

import org.springframework.security.core.GrantedAuthority;

/**
 * <p>
 * For internal use.
 * 
 **/
public class OIDCAuthorityImpl implements GrantedAuthority {

	private final String authority;

	public OIDCAuthorityImpl(String authority) {
		this.authority = authority;
	}


	@Override
	public String getAuthority() {
		return authority;
	}


}
