/*
 * Exercises the export/import command end to end on a Spring context built from the command's own
 * wiring, with a new context for each test. exportServer adds a small sample on top of the
 * start-up data and runs an export into a temporary folder. The tests then parse the written
 * index.xml with dom4j and read the serialized resources back. importInto runs an import from a
 * folder and captures what the command prints, so warnings can be matched. The upgrade tests
 * import a prepared export from the test classpath with --upgrade and check where users, roles,
 * folders, permissions and report jobs land.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobIdHolder;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.ObjectPermissionImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.export.ExportImportCommand;
import com.brirenex.jasperserver.export.modules.common.XMLEncoderSerializer;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.ji.report.options.engine.ReportOptionsJobPersistenceService;

/**
 * T11 and T12 through the command's wiring (the server's wiring plus the export/import wiring):
 * export of the start-up data, import into a fresh server, upgrade of an export made without
 * organizations into one organization, and the licence refusal of a new organization.
 */
public class ExportImportCommandTest {

    /**
     * JUnit creates a new temporary folder tree for each test and deletes it afterwards, so export
     * directories never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The current context. A test may replace it, and stop closes whichever context is current at
     * that point.
     */
    private ClassPathXmlApplicationContext server;

    @Before
    public void start() {
        // Built before each test from the command's wiring, the same wiring that
        // ExportImportCommand.run is later given.
        server = new ClassPathXmlApplicationContext(ExportImportCommand.WIRING);
    }

    @After
    public void stop() {
        server.close();
    }

    private <T> T bean(String name, Class<T> type) {
        return server.getBean(name, type);
    }

    /**
     * Takes a qualified name, user|organization as in joeuser|organization_1. The upgrade
     * assertions rely on it returning null when no such user exists.
     */
    private User user(String qualifiedName) {
        return bean("userAuthorityServiceTarget", UserAuthorityService.class).getUser(null, qualifiedName);
    }

    /**
     * Permissions are keyed by the repo: form of a URI, so a plain repository path is prefixed
     * here.
     */
    private List permissions(String uri) {
        return bean("objectPermissionServiceTarget", ObjectPermissionService.class).getObjectPermissionsForObject(null, "repo:" + uri);
    }

    /** The start-up data plus a report in organization_1's folder that refers to a file in /public, with a permission. */
    private File exportServer(String... options) throws Exception {
        // The report's reference to a resource in another folder lets the tests check that an
        // export follows references and that a prepended path rewrites them. The permission shows
        // a recipient carried together with its organization.
        RepositoryService repository = bean("repositoryService", RepositoryService.class);
        FileResourceImpl logo = new FileResourceImpl();
        logo.setURIString("/public/logo");
        repository.saveResource(null, logo);
        FileResourceImpl report = new FileResourceImpl();
        report.setURIString("/organizations/organization_1/reports/sales");
        report.setReferenceURI("/public/logo");
        repository.saveResource(null, report);
        ObjectPermissionImpl permission = new ObjectPermissionImpl();
        permission.setURI("repo:/organizations/organization_1/reports/sales");
        permission.setPermissionRecipient(user("joeuser|organization_1"));
        permission.setPermissionMask(1);
        bean("objectPermissionServiceTarget", ObjectPermissionService.class).putObjectPermission(null, permission);
        File dir = folder.newFolder();
        // The three fixed arguments come first and the caller's options follow. For the options
        // {--everything}, the array is export, --output-dir, the folder, --everything.
        String[] args = new String[options.length + 3];
        args[0] = "export";
        args[1] = "--output-dir";
        args[2] = dir.getPath();
        System.arraycopy(options, 0, args, 3, options.length);
        // Runs on this test's own context instead of building another one.
        ExportImportCommand.run(server, args);
        return dir;
    }

    private String importInto(File dir, String... options) {
        String[] args = new String[options.length + 3];
        args[0] = "import";
        args[1] = "--input-dir";
        args[2] = dir.getPath();
        System.arraycopy(options, 0, args, 3, options.length);
        // System.out is swapped for a buffer so the command's messages can be returned and
        // matched. The finally block restores the real stream even when the command throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ExportImportCommand.run(server, args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void exportWritesOrganizationsUsersRolesAndRepositoryWithIndex() throws Exception {
        // With --everything, the index lists three modules in this order: organizations, authority
        // and repository.
        File dir = exportServer("--everything");
        Element index = new SAXReader().read(new File(dir, "index.xml")).getRootElement();
        List modules = index.elements("module");
        assertEquals(3, modules.size());
        Element tenants = (Element) modules.get(0);
        assertEquals("organizations", tenants.attributeValue("id"));
        // The organizations module names the parent organizations first and organization_1 after
        // it, and each organization gets its own file under organizations/.
        assertEquals("organizations", ((Element) tenants.elements("tenant").get(0)).getText());
        assertEquals("organization_1", ((Element) tenants.elements("tenant").get(1)).getText());
        assertTrue(new File(dir, "organizations/organization_1.xml").isFile());

        Element authority = (Element) modules.get(1);
        // Four roles are exported. Users of an organization are written under
        // users/<organization>/ and carry a tenantId attribute in the index. superuser's file sits
        // directly under users/.
        assertEquals(4, authority.elements("role").size());
        Element jasperadmin = (Element) authority.elements("user").get(1);
        assertEquals("jasperadmin", jasperadmin.getText());
        assertEquals("organization_1", jasperadmin.attributeValue("tenantId"));
        assertTrue(new File(dir, "users/organization_1/jasperadmin.xml").isFile());
        assertTrue(new File(dir, "users/superuser.xml").isFile());
        assertTrue(new File(dir, "roles/ROLE_USER.xml").isFile());

        Element repository = (Element) modules.get(2);
        // The repository module starts at / and lists ten folders and two resources.
        assertEquals("/", ((Element) repository.elements("folder").get(0)).getText());
        assertEquals(10, repository.elements("folder").size());
        assertEquals(2, repository.elements("resource").size());
        // A resource file mirrors its repository path under resources/. Read back through the XML
        // serializer, it keeps the reference to /public/logo and names the permission recipient
        // together with its organization.
        FileInputStream in = new FileInputStream(new File(dir, "resources/organizations/organization_1/reports/sales.xml"));
        ResourceBean sales = (ResourceBean) new XMLEncoderSerializer().read(in);
        in.close();
        assertEquals("/public/logo", ((FileResourceImpl) sales.getResource()).getReferenceURI());
        assertEquals("joeuser", sales.getPermissions()[0].getRecipient().getRecipientName());
        assertEquals("organization_1", sales.getPermissions()[0].getRecipient().getTenantId());
    }

    @Test
    public void exportOptionsPickModulesAndReferencedResourcesFollow() throws Exception {
        // The options are --users without roles and --uris naming only the report, so two modules
        // are written. The authority module holds users and no roles. The repository module holds
        // the report and also the logo it refers to, which was not named, and lists no folders.
        File dir = exportServer("--users", "--uris", "/organizations/organization_1/reports/sales");
        Element index = new SAXReader().read(new File(dir, "index.xml")).getRootElement();
        List modules = index.elements("module");
        assertEquals(2, modules.size());
        // modules.get(0) is the authority module here, because no organizations module is written.
        assertEquals(0, ((Element) modules.get(0)).elements("role").size());
        assertEquals(3, ((Element) modules.get(0)).elements("user").size());
        List resources = ((Element) modules.get(1)).elements("resource");
        // The referenced logo is listed at index 1.
        assertEquals("/public/logo", ((Element) resources.get(1)).getText());
        assertEquals(0, ((Element) modules.get(1)).elements("folder").size());
    }

    @Test
    public void importIntoFreshServerSkipsRolesAndUpdatesUsersOnlyWithUpdate() throws Exception {
        File dir = exportServer("--everything");
        // Closes the context the export ran in and builds another from the same wiring for the
        // import to run against.
        server.close();
        server = new ClassPathXmlApplicationContext(ExportImportCommand.WIRING);
        // Changes joeuser's full name before the import, so the name shows whether an import
        // overwrote the user. It stays Changed after the plain import and becomes Joe User, from
        // the export, after --update.
        user("joeuser|organization_1").setFullName("Changed");

        // Without --update, existing organizations, roles and users are reported with WARNING
        // lines and skipped. The report, the logo and the report's permission for joeuser are
        // still in place afterwards.
        String printed = importInto(dir);
        assertTrue(printed.contains("WARNING: Organization organization_1 already exists, skipping."));
        assertTrue(printed.contains("WARNING: Role ROLE_USER already exists, skipping."));
        assertTrue(printed.contains("WARNING: User joeuser of tenant organization_1 already exists, skipping."));
        assertEquals("Changed", user("joeuser|organization_1").getFullName());
        FileResourceImpl sales = (FileResourceImpl) bean("repositoryService", RepositoryService.class)
                .getResource(null, "/organizations/organization_1/reports/sales");
        assertEquals("/public/logo", sales.getReferenceURI());
        assertNotNull(bean("repositoryService", RepositoryService.class).getResource(null, "/public/logo"));
        List permissions = permissions("/organizations/organization_1/reports/sales");
        assertEquals(1, permissions.size());
        assertEquals("joeuser", ((User) ((ObjectPermission) permissions.get(0)).getPermissionRecipient()).getUsername());

        // With --update, the existing user is overwritten and a line reports it.
        printed = importInto(dir, "--update");
        assertTrue(printed.contains("Updated user joeuser of tenant organization_1"));
        assertEquals("Joe User", user("joeuser|organization_1").getFullName());

        // under a prepended path the reference points at the resource imported with it
        importInto(dir, "--prepend-path", "/imported");
        // The prefix applies to resources as well as references: both the report and the logo it
        // refers to are found under /imported.
        sales = (FileResourceImpl) bean("repositoryService", RepositoryService.class)
                .getResource(null, "/imported/organizations/organization_1/reports/sales");
        assertEquals("/imported/public/logo", sales.getReferenceURI());
        assertNotNull(bean("repositoryService", RepositoryService.class).getResource(null, "/imported/public/logo"));
    }

    /**
     * Creates organization_2 under organizations in two steps: the tenant record through the
     * tenant service, and its repository folder through the repository service. This gives the
     * upgrade an existing target organization.
     */
    private void addOrganization2() {
        TenantImpl tenant = new TenantImpl();
        tenant.setId("organization_2");
        tenant.setParentId("organizations");
        tenant.setTenantFolderUri("/organizations/organization_2");
        tenant.setTenantUri("/organization_2");
        bean("tenantServiceTarget", TenantService.class).putTenant(null, tenant);
        FolderImpl orgFolder = new FolderImpl();
        orgFolder.setURIString("/organizations/organization_2");
        bean("repositoryService", RepositoryService.class).saveFolder(null, orgFolder);
    }

    @Test
    public void upgradeMovesEverythingButRootIntoTheOrganizationArgument() throws Exception {
        // organization_2 must exist before the import; the next test shows a new organization
        // being refused.
        addOrganization2();
        // The prepared export lies on the test classpath, and its index.xml is looked up only to
        // find the directory that holds it.
        File dir = new File(getClass().getResource("/upgrade-export/index.xml").toURI()).getParentFile();
        importInto(dir, "--upgrade", "--organization", "organization_2");

        UserAuthorityService users = bean("userAuthorityServiceTarget", UserAuthorityService.class);
        // ROLE_SALES is moved into organization_2 while ROLE_USER is not. anna keeps two roles,
        // and superuser stays out of the organization.
        Role sales = users.getRole(null, "ROLE_SALES|organization_2");
        assertNotNull(sales);
        assertNull(users.getRole(null, "ROLE_USER|organization_2"));
        assertEquals(2, user("anna|organization_2").getRoles().size());
        assertNull(user("superuser|organization_2"));

        RepositoryService repository = bean("repositoryService", RepositoryService.class);
        // Repository content moves under the organization's folder and keeps its labels.
        assertNotNull(repository.getResource(null, "/organizations/organization_2/reports/r1"));
        assertEquals("Reports", repository.getFolder(null, "/organizations/organization_2/reports").getLabel());
        // the slip: the permission names the role moved into organization_2
        List permissions = permissions("/organizations/organization_2/reports");
        assertEquals(1, permissions.size());
        assertEquals("organization_2", ((Role) ((ObjectPermission) permissions.get(0)).getPermissionRecipient()).getTenantId());
        // The export's /public folder does not take the organization's public path. It lands at
        // public_IMPORTED/public, and its permission goes with it.
        assertTrue(repository.folderExists(null, "/organizations/organization_2/public_IMPORTED/public"));
        assertFalse(repository.folderExists(null, "/organizations/organization_2/public"));
        // the moved folder keeps its permission (ROLE_USER, read) at the new path
        assertEquals(1, permissions("/organizations/organization_2/public_IMPORTED/public").size());
        assertEquals(0, permissions("/organizations/organization_2/public").size());

        // Job 1 follows the moved data: its owner gains the |organization_2 qualifier, and both
        // its report URI and its output folder gain the /organizations/organization_2 prefix.
        ReportJob job = bean("reportJobsPersistenceServiceTarget", ReportOptionsJobPersistenceService.class)
                .loadJob(null, new ReportJobIdHolder(1));
        assertEquals("anna|organization_2", job.getUsername());
        assertEquals("/organizations/organization_2/reports/r1", job.getSource().getReportUnitURI());
        assertEquals("/organizations/organization_2/reports", job.getContentRepositoryDestination().getFolderURI());
        // the superuser stays at the root and keeps its job
        assertEquals("superuser", bean("reportJobsPersistenceServiceTarget", ReportOptionsJobPersistenceService.class)
                .loadJob(null, new ReportJobIdHolder(2)).getUsername());
    }

    @Test
    public void upgradeIntoNewOrganizationMeetsTheLicenceGate() throws Exception {
        File dir = new File(getClass().getResource("/upgrade-export/index.xml").toURI()).getParentFile();
        // acme does not exist, so importing into it needs a new organization. The authority import
        // stops with a WARNING line and none of it is kept: there is no acme organization and no
        // anna in it.
        String printed = importInto(dir, "--upgrade", "--organization", "acme", "--organization-label", "Acme");
        assertTrue(printed.contains("WARNING: Import of authority stopped: The multi-tenancy feature is not licensed."));
        assertNull(bean("tenantServiceTarget", TenantService.class).getTenant(null, "acme"));
        assertNull(user("anna|acme"));
    }
}
