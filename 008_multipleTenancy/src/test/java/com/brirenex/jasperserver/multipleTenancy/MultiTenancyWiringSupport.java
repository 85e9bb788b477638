/*
 * Base for the multi-tenancy tests: each test gets a fresh Spring context from the files named by
 * wiring(), extra organizations written straight to the target services, and a login helper that
 * puts the authenticated user into the thread's security context. closeWiring undoes both the
 * login and the context after each test.
 */
package com.brirenex.jasperserver.multipleTenancy;

import org.junit.After;
import org.junit.Before;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

/**
 * Loads the server's wiring with its start-up data, adds a second organization
 * (organization_2) and a sub-organization of organization_1 (sub1), and logs users in through
 * the wiring's authentication manager.
 */
public abstract class MultiTenancyWiringSupport {

    /**
     * Recreated before each test, so data written by one test never reaches the next.
     */
    protected ClassPathXmlApplicationContext context;

    @Before
    public void loadWiring() {
        context = new ClassPathXmlApplicationContext(wiring());
        // The parent must exist first: sub1 sits under organization_1, which comes from the
        // start-up data.
        addOrganization("organization_2", "organizations", "/organizations/organization_2", "/organization_2");
        addOrganization("sub1", "organization_1", "/organizations/organization_1/organizations/sub1", "/organization_1/sub1");
    }

    /**
     * Subclasses may override this to load other or extra wiring files.
     */
    protected String[] wiring() {
        return new String[] {"applicationContext-multiTenancy.xml"};
    }

    @After
    public void closeWiring() {
        // Cleared before closing, so a login stored in this thread's security context does not
        // carry into the next test.
        SecurityContextHolder.clearContext();
        context.close();
    }

    protected <T> T bean(String name, Class<T> type) {
        return context.getBean(name, type);
    }

    private void addOrganization(String id, String parentId, String folderUri, String tenantUri) {
        TenantImpl tenant = new TenantImpl();
        tenant.setId(id);
        tenant.setAlias(id);
        tenant.setTenantName(id);
        tenant.setParentId(parentId);
        tenant.setTenantFolderUri(folderUri);
        tenant.setTenantUri(tenantUri);
        // Written through tenantServiceTarget, which the licence tests show is not gated, so setup
        // works even where the decorated tenantService refuses writes.
        bean("tenantServiceTarget", TenantService.class).putTenant(null, tenant);
        RepositoryService repository = bean("repositoryService", RepositoryService.class);
        // The parent folder is the URI up to its last slash: for sub1,
        // /organizations/organization_1/organizations, saved only when it does not exist yet.
        String parentFolder = folderUri.substring(0, folderUri.lastIndexOf('/'));
        if (!repository.folderExists(null, parentFolder)) {
            FolderImpl folder = new FolderImpl();
            folder.setURIString(parentFolder);
            repository.saveFolder(null, folder);
        }
        FolderImpl folder = new FolderImpl();
        folder.setURIString(folderUri);
        repository.saveFolder(null, folder);
        // Every added organization gets a jasperadmin with a fixed password and the administrator
        // and user roles taken from the wiring.
        UserImpl admin = new UserImpl();
        admin.setUsername("jasperadmin");
        admin.setPassword("secret");
        admin.setTenantId(id);
        admin.setEnabled(true);
        admin.addRole(bean("roleAdministrator", Role.class));
        admin.addRole(bean("roleUser", Role.class));
        bean("userAuthorityServiceTarget", MTUserAuthorityService.class).putUser(null, admin);
    }

    protected Authentication login(String qualifiedName, String password) {
        // A failed login throws from authenticate, so the security context is only set for a
        // successful one.
        Authentication auth = bean("authenticationManager", AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken(qualifiedName, password));
        SecurityContextHolder.getContext().setAuthentication(auth);
        return auth;
    }
}
