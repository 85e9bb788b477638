/*
 * Runs the login-time synchronization of an externally authenticated user. synchronize puts the
 * authentication's principal and authorities into the thread's ProcessorData, then calls each
 * configured processor in list order. The processors read entries there and add their own.
 */
package com.brirenex.jasperserver.api.security.externalAuth;

import java.util.List;

import org.springframework.security.core.Authentication;

import com.brirenex.jasperserver.api.security.externalAuth.processors.ExternalUserProcessor;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ProcessorData;

/**
 * Brings an externally authenticated user into the server: loads the user's details, then
 * runs the synchronization steps.
 */
public class ExternalDataSynchronizerImpl {

    private ExternalUserDetailsService externalUserDetailsService;
    private List<ExternalUserProcessor> externalUserProcessors;

    public ExternalUserDetailsService getExternalUserDetailsService() {
        return externalUserDetailsService;
    }

    public void setExternalUserDetailsService(ExternalUserDetailsService externalUserDetailsService) {
        this.externalUserDetailsService = externalUserDetailsService;
    }

    public void setExternalUserProcessors(List<ExternalUserProcessor> externalUserProcessors) {
        this.externalUserProcessors = externalUserProcessors;
    }

    public void synchronize(Authentication auth) {
        try {
            loadExternalUserDetailsToProcessorData(auth);
            // Processor order matters: a later step sees what earlier ones stored, and an
            // exception stops the rest.
            for (ExternalUserProcessor processor : externalUserProcessors) {
                processor.process();
            }
        } finally {
            // Clearing in finally empties the thread's data even after a failure, so the next
            // login on a pooled thread starts empty.
            ProcessorData.getInstance().clearData();
        }
    }

    protected void loadExternalUserDetailsToProcessorData(Authentication auth) {
        ProcessorData processorData = ProcessorData.getInstance();
        // The setup processor reads this principal as a UserDetails.
        processorData.addData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS, auth.getPrincipal());
        processorData.addData(ProcessorData.Key.EXTERNAL_AUTHORITIES, auth.getAuthorities());
    }
}
