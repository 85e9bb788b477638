/*
 * Carries a tenant's properties together with the number of its sub-tenants so the JSON builders
 * can show both; the constructor reads each property from the given tenant through its getter and
 * sets it on this TenantImpl.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;

public class TenantWrapper extends TenantImpl {

    /**
     * Callers set this from the batch count map, or pass 0 when no count is known.
     */
    private int subTenantsCount = 0;

    public TenantWrapper(Tenant tenant, int subTenantsCount){
        setId(tenant.getId());
        setTenantName(tenant.getTenantName());
        setAlias(tenant.getAlias());
        setParentId(tenant.getParentId());
        setTenantUri(tenant.getTenantUri());
        setTenantFolderUri(tenant.getTenantFolderUri());
        setTenantDesc(tenant.getTenantDesc());
        setTenantNote(tenant.getTenantNote());
        setAttributes(tenant.getAttributes());
        setTheme(tenant.getTheme());
        this.subTenantsCount = subTenantsCount;
    }

    public int getSubTenantsCount() {
        return subTenantsCount;
    }

    public void setSubTenantsCount(int subTenantsCount) {
        this.subTenantsCount = subTenantsCount;
    }
}
