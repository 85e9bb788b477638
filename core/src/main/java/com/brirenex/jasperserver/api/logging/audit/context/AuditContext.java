package com.brirenex.jasperserver.api.logging.audit.context;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/**
 * Opens, fills and closes the audit events of the current thread.
 */
public interface AuditContext {

    interface AuditContextCallback {
        void execute();
    }

    interface AuditContextCallbackWithEvent {
        void execute(AuditEvent auditEvent);
    }

    /**
     * Runs the callback with no event attached.
     */
    void doInAuditContext(AuditContextCallback callback);

    /** Runs the callback with the open event of the given type, if there is one. */
    void doInAuditContext(String auditEventType, AuditContextCallbackWithEvent callback);

    /**
     * Opens a new event of the given type for the current thread; it stays open until
     * closeAuditEvent.
     */
    AuditEvent createAuditEvent(String auditEventType);

    void addPropertyToAuditEvent(String propertyType, Object property, AuditEvent auditEvent);

    /**
     * After closing, the event is no longer found by doInAuditContext.
     */
    void closeAuditEvent(AuditEvent auditEvent);
}
