/*
 * Tests that drive the server's hooks through the wired beans and check the URIs they see or
 * write. Thumbnails are stored under the owner's organization and are found by that organization's
 * users only. Saved report options land under the saver's organization and get one permission for
 * the saver, except while the upgrade flag is set; the path transformer turns stored URIs back
 * into external ones. Audit events, role access URIs, menu flags, theme propagation and the bean
 * method executor are each checked with the logins they need. The executor must refuse a user of
 * another organization and an interface with no mapped bean.
 */
package com.brirenex.jasperserver.multipleTenancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.security.AccessDeniedException;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.UpgradeRunMonitor;
import com.brirenex.jasperserver.api.logging.audit.context.InMemoryAuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.security.JasperServerPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.war.common.RoleAccessUris;
import com.brirenex.ji.logging.audit.custom.AdHocEditingAuditEventListener;
import com.brirenex.ji.logging.context.BasicProLoggingContextProvider;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsFacade;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;

/**
 * T5: the server's hooks through the wiring: thumbnails, report options, audit events, role
 * access and menus, themes and the bean method executor see organization-aware URIs.
 */
public class ServerHooksTest extends MultiTenancyWiringSupport {

    /**
     * Reads through the target service, not the secured one, by user name and organization id.
     */
    private User user(String name, String organization) {
        return bean("userAuthorityServiceTarget", MTUserAuthorityService.class).getUser(null, name, organization);
    }

    @Test
    public void thumbnailsKeptInTheUsersOrganization() {
        login("superuser", "superuser");
        MTReportThumbnailService thumbnails = bean("reportThumbnailService", MTReportThumbnailService.class);
        Resource report = new ResourceImpl();
        report.setURIString("/reports/sales");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A single byte, so read() on the returned stream gives 7 when the thumbnail is found.
        image.write(7);
        // Saving rewrites the passed report's URI in place to the full organization_1 path, as the
        // next assertion checks.
        thumbnails.saveReportThumbnail(image, user("jasperadmin", "organization_1"), report);
        assertEquals("/organizations/organization_1/reports/sales", report.getURIString());
        assertEquals(7, thumbnails.getReportThumbnail(user("jasperadmin", "organization_1"), "/reports/sales").read());
        Resource sameReport = new ResourceImpl();
        sameReport.setURIString("/reports/sales");
        assertEquals(7, thumbnails.getReportThumbnail(user("jasperadmin", "organization_1"), sameReport).read());
        // The same relative URI gives nothing for organization_2's user, and the service leaves no
        // context on the thread.
        assertNull(thumbnails.getReportThumbnail(user("jasperadmin", "organization_2"), "/reports/sales"));
        assertNull(bean("threadMultiTenancyContextProvider", ThreadMultiTenancyContextProvider.class).getContext());
    }

    @Test
    public void savedReportOptionsGrantTheSaversPermissions() {
        login("jasperadmin|organization_1", "jasperadmin");
        ReportOptionsFacade facade = bean("reportOptionsFacade", ReportOptionsFacade.class);
        ReportOptions options = new ReportOptions();
        options.setURIString("/reports/sales_options");
        // The options object keeps its relative URI, while the resource is stored under
        // organization_1's path.
        facade.saveReportOptions(null, options);
        assertEquals("/reports/sales_options", options.getURIString());
        assertNotNull(bean("repositoryService", RepositoryService.class).getResource(null, "/organizations/organization_1/reports/sales_options"));
        ObjectPermissionService permissions = bean("objectPermissionServiceTarget", ObjectPermissionService.class);
        List granted = permissions.getObjectPermissionsForObject(null, "repo:/organizations/organization_1/reports/sales_options");
        // Exactly one entry: read/write/delete for the saving user.
        assertEquals(1, granted.size());
        ObjectPermission permission = (ObjectPermission) granted.get(0);
        assertEquals(JasperServerPermission.READ_WRITE_DELETE.getMask(), permission.getPermissionMask());
        assertEquals("jasperadmin", ((User) permission.getPermissionRecipient()).getUsername());

        // The upgrade flag is a static setting, so finally clears it even if saving fails; while
        // it is set, saving grants no permissions.
        UpgradeRunMonitor.setUpgradeRun(true);
        try {
            options.setURIString("/reports/upgraded_options");
            facade.saveReportOptions(null, options);
        } finally {
            UpgradeRunMonitor.setUpgradeRun(false);
        }
        assertTrue(permissions.getObjectPermissionsForObject(null, "repo:/organizations/organization_1/reports/upgraded_options").isEmpty());

        ReportOptionsLookup found = new ReportOptionsLookup();
        found.setURIString("/organizations/organization_1/reports/sales_options");
        found.setReportURI("/organizations/organization_1/reports/sales");
        // TO_EXTERNAL strips the organization prefix from both the options URI and the report URI
        // it points to.
        bean("objectPathTransformer", ObjectPathTransformer.class).transform(found, TransformationDirection.TO_EXTERNAL);
        assertEquals("/reports/sales_options", found.getURIString());
        assertEquals("/reports/sales", found.getReportURI());
    }

    @Test
    public void auditEventsCarryOrganizationUris() {
        login("jasperadmin|organization_1", "jasperadmin");
        AuditEvent run = new AuditEvent("runReport");
        run.setResourceUri("/reports/sales");
        AuditEvent other = new AuditEvent("login");
        other.setResourceUri("/reports/sales");
        BasicProLoggingContextProvider logging = bean("loggingContextProvider", BasicProLoggingContextProvider.class);
        // Only the runReport event's URI gets the organization prefix; the login event keeps its
        // relative URI.
        logging.saveAuditEvent(run);
        logging.saveAuditEvent(other);
        assertEquals("/organizations/organization_1/reports/sales", run.getResourceUri());
        assertEquals("/reports/sales", other.getResourceUri());

        bean("adHocEditingAuditEventListener", AdHocEditingAuditEventListener.class).viewSaved("/organizations/organization_1/adhoc/view");
        List<AuditEvent> closed = bean("auditContext", InMemoryAuditContext.class).getClosedEvents();
        // viewSaved closes a saveAdHocView event, the last one in the audit context, whose URI has
        // lost the organization prefix.
        assertEquals("saveAdHocView", closed.get(closed.size() - 1).getEventType());
        assertEquals("/adhoc/view", closed.get(closed.size() - 1).getResourceUri());
    }

    @Test
    public void roleAccessAndMenusOfTheOrganization() {
        login("jasperadmin|organization_1", "jasperadmin");
        RoleAccessUris administrators = new RoleAccessUris();
        administrators.setRoleName("ROLE_ADMINISTRATOR");
        administrators.setUris(Collections.singletonList("/organizations/organization_1/adhoc"));
        RoleAccessUris superusers = new RoleAccessUris();
        superusers.setRoleName("ROLE_SUPERUSER");
        superusers.setUris(Collections.singletonList("/organizations/organization_1/themes"));
        MTRoleAccessUrisResolver resolver = bean("roleAccessUrisResolver", MTRoleAccessUrisResolver.class);
        // The lists are given in full organization paths, while isAccessible is asked with
        // relative ones: /adhoc listed for administrators is open, /themes listed only for
        // superusers is closed, and /reports, listed for no role, is open.
        resolver.setRoleAccessUris(Arrays.asList(administrators, superusers));
        assertTrue(resolver.isAccessible("/adhoc"));
        assertFalse(resolver.isAccessible("/themes"));
        assertTrue(resolver.isAccessible("/reports"));

        MTNavigationActionModelSupport menus = bean("navigationActionModelSupport", MTNavigationActionModelSupport.class);
        // Expected menu flags for organization_1's administrator.
        assertFalse(menus.isAvailableProFeature("adhoc"));
        assertTrue(menus.isMainFeaturesDisabled());
        assertFalse(menus.showMTMenuItem());
        assertTrue(menus.isUsersExceeded());
        assertTrue(menus.banUserRole());
    }

    @Test
    public void themesAndBeanMethodsByOrganization() {
        TenantService tenants = bean("tenantServiceTarget", TenantService.class);
        MTThemePropagator themes = bean("mtThemePropagator", MTThemePropagator.class);
        // Done without a login: building organization_2's default theme creates its themes folder,
        // and propagating organization_1's active theme leaves sub1 on "default".
        themes.assembleDefaultTheme(null, "organization_2");
        assertTrue(bean("repositoryService", RepositoryService.class).folderExists(null, "/organizations/organization_2/themes"));
        themes.propagateActiveThemeChange(null, "organization_1");
        assertEquals("default", tenants.getTenant(null, "sub1").getTheme());

        login("jasperadmin|organization_1", "jasperadmin");
        BeanMethodExecutor executor = bean("beanMethodExecutor", BeanMethodExecutor.class);
        UserImpl ann = new UserImpl();
        ann.setUsername("ann");
        ann.setPassword("ann");
        ann.setTenantId("sub1");
        // Arguments are an execution context and the user; the executor picks the bean by the User
        // interface, and a user in sub1 is written.
        executor.executeMethodForInterface(User.class, new Object[] {new ExecutionContextImpl(), ann});
        assertNotNull(user("ann", "sub1"));
        ann.setTenantId("organization_2");
        try {
            executor.executeMethodForInterface(User.class, new Object[] {new ExecutionContextImpl(), ann});
            fail("a user of another organization was written");
        } catch (JSException e) {
            // The denial comes back as a JSException whose cause's cause is AccessDeniedException.
            assertTrue(e.getCause().getCause() instanceof AccessDeniedException);
        }
        try {
            executor.executeMethodForInterface(Tenant.class, new Object[] {new ExecutionContextImpl()});
            fail("an unmapped interface ran");
        } catch (JSException e) {
            // Tenant has no mapped bean, so the message starts with "No bean for interface".
            assertTrue(e.getMessage().startsWith("No bean for interface"));
        }
    }
}
