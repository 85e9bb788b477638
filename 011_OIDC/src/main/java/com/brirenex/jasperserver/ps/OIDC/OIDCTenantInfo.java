/*
 * Immutable holder for one organization of a signed-in user's tenant path, serializable so it can
 * travel with the user's details. Its id, label and description are fixed at construction and are
 * not checked for null.
 */
package com.brirenex.jasperserver.ps.OIDC;

import com.brirenex.jasperserver.multipleTenancy.MTUserDetails;

import java.io.Serializable;

/**
 * <p>
 * For internal use.
 * One organization of a signed-in user's tenant path.
 **/
public class OIDCTenantInfo implements MTUserDetails.TenantInfo, Serializable {

	private final String id;
	private final String label;
	private final String description;

	public OIDCTenantInfo(String id, String label, String description) {
		this.id = id;
		this.label = label;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}
}
