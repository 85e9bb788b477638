/*
 * Rewrites the resource URI of selected audit events into internal repository form before they are
 * processed further. Only events whose type appears in the configured list are changed, using the
 * TO_INTERNAL transformation of the injected path transformer; null events and events without a
 * resource URI pass through unchanged.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.ji.logging.context.BasicProLoggingContextProvider;

import java.util.List;

public class MTLoggingContextProvider extends BasicProLoggingContextProvider{

    private List<String> auditEventTypesToFixUri;
    private MultiTenancyPathTransformer pathTransformer;

    public void setAuditEventTypesToFixUri(List<String> auditEventTypesToFixUri) {
        this.auditEventTypesToFixUri = auditEventTypesToFixUri;
    }

    public void setPathTransformer(MultiTenancyPathTransformer pathTransformer) {
        this.pathTransformer = pathTransformer;
    }

    @Override
    protected void processAuditEvent(AuditEvent auditEvent) {
        if (auditEvent == null) {
            return;
        }
        // The type list must be set before events arrive; List.contains compares types with
        // equals.
        if (auditEventTypesToFixUri.contains(auditEvent.getEventType())) {
            String resourceUri = auditEvent.getResourceUri();
            if (resourceUri != null) {
                PathTransformation pathTransformation = pathTransformer.getTransformation(TransformationDirection.TO_INTERNAL);
                auditEvent.setResourceUri(pathTransformation.transformPath(resourceUri));
            }
        }
    }

}
