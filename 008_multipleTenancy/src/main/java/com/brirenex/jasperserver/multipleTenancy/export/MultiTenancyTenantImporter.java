/*
 * Tenant importer that adds nothing to the inherited TenantImporter.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.export.modules.mt.TenantImporter;

public class MultiTenancyTenantImporter extends TenantImporter {
	
}
