/*
 * Exports the tenant tree breadth first, starting from the root tenant named by the multi-tenancy
 * configuration. process creates the tenants directory and exports the root. It then drains the
 * inherited tenantIdQueue, exporting the sub-tenants of each id taken from it. If the root tenant
 * is missing, only a message is logged and no tenant is exported.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.export.modules.mt.TenantExporter;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import java.util.Iterator;
import java.util.List;

public class MultiTenancyTenantExporter extends TenantExporter {
	/**
	 * This field holds its own configuration, and getConfiguration and setConfiguration here read
	 * and write it.
	 */
	private Configuration configuration;
	
	protected String getRootTenantId() {
		return getMultiTenancyConfiguration().getRootTenantId();
	}
	
	protected MultiTenancyConfiguration getMultiTenancyConfiguration() {
		return configuration.getMultiTenancyConfiguration();
	}
	
	public void process() {
		mkdir(configuration.getTenantsDirectory());
		String rootTenantId = configuration.getMultiTenancyConfiguration().getRootTenantId();
		Tenant rootTenant = getTenantService().getTenant(executionContext, rootTenantId);
		if (rootTenant == null) {
			commandOut.info("Root tenant \"" + rootTenantId + "\" not found, skipping tenants");
		} else {			
			process(rootTenant);
            while (!tenantIdQueue.isEmpty()) {
            	String tenantId = (String) tenantIdQueue.poll();
                processSubTenants(tenantId);
            }
        }
	}
	
	protected void processSubTenants(String tenantId) {
		// The sub-tenant list comes from the tenant service of this class's configuration, while
		// process uses the inherited getTenantService.
		List subTenants = getConfiguration().getTenantService().getSubTenantList(executionContext, tenantId);
		for (Iterator it = subTenants.iterator(); it.hasNext(); ) {
			Tenant subTenant = (Tenant) it.next();
			process(subTenant);
		}
	}

	public Configuration getConfiguration() {
		return configuration;
	}
	
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}
	
}
