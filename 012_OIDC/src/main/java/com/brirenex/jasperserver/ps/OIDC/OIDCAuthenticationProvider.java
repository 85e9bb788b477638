/*
 * Authenticates requests that carry an OIDC ID token. It hands the token to an injected
 * OIDCUserDetailsService and wraps the user it returns in a new OIDCAuthenticationToken. Spring
 * Security first calls supports to check that the incoming Authentication is an
 * OIDCAuthenticationToken. It then calls authenticate, which reads the ID token and external-app
 * flag, gets UserDetails from the service and passes them to createSuccessAuthentication. The
 * service must be set through setUserDetailsService before authenticate runs.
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

public class OIDCAuthenticationProvider implements
        AuthenticationProvider, InitializingBean {
    private static final Logger logger = LogManager
            .getLogger(OIDCAuthenticationProvider.class);

    private OIDCUserDetailsService userDetailsService;

    public Authentication authenticate(Authentication authentication)
            throws AuthenticationException {
        // The cast relies on supports having accepted only OIDCAuthenticationToken and its
        // subclasses; any other Authentication reaching this line fails with ClassCastException.
        OIDCAuthenticationToken ssoToken = (OIDCAuthenticationToken) authentication;

        String accessToken = (String) ssoToken.getAccessToken();
        String idtoken = ssoToken.getIdToken();
        boolean usingExternalAppToken = ssoToken.isUsingExternalAppToken();

        // now validate
        logger.debug("Calling ticketValidator to authenticate user "
                + ssoToken);

        UserDetails userDetails = null;
        // The flag is passed through unchanged, and any exception the service throws, such as bad
        // credentials, propagates out of authenticate as it is.
        userDetails = userDetailsService.parseUserDetails(idtoken,
                usingExternalAppToken);

        // parseUserDetails returns null when no user could be built from the token
        if (userDetails == null) {
            throw new AuthenticationServiceException(
                    "Error parsing user details from json response");
        }
        return createSuccessAuthentication(accessToken, idtoken,
                authentication, userDetails, userDetails.getAuthorities(),
                usingExternalAppToken);

    }

    /**
     * Uses the constructor that takes authorities, so the returned token is marked authenticated,
     * with the UserDetails as principal and their password as credentials; the incoming
     * authentication argument is not read.
     */
    protected Authentication createSuccessAuthentication(String accessToken,
                                                         String idtoken, Authentication authentication, UserDetails userDetails,
                                                         Collection<? extends GrantedAuthority> authorities, boolean usingExternalAppToken) {
        OIDCAuthenticationToken ssoAuthenticationToken = new OIDCAuthenticationToken(
                accessToken, idtoken, userDetails, userDetails.getPassword(),
                authorities, usingExternalAppToken);
        // The details hold the same UserDetails object as the principal, so getDetails and
        // getPrincipal return the same user.
        ssoAuthenticationToken.setDetails(userDetails);
        return ssoAuthenticationToken;
    }

    public OIDCUserDetailsService getUserDetailsService() {
        return userDetailsService;
    }

    public void setUserDetailsService(OIDCUserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    /**
     * True for OIDCAuthenticationToken or any subclass, which keeps authenticate from receiving
     * tokens it cannot cast.
     */
    public boolean supports(Class authentication) {
        boolean supportsSsoAuthToken = OIDCAuthenticationToken.class
                .isAssignableFrom(authentication);

        logger.debug("Provider "
                + (supportsSsoAuthToken ? "supports" : "does not support")
                + " authentication with " + authentication.getName());

        if (supportsSsoAuthToken) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {

    }
}
