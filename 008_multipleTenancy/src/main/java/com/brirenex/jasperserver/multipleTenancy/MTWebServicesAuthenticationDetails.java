/*
 * Builds authentication details for web-service requests with a tenant id given by the caller, not
 * one taken from the request.
 */
package com.brirenex.jasperserver.multipleTenancy;

import javax.servlet.http.HttpServletRequest;

public class MTWebServicesAuthenticationDetails extends MTWebAuthenticationDetails {
	private static final long serialVersionUID = 1L;

	public MTWebServicesAuthenticationDetails(HttpServletRequest request, String tenantId) {
		super(request);
		// Set after the parent constructor, so the explicit id replaces whatever value the parent
		// left there.
		setTenantId(tenantId);
	}

}
