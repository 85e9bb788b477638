/*
 * Checks the licence gate from both sides: writes through the decorated tenantService bean must
 * fail, and reads through it, and folder lists through repositoryService, come back cut down; the
 * bean tenantServiceTarget is read directly to show what is really stored.
 */
package com.brirenex.jasperserver.multipleTenancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

/**
 * T13: without a licence the organization writes of the decorated tenant service are refused
 * with the licence message, and the licence aspect cuts the organization and folder lists to
 * the root, the default organization and the template.
 */
public class LicenseGateTest extends MultiTenancyWiringSupport {

    @Test
    public void writesRefusedAndListsCut() {
        login("superuser", "superuser");
        TenantService tenantService = bean("tenantService", TenantService.class);
        TenantImpl tenant = new TenantImpl();
        tenant.setId("acme");
        tenant.setParentId("organizations");
        tenant.setTenantFolderUri("/organizations/acme");
        tenant.setTenantUri("/acme");
        // The loop index picks the write: 0 puts acme, 1 updates it, 2 deletes organization_2.
        // fail throws AssertionError, which the catch of JSException lets through, so a write that
        // passes ends the test.
        for (int write = 0; write < 3; write++) {
            try {
                if (write == 0) {
                    tenantService.putTenant(null, tenant);
                } else if (write == 1) {
                    tenantService.updateTenant(null, tenant);
                } else {
                    tenantService.deleteTenant(null, "organization_2");
                }
                fail("write " + write + " passed the licence gate");
            } catch (JSException e) {
                assertTrue(e.getMessage().startsWith("The multi-tenancy feature is not licensed."));
            }
        }
        // The undecorated target still holds two organizations under organizations, organization_1
        // and the organization_2 added in setup, so the refused put stored nothing.
        assertEquals(2, bean("tenantServiceTarget", TenantService.class).getSubTenantList(null, "organizations").size());

        // Through the gate only organization_1 remains.
        List organizations = tenantService.getSubTenantList(null, "organizations");
        assertEquals(1, organizations.size());
        assertEquals("organization_1", ((Tenant) organizations.get(0)).getId());

        // The folder of organization_2, made in setup, is left out; the other two come back in
        // this order.
        List folders = bean("repositoryService", RepositoryService.class).getSubFolders(null, "/organizations");
        assertEquals(2, folders.size());
        assertEquals("/organizations/org_template", ((Folder) folders.get(0)).getURIString());
        assertEquals("/organizations/organization_1", ((Folder) folders.get(1)).getURIString());
    }
}
