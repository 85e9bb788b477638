/*
 * Exports tenants, starting from a root tenant and walking down the tenant tree. process takes the
 * root tenant id from the rootTenant field, or from the configured root id when that field is
 * null, and writes that tenant. It then keeps polling tenantIdQueue and processing the direct
 * subtenants of each polled id until the queue is empty.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.export.modules.mt.TenantExporter;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.war.themes.TenantNotFoundException;

import java.util.Iterator;
import java.util.List;

public class MultiTenancyTenantExporter extends TenantExporter {
	private Configuration configuration;
	
	protected MultiTenancyConfiguration getMultiTenancyConfiguration() {
		return configuration.getMultiTenancyConfiguration();
	}

	protected boolean isToProcess() {
		// Tenants are processed when tenant export is requested or when a settings or attributes
		// export applies.
		return exportTenants || isExportAttributes();
	}

	@Override
	public void process() {
		// A settings or attributes export without a root tenant, when not exporting everything, is
		// left entirely to the base exporter.
		if (!exportEverything && isExportAttributes()) {
			super.process();
			return;
		}

		mkdir(configuration.getTenantsDirectory());
		String rootTenantId = rootTenant == null ? configuration.getMultiTenancyConfiguration().getRootTenantId() :
				rootTenant.getId();

		Tenant rootTenant = getTenantService().getTenant(executionContext, rootTenantId);

		// A missing root tenant is reported on the command output and then fails the export.
		if (rootTenant == null) {
			commandOut.info("Root tenant \"" + rootTenantId + "\" not found, skipping tenants");
			throw new TenantNotFoundException("Tenant: " + rootTenantId + " not found", null);
		}

		processTenant(rootTenant);

		// With skip-suborganizations, only the root tenant is exported.
		if (exportParams.hasParameter("skip-suborganizations")) return;

		while (!tenantIdQueue.isEmpty()) {
			String tenantId = tenantIdQueue.poll();
			processSubTenants(tenantId);
		}
	}

	private boolean isExportAttributes() {
		// Applies only when no root tenant is set and a settings or attributes parameter is
		// present.
		return rootTenant == null &&
				(hasParameter(includeSettingsArg) || hasParameter(includeAttributes));
	}

	protected void processSubTenants(String tenantId) {
		List subTenants = getConfiguration().getTenantService().getSubTenantList(executionContext, tenantId);
		for (Iterator it = subTenants.iterator(); it.hasNext(); ) {
			Tenant subTenant = (Tenant) it.next();
			processTenant(subTenant);
		}
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}
}
