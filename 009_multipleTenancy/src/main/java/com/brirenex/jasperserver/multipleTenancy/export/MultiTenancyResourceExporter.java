/*
 * Adapts the repository resource export to a single tenant. After the base init it gives the root
 * tenant to the export filter and narrows the uris to export. Its overrides turn access failures
 * into warnings, recorded in notAccessibleResources, instead of stopping the export. A domain
 * query reference under a _files folder is exported through its containing resource.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.ExporterModuleContext;
import com.brirenex.jasperserver.export.modules.repository.ResourceExporter;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;

import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.security.access.AccessDeniedException;

public class MultiTenancyResourceExporter extends ResourceExporter {

	private String publicFolderUri;

	@Override
	public void init(ExporterModuleContext moduleContext) {
		super.init(moduleContext);
		// Without a root tenant the base settings stay as they are. The cast below needs
		// exportFilter to be a MultiTenancyRepositoryExportFilter.
		if (rootTenant == null) return;

		((MultiTenancyRepositoryExportFilter) exportFilter).setRootTenant(rootTenant);

		if (exportEverything) {
			// Exporting everything for a tenant means exporting its folder tree, which replaces
			// any uris that were requested.
			uris = Collections.singleton(rootTenant.getTenantFolderUri());
		} else if (uris != null) {
			for (Iterator<String> i = uris.iterator(); i.hasNext();) {
				String u = i.next();
				// Requested uris that the filter excludes are removed through the iterator, which
				// avoids a concurrent modification error during the loop.
				if (exportFilter.excludeFolder(u, exportParams)) {
					i.remove();
				}
			}
		}
	}

	protected ResourceReferenceBean handleExternalReference(ResourceReference reference) {
		String uri = reference.getReferenceURI();
		String endPattern = "_files/domainQuery.xml";
		String uriToExport = uri;
		// For /x/dom_files/domainQuery.xml the exported uri becomes /x/dom, while the returned
		// bean still points at the full original uri.
		if (uri.endsWith(endPattern)) {
			int len = uri.length()-endPattern.length();
			uriToExport = uri.substring(0, len);
		}
		handleExternalReferenceUri(uriToExport);
        return new ResourceReferenceBean(uri);
    }

	@Override
	protected boolean exportFolder(Folder folder) {
		try {
			return super.exportFolder(folder);
		} catch (AccessDeniedException e) {
			commandOut.warn("Access denied for " + folder.getURIString());
			notAccessibleResources.add(folder.getURIString());
			return false;
		}
	}

	@Override
	protected boolean exportResource(ResourceLookup resource) {
		try {
			return super.exportResource(resource);
		} catch (Exception e) {
			// Only a root cause of MTResourceNotVisibleException becomes a warning; any other
			// failure is rethrown wrapped.
			if (ExceptionUtils.getRootCause(e) instanceof MTResourceNotVisibleException) {
				notAccessibleResources.add(resource.getURIString());
				commandOut.warn("Resource is not visible in organization context. Path: " + resource.getURIString());
				return false;
			}
			throw new JSExceptionWrapper(e);
		}
	}

	public void setPublicFolderUri(String publicFolderUri) {
		this.publicFolderUri = publicFolderUri;
	}
}
