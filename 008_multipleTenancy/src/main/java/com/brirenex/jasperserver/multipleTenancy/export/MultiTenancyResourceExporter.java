/*
 * Exports an external resource reference by queueing the referenced resource for export and
 * returning a bean that keeps the full reference URI.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.repository.ResourceExporter;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;

public class MultiTenancyResourceExporter extends ResourceExporter {

    protected ResourceReferenceBean handleExternalReference(ResourceReference reference) {
    	String uri = reference.getReferenceURI();
        // for domain queries, uri ends in ".../_files/domainQuery.xml"
        String endPattern = "_files/domainQuery.xml";
     	if (uri.endsWith(endPattern)) {
     		// Removes the suffix so the owning resource is queued, e.g.
     		// "/r/q_files/domainQuery.xml" queues "/r/q", while the bean still gets the unstripped
     		// URI.
     		queueResource(uri.substring(0, uri.length() - endPattern.length()));
     	} else queueResource(uri);
        return new ResourceReferenceBean(uri);
    }
}
