package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

/**
 * Defines part of Multi Tenancy Context
 * 
 */
public interface MultiTenancyContext {
	/**
	 * A context may wrap a tenant lookup that found nothing. Check this before relying on
	 * getOrganization.
	 */
	boolean hasOrganization();
	
	Tenant getOrganization();
}
