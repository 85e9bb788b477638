package com.brirenex.jasperserver.export.modules.repository;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;

/**
 * Exports repository resources; resources referred to from outside the exported folders are
 * queued to be exported too.
 */
public class ResourceExporter extends BaseExporterModule {

    protected final Queue<String> resourceQueue = new LinkedList<String>();
    protected final Set<String> queuedURIs = new LinkedHashSet<String>();

    protected void queueResource(String uri) {
        if (queuedURIs.add(uri)) {
            resourceQueue.add(uri);
        }
    }

    protected ResourceReferenceBean handleExternalReference(ResourceReference reference) {
        String uri = reference.getReferenceURI();
        queueResource(uri);
        return new ResourceReferenceBean(uri);
    }
}
