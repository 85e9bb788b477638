/*
 * Carries an OIDC access token, an ID token and a flag telling whether the token came from an
 * external app, alongside Spring's principal, credentials and authorities. The four-argument
 * constructor builds the unauthenticated request token, with the flag left false unless set later.
 * The six-argument one builds the authenticated result that OIDCAuthenticationProvider returns.
 */
package com.brirenex.jasperserver.ps.OIDC;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class OIDCAuthenticationToken extends
        UsernamePasswordAuthenticationToken {
    /**
     * Held as Object; OIDCAuthenticationProvider casts it to String when reading it.
     */
    private Object accessToken;
    private String idToken;

    private boolean usingExternalAppToken;

    public OIDCAuthenticationToken(Object accessToken, String idtoken, Object principal,
            Object credentials) {
        super(principal, credentials);
        this.accessToken = accessToken;
        this.idToken = idtoken;
    }

    public OIDCAuthenticationToken(Object accessToken, String idtoken, Object principal,
            Object credentials, Collection<? extends GrantedAuthority> authorities, boolean isTokenFromExternalApp) {
        super(principal, credentials, authorities);
        this.accessToken = accessToken;
        this.idToken = idtoken;
        this.usingExternalAppToken = isTokenFromExternalApp;
    }

    public Object getAccessToken() {
        return accessToken;
    }

    /**
     * @return the idToken
     */
    public String getIdToken() {
        return idToken;
    }

    public boolean isUsingExternalAppToken() {
        return usingExternalAppToken;
    }

    public void setUsingExternalAppToken(boolean usingExternalAppToken) {
        this.usingExternalAppToken = usingExternalAppToken;
    }

}
