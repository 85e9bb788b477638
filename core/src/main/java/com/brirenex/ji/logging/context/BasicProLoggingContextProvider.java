/*
 * Passes each audit event to processAuditEvent, which does nothing here and which subclasses can
 * override.
 */
package com.brirenex.ji.logging.context;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/**
 * Prepares audit events before they are stored.
 */
public class BasicProLoggingContextProvider {

    public void saveAuditEvent(AuditEvent auditEvent) {
        processAuditEvent(auditEvent);
    }

    protected void processAuditEvent(AuditEvent auditEvent) {
    }
}
