package com.brirenex.ji.logging.audit.custom;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/**
 * Records the saving of an ad hoc view as an audit event with the view's URI as the user sees it.
 */
public class AdHocEditingAuditEventListener {

    private AuditContext auditContext;

    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    /**
     * Creates, fills and closes the event within one audit context callback. The stored URI goes
     * through getExternalUri, which subclasses can override.
     */
    public void viewSaved(final String internalUri) {
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                AuditEvent event = auditContext.createAuditEvent("saveAdHocView");
                event.setResourceUri(getExternalUri(internalUri));
                auditContext.closeAuditEvent(event);
            }
        });
    }

    protected String getExternalUri(String internalUri) {
        return internalUri;
    }
}
