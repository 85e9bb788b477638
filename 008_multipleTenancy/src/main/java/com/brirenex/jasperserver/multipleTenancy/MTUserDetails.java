package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;

import java.util.List;

import org.springframework.security.userdetails.UserDetails;

/**
 * User details that also carry the user's tenant path.
 */
@JasperServerAPI
public interface MTUserDetails extends UserDetails {
	List<TenantInfo> getTenantPath();
	
	public interface TenantInfo {
		String getId();
		
		String getLabel();
		
		String getDescription();
	}
}
