/*
 * Exposes a user's tenant path as a list of entries, each giving an ID, a label and a description.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;

import java.util.List;

@JasperServerAPI
public interface MTUserDetails {
	List<TenantInfo> getTenantPath();

	void setTenantPath(List<TenantInfo> tenantPath);
	
	public interface TenantInfo {
		String getId();
		
		String getLabel();
		
		String getDescription();
	}
}
