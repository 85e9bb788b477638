/*
 * Holds the two extra settings the multi-tenant authority exporter and importer need: the
 * multi-tenancy configuration that builds qualified names, and the name of the XML attribute that
 * carries a tenant id on index elements. Both are plain fields with no defaults.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.export.modules.auth.AuthorityModuleConfiguration;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

public class MultiTenancyAuthorityModuleConfiguration extends
		AuthorityModuleConfiguration {
	private MultiTenancyConfiguration multiTenancyConfiguration;
	private String tenantIdAttributeName;

	public MultiTenancyAuthorityModuleConfiguration() {
		super();
	}

	public MultiTenancyConfiguration getMultiTenancyConfiguration() {
		return multiTenancyConfiguration;
	}

	public void setMultiTenancyConfiguration(
			MultiTenancyConfiguration multiTenancyConfiguration) {
		this.multiTenancyConfiguration = multiTenancyConfiguration;
	}

	public String getTenantIdAttributeName() {
		return tenantIdAttributeName;
	}

	public void setTenantIdAttributeName(String tenantIdAttributeName) {
		this.tenantIdAttributeName = tenantIdAttributeName;
	}
	
}
