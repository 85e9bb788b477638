package com.brirenex.jasperserver.api.security.externalAuth;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * The login of external users (Spring Security 3): after the external authentication the
 * synchronizer brings the user into the server; a refusal there fails the login. The server then
 * goes on with its own security context, which the synchronization's user setup fills.
 */
public class ExternalAuthenticationProcessingFilter extends UsernamePasswordAuthenticationFilter {

    private ExternalDataSynchronizerImpl externalDataSynchronizer;

    public void setExternalDataSynchronizer(ExternalDataSynchronizerImpl externalDataSynchronizer) {
        this.externalDataSynchronizer = externalDataSynchronizer;
    }

    /**
     * The authentication goes into the context before the synchronization because its processors
     * read it from there. Any runtime failure of the synchronization becomes an
     * AuthenticationServiceException, so it ends as a failed login and not as a server error.
     */
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        Authentication auth = authenticate(request, response);
        // the synchronization's processors read the authentication from the context
        SecurityContextHolder.getContext().setAuthentication(auth);
        try {
            externalDataSynchronizer.synchronize(auth);
        } catch (RuntimeException e) {
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
        return auth;
    }

    /** The external authentication of the request: its user name and password. */
    protected Authentication authenticate(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        return super.attemptAuthentication(request, response);
    }

    /**
     * The parent's success handling runs first. The new-generation context is then emptied, and
     * the server goes on with the old-generation context that the setup processor filled.
     */
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
            Authentication authResult) throws IOException, ServletException {
        super.successfulAuthentication(request, response, chain, authResult);
        SecurityContextHolder.clearContext();
    }
}
