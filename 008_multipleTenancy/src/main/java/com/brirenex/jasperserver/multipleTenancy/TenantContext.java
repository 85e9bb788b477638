/*
 * Holds the organization that a multi-tenancy operation runs under, or null when there is none;
 * hasOrganization and toString both branch on that null.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

public class TenantContext implements MultiTenancyContext {

    private final Tenant tenant;

    public TenantContext(Tenant tenant) {
        this.tenant = tenant;
    }

    public boolean hasOrganization() {
        return tenant != null;
    }
    
    public Tenant getOrganization()
    {
    	return tenant;
    }

    @Override
    public String toString() {
        String desc = "Multitenancy context: ";
        if (tenant == null) {
            desc += "no tenant";
        } else {
            desc += "organization " + tenant.getId();
        }
        return desc;
    }
}
