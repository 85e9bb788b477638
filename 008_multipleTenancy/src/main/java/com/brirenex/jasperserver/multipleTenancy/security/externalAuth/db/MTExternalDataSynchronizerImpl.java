/*
 * Works out a tenant id for an externally authenticated user while loading that user's external
 * details into the shared ProcessorData for later processors. It takes the principal from the
 * Authentication and asks the external user details service for rows matching its username. It
 * stores the first row, then stores a tenant id taken from the authentication details or, failing
 * that, from the principal. Finally it stores the principal and the granted authorities under
 * their own keys.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth.db;

import com.brirenex.jasperserver.api.security.externalAuth.ExternalDataSynchronizerImpl;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ProcessorData;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.multipleTenancy.security.externalAuth.MTExternalUserDetails;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;

@Deprecated
public class MTExternalDataSynchronizerImpl extends ExternalDataSynchronizerImpl {

    private static final Logger logger = LogManager.getLogger(MTExternalDataSynchronizerImpl.class);
    @Override
    protected void loadExternalUserDetailsToProcessorData(Authentication auth) {
        // The processors that run later read the entries stored here, such as the tenant setup
        // processor, which reads EXTERNAL_LOADED_DETAILS and EXTERNAL_AUTH_DETAILS.
        ProcessorData processorData = ProcessorData.getInstance();

        // The cast assumes the principal is a UserDetails, and any other principal type raises
        // ClassCastException.
        UserDetails authUserDetails = (UserDetails) auth.getPrincipal();

        if (logger.isDebugEnabled()) logger
                .debug("Processing external user " + authUserDetails.getUsername());

        // get the loaded user details
        List<Map<String, Object>> loadedDetails = getExternalUserDetailsService()
                .loadDetails(new String[]{authUserDetails.getUsername()});

        if (logger.isDebugEnabled()) logger
                .debug("Loaded " + (loadedDetails != null ? loadedDetails.size() : "null")
                        + " userDetails for user " + authUserDetails.getUsername() + ".");

        // add the external user details to the processor data collection
        if (loadedDetails != null && !loadedDetails.isEmpty()) {
            // Only the first row is kept, so a second matching row is ignored. No entry is added
            // when the result is null or empty.
            processorData.addData(ProcessorData.Key.EXTERNAL_LOADED_DETAILS, loadedDetails.get(0));
        }

        String tenantId = null;
        Object authDetails = auth.getDetails();
        // instanceof is false for null details, so the tenant stays null in that case.
        if(authDetails instanceof TenantQualified){
            tenantId = ((TenantQualified)authDetails).getTenantId();
        }
        // The tenant id from the TenantQualified details takes precedence. The principal's own
        // tenant id is used only when that one is null or blank.
        if((tenantId==null || tenantId.trim().length()==0)){
            if (authUserDetails instanceof MTExternalUserDetails) {
                tenantId = ((MTExternalUserDetails)authUserDetails).getTenantId();
            }
        }
        // Blank ids are stored as null, so "  " becomes null while "acme" is stored unchanged. The
        // debug line below logs the value before this normalisation.
        processorData.addData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID, tenantId!=null && tenantId.trim().length()==0? null: tenantId);
        if (logger.isDebugEnabled()) logger.debug("External org id: "+tenantId);

        // add the external details to the processor data collection
        processorData.addData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS, authUserDetails);
        // The authorities come from the Authentication, not from the loaded rows.
        processorData.addData(ProcessorData.Key.EXTERNAL_AUTHORITIES, auth.getAuthorities());
    }
}
