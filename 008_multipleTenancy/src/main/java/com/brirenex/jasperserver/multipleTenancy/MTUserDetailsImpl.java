/*
 * User details that add a tenant list, exposed as the tenant path, to the authorities and user
 * name held by the superclass.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.service.impl.UserDetailsServiceImpl;

import java.util.List;

import org.springframework.security.GrantedAuthority;

public class MTUserDetailsImpl extends UserDetailsServiceImpl.UserDetailsImpl implements MTUserDetails {

	private List<TenantInfo> tenantList;
	
	public MTUserDetailsImpl(GrantedAuthority[] authorities, String username,
			List<TenantInfo> tenantList) {
		super(authorities, username);
		// The list is stored as passed without a copy, so later changes by the caller show through
		// getTenantPath.
		this.tenantList = tenantList;
	}

	public List<TenantInfo> getTenantPath() {
		return tenantList;
	}
	
	public void setTenantPath(List<TenantInfo> tenantList){
	    this.tenantList = tenantList;
	}
	
}
