package com.brirenex.jasperserver.ps.OIDC;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

import com.brirenex.jasperserver.api.security.externalAuth.ExternalAuthenticationProcessingFilter;

/**
 * <p>
 * For internal use.
 * The login with an ID token: the request's id_token parameter (POST body or GET parameter, the
 * methods TOKENMETHOD names) is authenticated as an OIDCAuthenticationToken; the external login's
 * filter then synchronizes the user.
 **/
public class OIDCAuthenticationProcessingFilter extends ExternalAuthenticationProcessingFilter {

	protected Authentication authenticate(HttpServletRequest request, HttpServletResponse response)
			throws AuthenticationException {
		try {
			// valueOf is exact and case-sensitive, so any HTTP method not named by a TOKENMETHOD
			// constant is refused.
			TOKENMETHOD.valueOf(request.getMethod());
		} catch (IllegalArgumentException e) {
			throw new AuthenticationServiceException("Authentication method not supported: " + request.getMethod());
		}
		// without the parameter the token is empty, and refused as any token that is not valid
		String idToken = request.getParameter("id_token");
		return getAuthenticationManager().authenticate(
				new OIDCAuthenticationToken(null, idToken == null ? "" : idToken, null, null));
	}
}
