package com.brirenex.jasperserver.api.security.externalAuth;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.ui.WebAuthenticationDetails;

/**
 * Web-tier filter base of the web-services login: reads the user name and password of the request.
 */
public class DefaultAuthenticationSoapProcessingFilter {

    public static final String USERNAME_PARAMETER = "j_username";
    public static final String PASSWORD_PARAMETER = "j_password";

    public UsernamePasswordAuthenticationToken makeAuthenticationRequest(HttpServletRequest request) {
        UsernamePasswordAuthenticationToken authRequest =
                new UsernamePasswordAuthenticationToken(obtainUsername(request), request.getParameter(PASSWORD_PARAMETER));
        setDetails(request, authRequest);
        return authRequest;
    }

    protected String obtainUsername(HttpServletRequest request) {
        return request.getParameter(USERNAME_PARAMETER);
    }

    protected void setDetails(HttpServletRequest request, UsernamePasswordAuthenticationToken authRequest) {
        authRequest.setDetails(new WebAuthenticationDetails(request));
    }
}
