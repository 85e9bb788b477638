/*
 * Loads the internal user of an external login within the organization chosen by
 * MTExternalTenantSetupProcessor, matching by both username and the organization id stored in
 * ProcessorData.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth.processors;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ExternalUserSetupProcessor;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ProcessorData;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.userdetails.UserDetails;

public class MTExternalUserSetupProcessor extends ExternalUserSetupProcessor {
    private final static Logger logger = LogManager.getLogger(MTExternalUserSetupProcessor.class);

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
    }

    protected User getUser() {
        ProcessorData processorData = ProcessorData.getInstance();
        String tenantId = (String)processorData.getData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID);
        UserDetails userDetails = (UserDetails)processorData.getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
        if (logger.isDebugEnabled())
            logger.debug("Getting user obj for username " + (userDetails != null ? userDetails.getUsername() : ": userDetails is null") + ", org id " + tenantId);
        // The user authority service must be an MTUserAuthorityService or the cast fails; a null
        // tenant id from ProcessorData is passed through unchanged.
        return ((MTUserAuthorityService)getUserAuthorityService()).getUser(new ExecutionContextImpl(), userDetails.getUsername(), tenantId);
    }
}
