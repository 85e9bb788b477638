/*
 * Drives organization and user writes through MultiTenancyService.executeCommand with commands
 * written as anonymous classes, and compares a text snapshot of stored organizations, folders and
 * permissions before and after each refused write. The snapshot reads through the beans named
 * tenantServiceTarget and objectPermissionServiceTarget, so it sees what is stored rather than the
 * decorated view.
 */
package com.brirenex.jasperserver.multipleTenancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.ji.license.LicenseBean;

/**
 * T3: organizations are created, updated and deleted through MultiTenancyService.executeCommand;
 * without a licence each of these writes stops at the licence gate, and a refused write is rolled
 * back.
 */
public class MultiTenancyFacadeServiceTest extends MultiTenancyWiringSupport {

    /**
     * The expected message is the two licence resource strings joined with nothing between, and
     * assertRefused demands an exact match rather than a prefix.
     */
    private static final String LICENCE_MESSAGE = LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.multitenancy")
            + LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support");

    private void assertRefused(MultiTenancyService.Command command) {
        // fail raises AssertionError, which is not a JSException, so a command that runs through
        // ends the test.
        try {
            bean("multiTenancyService", MultiTenancyService.class).executeCommand(command);
            fail("the licence gate let a write through");
        } catch (JSException e) {
            assertEquals(LICENCE_MESSAGE, e.getMessage());
        }
    }

    /** The organizations, the folders a create or delete touches, and all permissions. */
    private String state() {
        // The snapshot text lists organization ids, then true or false for each folder, then
        // permission URIs, all separated by spaces. Right after setup the folder part reads false
        // false true, since only organization_2's folder exists; leftovers of a half-done create
        // or delete would change it.
        StringBuilder state = new StringBuilder();
        for (Object tenant : bean("tenantServiceTarget", TenantService.class).getAllSubTenantList(null, "organizations")) {
            state.append(((Tenant) tenant).getId()).append(' ');
        }
        for (String folder : new String[] {"/organizations/acme", "/organizations/acme/organizations/org_template",
                "/organizations/organization_2"}) {
            state.append(bean("repositoryService", RepositoryService.class).folderExists(null, folder)).append(' ');
        }
        for (Object permission : bean("objectPermissionServiceTarget", ObjectPermissionService.class).getObjectPermissionsForRecipient(null, null)) {
            state.append(((ObjectPermission) permission).getURI()).append(' ');
        }
        return state.toString();
    }

    @Test
    public void organizationWritesStopAtTheLicenceGate() {
        login("superuser", "superuser");
        // Taken after login and before any write, so each later comparison measures only what the
        // refused commands left behind.
        String before = state();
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
        // Checked on the target, past any filtering by the gate, so a stored acme would be seen.
        assertNull(bean("tenantServiceTarget", TenantService.class).getTenant(null, "acme"));
        assertEquals(before, state());

        final Tenant changed = new TenantImpl();
        changed.setId("organization_1");
        changed.setTenantName("Renamed");
        assertRefused(new MultiTenancyService.Command() {
            public Object execute(MultiTenancyService.ServiceOperations ops) {
                return ops.updateTenant(null, changed);
            }
        });
        // Start-up data names organization_1 Organization, and the name must be unchanged after
        // the refused update.
        assertEquals("Organization", bean("tenantServiceTarget", TenantService.class).getTenant(null, "organization_1").getTenantName());

        assertRefused(new MultiTenancyService.Command() {
            public Object execute(MultiTenancyService.ServiceOperations ops) {
                ops.deleteTenant(null, "organization_2");
                return null;
            }
        });
        // organization_2 and its folder must still be there after the refused delete, with nothing
        // else changed.
        assertEquals(before, state());
    }

    @Test
    public void writeThatSucceedsStays() {
        final UserImpl user = new UserImpl();
        user.setUsername("clerk");
        user.setTenantId("organization_1");
        RoleImpl role = new RoleImpl();
        role.setRoleName("ROLE_CLERK");
        role.setTenantId("organization_1");
        // ROLE_CLERK is new and attached only to the user, so the test expects createUser to store
        // the role as well.
        user.addRole(role);
        bean("multiTenancyService", MultiTenancyService.class).executeCommand(new MultiTenancyService.Command() {
            public Object execute(MultiTenancyService.ServiceOperations ops) {
                ops.createUser(null, user);
                return null;
            }
        });
        // Both lookups go to the undecorated target with the organization id given explicitly.
        MTUserAuthorityService users = bean("userAuthorityServiceTarget", MTUserAuthorityService.class);
        assertNotNull(users.getUser(null, "clerk", "organization_1"));
        assertNotNull(users.getRole(null, "ROLE_CLERK", "organization_1"));
    }
}
