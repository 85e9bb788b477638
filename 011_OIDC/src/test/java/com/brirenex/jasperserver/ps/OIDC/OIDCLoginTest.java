/*
 * Runs OIDC login end to end against a local identity provider server: each test gets ID tokens
 * from that server, passes them through the wiring's authentication manager and then through the
 * external data synchronizer, and checks the users and organizations this leaves behind. The
 * provider starts once for the class on a free port, which is published as oidc.port. The Spring
 * contexts are rebuilt for every test. Tokens are fetched over HTTP, with their claims sent as
 * query parameters.
 */
package com.brirenex.jasperserver.ps.OIDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.security.stubs.IdentityProviderServer;

/**
 * O1 through the server's wiring and the OIDC wiring, against the identity provider stand-in
 * started here (its port goes to the setting oidc.port).
 */
public class OIDCLoginTest {

    /**
     * Shared by every test in the class; the first test and the refusal test both fetch tokens
     * from it.
     */
    private static IdentityProviderServer provider;
    private ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void startProvider() throws IOException {
        // Port 0 lets the system choose a free port, and getPort() reads the chosen one back.
        provider = new IdentityProviderServer("127.0.0.1", 0, null);
        provider.start();
        // Set in @BeforeClass so the property already exists when each @Before loads the wiring
        // that reads it.
        System.setProperty("oidc.port", String.valueOf(provider.getPort()));
    }

    @AfterClass
    public static void stopProvider() {
        provider.stop();
        // Cleared so later test classes in the same JVM do not pick up a port that is no longer
        // served.
        System.clearProperty("oidc.port");
    }

    @Before
    public void loadWiring() {
        // A fresh context per test keeps bean changes, such as the setKeyUrl(null) call in the
        // first test, from carrying over into the other tests.
        context = new ClassPathXmlApplicationContext("applicationContext-multiTenancy.xml", "applicationContext-oidc.xml");
    }

    @After
    public void closeWiring() {
        context.close();
    }

    /** An ID token of the provider for the client jasperserver; "name=value" claims are added. */
    private static String token(IdentityProviderServer idp, String... claims) throws IOException {
        // Extra claims come after the audience, so "sub=alice" gives the query
        // aud=jasperserver&sub=alice, and "aud=another-client" adds a second aud parameter.
        StringBuilder query = new StringBuilder("aud=jasperserver");
        for (String claim : claims) {
            int eq = claim.indexOf('=');
            // Encodes names and values separately, so "jrs/organization" is sent as
            // jrs%2Forganization and "ROLE_USER|ROLE_ADMINISTRATOR" has its '|' sent as %7C.
            query.append('&').append(URLEncoder.encode(claim.substring(0, eq), "UTF-8"))
                    .append('=').append(URLEncoder.encode(claim.substring(eq + 1), "UTF-8"));
        }
        // Only the first line of the response is taken as the token.
        Scanner answer = new Scanner(new URL("http://127.0.0.1:" + idp.getPort() + "/token?" + query).openStream(), "UTF-8");
        try {
            return answer.nextLine();
        } finally {
            answer.close();
        }
    }

    /**
     * Throws BadCredentialsException when the manager refuses the token, and in that case nothing
     * is synchronized; the refusal test depends on this.
     */
    private Authentication loginAndSynchronize(String idToken) {
        Authentication auth = context.getBean("oidcAuthenticationManager", AuthenticationManager.class)
                .authenticate(new OIDCAuthenticationToken(null, idToken, null, null));
        // as the login filter does: the synchronization reads the login from the context
        org.springframework.security.core.context.SecurityContextHolder.getContext().setAuthentication(auth);
        context.getBean("oidcExternalDataSynchronizer", OIDCMTExternalDataSynchronizerImpl.class).synchronize(auth);
        return auth;
    }

    private User user(String username, String tenantId) {
        // Reads the user without an execution context; the tests expect null when no user of that
        // name exists in the organization.
        return context.getBean("userAuthorityServiceTarget", MTUserAuthorityService.class).getUser(null, username, tenantId);
    }

    /**
     * A TreeSet sorts the names, so toString gives a fixed order such as "[ROLE_ADMINISTRATOR,
     * ROLE_USER]" whatever order the token listed them in.
     */
    private static Set<String> roleNames(User user) {
        Set<String> names = new TreeSet<String>();
        for (Object role : user.getRoles()) {
            names.add(((Role) role).getRoleName());
        }
        return names;
    }

    @Test
    public void userCreatedInTheTokensOrganizationAndUpdatedOnNextLogin() throws IOException {
        Authentication auth = loginAndSynchronize(token(provider, "sub=alice",
                "roles=ROLE_USER|ROLE_ADMINISTRATOR", "jrs/organization=organization_1"));
        assertTrue(auth.isAuthenticated());
        User alice = user("alice", "organization_1");
        assertTrue(alice.isExternallyDefined());
        assertEquals("[ROLE_ADMINISTRATOR, ROLE_USER]", roleNames(alice).toString());

        // without a JWKS URL the key set is found through the issuer's discovery document
        context.getBean("oidcUserDetailsService", OIDCUserDetailsServiceImpl.class).setKeyUrl(null);
        // The second login sends only ROLE_USER, so the check below confirms that synchronization
        // drops ROLE_ADMINISTRATOR and does not only add roles.
        loginAndSynchronize(token(provider, "sub=alice", "roles=ROLE_USER", "jrs/organization=organization_1"));
        assertEquals("[ROLE_USER]", roleNames(user("alice", "organization_1")).toString());
    }

    @Test
    public void tokensOfAnotherKeyIssuerClientOrExpiredAreRefused() throws IOException {
        // The impostor is given the provider's issuer, so its tokens name the same issuer but come
        // from a different server.
        IdentityProviderServer impostor = new IdentityProviderServer("127.0.0.1", 0, provider.getIssuer());
        impostor.start();
        try {
            // Each token differs from a valid one in a single point: the signing server, the
            // issuer, the audience, or a negative expires_in.
            String[] tokens = {
                    token(impostor, "sub=mallory"),
                    token(provider, "sub=mallory", "iss=http://127.0.0.1:1"),
                    token(provider, "sub=mallory", "aud=another-client"),
                    token(provider, "sub=mallory", "expires_in=-120")};
            for (String idToken : tokens) {
                try {
                    loginAndSynchronize(idToken);
                    fail("token accepted: " + idToken);
                } catch (BadCredentialsException e) {
                    // After each refusal, no user named mallory may have been created.
                    assertNull(user("mallory", "organization_1"));
                }
            }
        } finally {
            impostor.stop();
        }
    }

    @Test
    public void organizationClaimNamesTheOrganizationWhoseCreationMeetsTheLicenceGate() throws IOException {
        try {
            // "acme" is not an existing organization, so synchronizing this login has to try to
            // create it, and that creation throws the licence JSException.
            loginAndSynchronize(token(provider, "sub=bob", "jrs/organization=acme"));
            fail("the organization claim did not reach the licence gate");
        } catch (JSException e) {
            assertTrue(e.getMessage().startsWith("The multi-tenancy feature is not licensed."));
        }
        // The failed login must leave neither the organization nor bob in either organization.
        assertNull(context.getBean("tenantServiceTarget", TenantService.class).getTenant(null, "acme"));
        assertNull(user("bob", "acme"));
        assertNull(user("bob", "organization_1"));
    }
}
