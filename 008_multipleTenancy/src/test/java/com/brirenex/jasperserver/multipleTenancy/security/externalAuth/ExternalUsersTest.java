/*
 * Starts an in-process LDAP directory on a free loopback port and a named in-memory H2 database
 * once for the class. It fills them from external/users.ldif and external/users.sql and publishes
 * their URLs as system properties. The tests sign users in through the server's wiring in two
 * ways: the login helper inherited from the support class, or a POST to the external login filter.
 * They then check the user and organization held by the security context and the roles stored for
 * the user. Both servers are shared by every test, so data one test changes stays for the others.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.AuthenticationServiceException;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.DefaultExternalUserProcessor;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityServiceImpl;
import com.brirenex.jasperserver.multipleTenancy.MTUserDetails;
import com.brirenex.jasperserver.multipleTenancy.MTUserDetailsImpl;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyWiringSupport;
import com.brirenex.jasperserver.multipleTenancy.security.MTAcegiSecurityContextProvider;
import com.brirenex.jasperserver.multipleTenancy.security.externalAuth.db.MTExternalJDBCUserDetailsService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * T9/T10: users of the LDAP server (external/users.ldif, served in-process on a free port) and of
 * the external database (external/users.sql, embedded H2) log in through the server's wiring and
 * land in their organizations; a new organization meets the licence gate.
 */
public class ExternalUsersTest extends MultiTenancyWiringSupport {

    /**
     * Held statically so that stopServers can shut down the directory that startServers created.
     */
    private static InMemoryDirectoryServer ldap;

    @BeforeClass
    public static void startServers() throws Exception {
        // The directory serves the dc=example,dc=com base; port 0 lets the listener take any free
        // port, bound to the loopback address only.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // true clears the directory before the LDIF entries are added.
        ldap.importFromLDIF(true, "external/users.ldif");
        ldap.startListening();
        // This must follow startListening, because only then is the port chosen through port 0
        // known.
        System.setProperty("external.ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort());
        System.setProperty("external.jdbc.url", "jdbc:h2:mem:external");
        // The connection is not closed, and H2 keeps a named in-memory database only while a
        // connection to it is open, so the script's tables stay available under this URL for the
        // class.
        DriverManager.getConnection("jdbc:h2:mem:external", "sa", "").createStatement().execute("RUNSCRIPT FROM 'external/users.sql'");
    }

    @AfterClass
    public static void stopServers() {
        // true also closes client connections still open to the directory.
        ldap.shutDown(true);
        // Clearing the properties keeps these URLs out of other test classes that run later in the
        // same JVM.
        System.clearProperty("external.ldap.url");
        System.clearProperty("external.jdbc.url");
    }

    /**
     * Names the two wiring files that the beans looked up below come from.
     */
    protected String[] wiring() {
        return new String[] {"applicationContext-multiTenancy.xml", "applicationContext-externalAuth.xml"};
    }

    /**
     * Looks the user up by name and organization and fails unless the user is marked as externally
     * defined. Each role is turned into its toString. As the expected sets show, a role held
     * within an organization reads as name|organization, e.g. ROLE_SALES|organization_1, while
     * ROLE_USER reads bare.
     */
    private Set<String> roles(String username, String tenantId) {
        User user = bean("userAuthorityServiceTarget", MTUserAuthorityService.class).getUser(null, username, tenantId);
        assertTrue(user.isExternallyDefined());
        Set<String> names = new HashSet<String>();
        for (Object role : user.getRoles()) {
            names.add(role.toString());
        }
        return names;
    }

    private void assertLoggedIn(String username, String tenantId) {
        MTAcegiSecurityContextProvider provider = bean("securityContextProvider", MTAcegiSecurityContextProvider.class);
        assertEquals(username, provider.getContextUsername());
        assertEquals(tenantId, provider.getContextTenantId());
    }

    /**
     * Drives the external filter directly with a mock POST to /j_external_security_check. A name
     * may carry an organization after a bar, as in dave|Sales. The response is returned so callers
     * can check it: 302 on success, and 401 or the licence message on refusal.
     */
    private MockHttpServletResponse externalLogin(String username, String password) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/j_external_security_check");
        request.addParameter("j_username", username);
        request.addParameter("j_password", password);
        MockHttpServletResponse response = new MockHttpServletResponse();
        bean("externalAuthenticationFilter", Filter.class).doFilter(request, response, new MockFilterChain());
        return response;
    }

    @Test
    public void ldapUsersLogInThroughTheOldLogin() {
        // alice comes from the directory and lands in organization_1 with three roles, one of them
        // scoped to that organization.
        login("alice", "alice");
        assertLoggedIn("alice", "organization_1");
        assertEquals(new HashSet<String>(Arrays.asList("ROLE_ADMINISTRATOR", "ROLE_USER", "ROLE_SALES|organization_1")),
                roles("alice", "organization_1"));
        // carol's entry places her in sub1 rather than organization_1.
        login("carol", "carol");
        assertLoggedIn("carol", "sub1");
    }

    @Test
    public void oldLoginRefusals() {
        // bob's entry would need an organization that does not exist yet, so the login must stop
        // with an AuthenticationServiceException whose message starts with the licence text.
        try {
            login("bob", "bob");
            fail("a new organization passed the licence gate");
        } catch (AuthenticationServiceException e) {
            assertTrue(e.getMessage().startsWith("The multi-tenancy feature is not licensed."));
        }
        // A wrong password surfaces as BadCredentialsException rather than the service exception
        // above.
        try {
            login("alice", "wrong");
            fail("wrong password accepted");
        } catch (BadCredentialsException e) {
            // refused
        }
    }

    @Test
    public void databaseAndLdapUsersLogInThroughTheNewLogin() throws Exception {
        // dave comes from the database, and his Sales qualifier is expected to land him in
        // organization_1 with ROLE_SALES scoped there.
        assertEquals(302, externalLogin("dave|Sales", "dave").getStatus());
        assertLoggedIn("dave", "organization_1");
        assertEquals(new HashSet<String>(Arrays.asList("ROLE_USER", "ROLE_SALES|organization_1")), roles("dave", "organization_1"));

        // Removes the ROLE_SALES rows from the external authorities table; the change stays in the
        // shared database for the tests that follow.
        new JdbcTemplate(bean("externalDataSource", javax.sql.DataSource.class)).update("DELETE FROM authorities WHERE authority = ?", "ROLE_SALES");
        // Logging in again must resynchronize the stored roles, so ROLE_SALES|organization_1 is
        // dropped and only ROLE_USER remains. The status of this second login is not checked.
        externalLogin("dave|Sales", "dave");
        assertEquals(new HashSet<String>(Arrays.asList("ROLE_USER")), roles("dave", "organization_1"));

        // The directory user carol also logs in through the filter and lands in the same
        // organization as with the older login.
        assertEquals(302, externalLogin("carol", "carol").getStatus());
        assertLoggedIn("carol", "sub1");
        assertEquals(new HashSet<String>(Arrays.asList("ROLE_USER", "ROLE_SALES|sub1")), roles("carol", "sub1"));
    }

    @Test
    public void newLoginRefusals() throws Exception {
        // An unknown user and a wrong password both give 401. Users whose organization would be
        // new (erin's Sales East, bob's directory entry) report the licence message instead.
        assertEquals(401, externalLogin("nobody", "nobody").getStatus());
        assertEquals(401, externalLogin("dave|Sales", "wrong").getStatus());
        assertTrue(externalLogin("erin|Sales East", "erin").getErrorMessage().contains("The multi-tenancy feature is not licensed."));
        assertTrue(externalLogin("bob", "bob").getErrorMessage().contains("The multi-tenancy feature is not licensed."));
    }

    @Test
    public void defaultQueryFindsTheDatabaseUserInItsOrganization() throws Exception {
        // Builds the JDBC details service by hand, outside the wiring, from the wiring's data
        // source and configuration. afterPropertiesSet comes after both setters, as Spring's
        // initialization contract expects. The default query gives dave|Sales the tenant id Sales,
        // the part after the bar.
        MTExternalJDBCUserDetailsService service = new MTExternalJDBCUserDetailsService();
        service.setDataSource(bean("externalDataSource", javax.sql.DataSource.class));
        service.setMultiTenancyConfiguration(bean("mtConfiguration", MultiTenancyConfiguration.class));
        service.afterPropertiesSet();
        assertEquals("Sales", ((MTExternalUserDetails) service.loadUserByUsername("dave|Sales")).getTenantId());
    }

    /**
     * A minimal tenant path element whose label and description both repeat the id.
     */
    private static MTUserDetails.TenantInfo tenant(final String id) {
        return new MTUserDetails.TenantInfo() {
            public String getId() { return id; }
            public String getLabel() { return id; }
            public String getDescription() { return id; }
        };
    }

    @Test
    public void defaultProcessorPlacesUsersByTenantPathElseInTheDefaultOrganization() throws Exception {
        // The processor is set on the context's own service bean, so it stays in place for every
        // later call in this context.
        MTUserAuthorityServiceImpl service = bean("userAuthorityServiceTarget", MTUserAuthorityServiceImpl.class);
        service.setExternalUserProcessor(bean("defaultExternalUserProcessor", DefaultExternalUserProcessor.class));
        GrantedAuthority[] authorities = {new GrantedAuthorityImpl("ROLE_USER")};
        List<MTUserDetails.TenantInfo> none = Collections.emptyList();
        // With an empty tenant path, frank gets a null tenant id; with the one-element path
        // organization_1, gina is placed in organization_1.
        assertEquals(null, service.maintainInternalUser(new MTUserDetailsImpl(authorities, "frank", none), authorities).getTenantId());
        assertEquals("organization_1", service.maintainInternalUser(new MTUserDetailsImpl(authorities, "gina",
                Collections.singletonList(tenant("organization_1"))), authorities).getTenantId());
        // hank is a plain Spring Security user with no tenant path at all, and is placed in
        // organization_1.
        assertEquals("organization_1", service.maintainInternalUser(
                new org.springframework.security.userdetails.User("hank", "", true, true, true, true, authorities), authorities).getTenantId());
        try {
            // The path organization_1 then branch asks for an organization that does not exist
            // yet, so the licence check must throw. Only RuntimeException is pinned down here,
            // with the message checked.
            service.maintainInternalUser(new MTUserDetailsImpl(authorities, "ivan",
                    Arrays.asList(tenant("organization_1"), tenant("branch"))), authorities);
            fail("a new organization passed the licence gate");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("The multi-tenancy feature is not licensed."));
        }
    }
}
