package com.brirenex.jasperserver.multipleTenancy;

import javax.servlet.http.HttpServletRequest;

/**
 * Authentication details of a REST/web-services login; the organization comes from the
 * qualified user name, not from a request parameter.
 */
public class MTRestAuthenticationDetails extends MTWebAuthenticationDetails {

    private static final long serialVersionUID = 1L;

    /**
     * Behaves exactly like MTWebAuthenticationDetails; only the class differs.
     */
    public MTRestAuthenticationDetails(HttpServletRequest request) {
        super(request);
    }
}
