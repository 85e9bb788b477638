/*
 * Authenticates web-service requests from an HTTP basic Authorization header before the rest of
 * the filter chain runs. doFilterHttp asks obtainCredentials whether usable credentials exist. If
 * they do, makeAuthenticationRequest builds a name-and-password token with web details, the
 * configured AuthenticationManager checks it, and the result goes into the thread's security
 * context. A refused login clears that context, answers 401 with a Basic challenge and ends the
 * chain. A request without usable credentials passes on untouched.
 */
package com.brirenex.jasperserver.api.security.externalAuth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.AuthenticationException;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.ui.SpringSecurityFilter;
import org.springframework.security.ui.WebAuthenticationDetails;

/**
 * Web-tier filter of the web-services login: logs in the user name and password of the request's
 * HTTP basic header; a failed login answers 401.
 */
public class DefaultAuthenticationSoapProcessingFilter extends SpringSecurityFilter {

    private AuthenticationManager authenticationManager;

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    protected void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The header is decoded here and twice more while the token is built; each call gives the
        // same pair for the same request.
        if (obtainCredentials(request) != null) {
            try {
                SecurityContextHolder.getContext().setAuthentication(
                        authenticationManager.authenticate(makeAuthenticationRequest(request)));
            } catch (AuthenticationException e) {
                // The context is cleared so the thread holds no authentication for the rest of
                // this request, and the 401 ends the request without calling the chain.
                SecurityContextHolder.clearContext();
                response.setHeader("WWW-Authenticate", "Basic realm=\"Web services\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                return;
            }
        }
        chain.doFilter(request, response);
    }

    public int getOrder() {
        return 0;
    }

    public UsernamePasswordAuthenticationToken makeAuthenticationRequest(HttpServletRequest request) {
        UsernamePasswordAuthenticationToken authRequest =
                new UsernamePasswordAuthenticationToken(obtainUsername(request), obtainCredentials(request)[1]);
        setDetails(request, authRequest);
        return authRequest;
    }

    /** The user name and password of the HTTP basic header, or null without one. */
    private String[] obtainCredentials(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        // Skips the six characters of "Basic ", trims, decodes the rest as Base64 and reads the
        // bytes as UTF-8.
        String token = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = token.indexOf(':');
        // Splits at the first colon only, so a decoded "user:pa:ss" gives the name "user" and the
        // password "pa:ss"; a token with no colon counts as no credentials.
        return colon < 0 ? null : new String[] {token.substring(0, colon), token.substring(colon + 1)};
    }

    protected String obtainUsername(HttpServletRequest request) {
        return obtainCredentials(request)[0];
    }

    protected void setDetails(HttpServletRequest request, UsernamePasswordAuthenticationToken authRequest) {
        authRequest.setDetails(new WebAuthenticationDetails(request));
    }
}
