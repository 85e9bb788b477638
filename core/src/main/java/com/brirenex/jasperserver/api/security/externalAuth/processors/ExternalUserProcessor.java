package com.brirenex.jasperserver.api.security.externalAuth.processors;

/**
 * One step of the synchronization of an externally authenticated user.
 */
public interface ExternalUserProcessor {

    /**
     * Reads and writes the current thread's ProcessorData; an exception thrown here fails the
     * login.
     */
    void process();
}
