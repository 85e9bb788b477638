/*
 * Looks up the local user for an externally authenticated login inside a specific organization. It
 * reads the tenant id and the authentication details that earlier processors stored in the shared
 * ProcessorData instance, then asks the multi-tenant authority service for that username in that
 * tenant.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth.processors;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ExternalUserSetupProcessor;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ProcessorData;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.security.core.userdetails.UserDetails;

public class MTExternalUserSetupProcessor extends ExternalUserSetupProcessor {
    private static final Logger logger = LogManager.getLogger(MTExternalUserSetupProcessor.class);
    
    public void afterPropertiesSet() throws Exception {
    	super.afterPropertiesSet();
    }

	protected User getUser(){
		ProcessorData processorData = ProcessorData.getInstance();
		// The tenant id can be null; the LDAP tenant processor stores null when the user's DN
		// leaves no RDNs to map.
		String tenantId = (String) processorData.getData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID);
		UserDetails userDetails = (UserDetails) processorData.getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
		logger.debug("Getting user obj for username " + (userDetails!=null? userDetails.getUsername(): ": userDetails is null") + ", org id "+ tenantId);
		// The configured authority service must be an MTUserAuthorityService or this cast fails.
		// If no details were stored, the log line above still prints, but this dereference throws
		// NullPointerException.
		return ((MTUserAuthorityService)getUserAuthorityService()).getUser(new ExecutionContextImpl(), userDetails.getUsername(), tenantId);
	}
    
}
