package com.brirenex.jasperserver.multipleTenancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.ji.license.LicenseBean;

/**
 * T3: organizations are created, updated and deleted through MultiTenancyService.executeCommand;
 * without a licence each of these writes stops at the licence gate.
 */
public class MultiTenancyFacadeServiceTest extends MultiTenancyWiringSupport {

    private static final String LICENCE_MESSAGE = LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.multitenancy")
            + LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support");

    private void assertRefused(MultiTenancyService.Command command) {
        try {
            bean("multiTenancyService", MultiTenancyService.class).executeCommand(command);
            fail("the licence gate let a write through");
        } catch (JSException e) {
            assertEquals(LICENCE_MESSAGE, e.getMessage());
        }
    }

    @Test
    public void organizationWritesStopAtTheLicenceGate() {
        login("superuser", "superuser");
        final Tenant newOrg = new TenantImpl();
        newOrg.setId("acme");
        newOrg.setAlias("acme");
        newOrg.setTenantName("Acme");
        newOrg.setParentId("organizations");
        assertRefused(new MultiTenancyService.Command() {
            public Object execute(MultiTenancyService.ServiceOperations ops) {
                return ops.createTenant(null, newOrg, true);
            }
        });
        assertNull(bean("tenantServiceTarget", TenantService.class).getTenant(null, "acme"));

        final Tenant changed = new TenantImpl();
        changed.setId("organization_1");
        changed.setTenantName("Renamed");
        assertRefused(new MultiTenancyService.Command() {
            public Object execute(MultiTenancyService.ServiceOperations ops) {
                return ops.updateTenant(null, changed);
            }
        });
        assertEquals("Organization", bean("tenantServiceTarget", TenantService.class).getTenant(null, "organization_1").getTenantName());

        assertRefused(new MultiTenancyService.Command() {
            public Object execute(MultiTenancyService.ServiceOperations ops) {
                ops.deleteTenant(null, "organization_2");
                return null;
            }
        });
    }
}
