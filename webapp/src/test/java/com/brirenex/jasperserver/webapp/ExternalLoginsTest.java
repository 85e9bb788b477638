/*
 * Checks two logins whose users come from outside the server's own store: a name and password
 * checked against an external H2 database, and an ID token from a local identity provider.
 * startServers loads the users, starts the provider once for the class and publishes both as
 * system properties, and stopServers undoes that. Each test logs in with its own MockHttpSession,
 * and assertHomeShows reuses that session on /home.html to see whom the server now holds.
 */
package com.brirenex.jasperserver.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.DriverManager;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.security.stubs.IdentityProviderServer;

/**
 * T10 and O1 over web.xml's wiring: a user of the external database (external/users.sql in
 * embedded H2) logs in at /j_external_security_check, a user with an ID token of the identity
 * provider stand-in (started here) at /j_oidc_security_check; the page after login shows them.
 */
public class ExternalLoginsTest extends WebWiringSupport {

    private static IdentityProviderServer provider;

    @BeforeClass
    public static void startServers() throws Exception {
        System.setProperty("external.jdbc.url", "jdbc:h2:mem:external");
        // The connection is never closed, because H2 drops an in-memory database when its last
        // connection closes; keeping it open keeps the users of external/users.sql for every test.
        // The script path is resolved from the working directory.
        DriverManager.getConnection("jdbc:h2:mem:external", "sa", "").createStatement()
                .execute("RUNSCRIPT FROM '../008_multipleTenancy/external/users.sql'");
        // Port 0 is passed, and the port actually in use is read back through getPort, both here
        // and in token.
        provider = new IdentityProviderServer("127.0.0.1", 0, null);
        provider.start();
        System.setProperty("oidc.port", String.valueOf(provider.getPort()));
    }

    @AfterClass
    public static void stopServers() {
        provider.stop();
        // Clearing the properties keeps them out of later test classes in the same JVM.
        System.clearProperty("oidc.port");
        System.clearProperty("external.jdbc.url");
    }

    /**
     * Claims must come already URL-encoded and are appended after aud=jasperserver, so
     * token("sub=mallory") asks for /token?aud=jasperserver&sub=mallory. Only the answer's first
     * line is returned, and closing the Scanner also closes the stream.
     */
    private String token(String query) throws IOException {
        Scanner answer = new Scanner(new URL("http://127.0.0.1:" + provider.getPort() + "/token?aud=jasperserver&"
                + query).openStream(), "UTF-8");
        try {
            return answer.nextLine();
        } finally {
            answer.close();
        }
    }

    /** The page after login opens and shows (through the context provider and the preferences filter) the user of that organization. */
    private void assertHomeShows(MockHttpSession session, String user) throws Exception {
        MockHttpServletRequest home = new MockHttpServletRequest(servletContext, "GET", "/home.html");
        // MockHttpServletRequest does not derive the servlet path from the URI, so it is set by
        // hand.
        home.setServletPath("/home.html");
        home.setSession(session);
        assertEquals("/WEB-INF/jsp/modules/home.jsp", send(home).getForwardedUrl());
        // The session user has the form name|organization, for example "dave|organization_1",
        // which the next check cuts at '|' to expect "dave".
        assertEquals(user, sessionUser(session));
        // the page's user is found in the user's organization: the made user's full name is its name
        assertEquals(user.substring(0, user.indexOf('|')), ((User) home.getAttribute("user")).getFullName());
    }

    @Test
    public void databaseUserLogsInAtTheExternalLogin() throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        // The login name is "dave|Sales", yet the session user must come out as
        // "dave|organization_1".
        assertEquals("/home.html", request(session, "/j_external_security_check",
                "j_username", "dave|Sales", "j_password", "dave").getRedirectedUrl());
        assertHomeShows(session, "dave|organization_1");

        session = new MockHttpSession(servletContext);
        // A wrong password gets a 401 here rather than a redirect, and it stores no security
        // context in the fresh session.
        assertEquals(401, request(session, "/j_external_security_check", "j_username", "dave|Sales", "j_password", "wrong").getStatus());
        assertNull(session.getAttribute("SPRING_SECURITY_CONTEXT"));
    }

    @Test
    public void idTokenInPostBodyOrGetParameterLogsIn() throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        // The token carries roles "ROLE_USER|ROLE_ADMINISTRATOR" (%7C is '|') and
        // jrs/organization=organization_1 (%2F is '/'), which leaves alice with two stored roles.
        assertEquals("/home.html", request(session, "/j_oidc_security_check", "id_token",
                token("sub=alice&roles=ROLE_USER%7CROLE_ADMINISTRATOR&jrs%2Forganization=organization_1")).getRedirectedUrl());
        assertHomeShows(session, "alice|organization_1");
        assertEquals(2, root.getBean("userAuthorityServiceTarget", MTUserAuthorityService.class)
                .getUser(null, "alice", "organization_1").getRoles().size());

        session = new MockHttpSession(servletContext);
        MockHttpServletRequest get = new MockHttpServletRequest(servletContext, "GET", "/j_oidc_security_check");
        get.setServletPath("/j_oidc_security_check");
        get.setSession(session);
        get.addParameter("id_token", token("sub=alice&roles=ROLE_USER&jrs%2Forganization=organization_1"));
        assertEquals("/home.html", send(get).getRedirectedUrl());
        assertHomeShows(session, "alice|organization_1");
        // The second login, with a GET token holding only ROLE_USER, brings the stored roles from
        // 2 down to 1, so it replaced the earlier roles rather than adding to them.
        assertEquals(1, root.getBean("userAuthorityServiceTarget", MTUserAuthorityService.class)
                .getUser(null, "alice", "organization_1").getRoles().size());
    }

    @Test
    public void refusedOrMissingTokenAndOtherMethodsLogNobodyIn() throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        // A token asked for with expires_in=-120 is refused: the response is 401, no user mallory
        // is stored in organization_1, and the session holds no context.
        MockHttpServletResponse response = request(session, "/j_oidc_security_check", "id_token",
                token("sub=mallory&expires_in=-120"));
        assertEquals(401, response.getStatus());
        assertNull(root.getBean("userAuthorityServiceTarget", MTUserAuthorityService.class).getUser(null, "mallory", "organization_1"));
        assertNull(session.getAttribute("SPRING_SECURITY_CONTEXT"));
        // A request carrying no id_token at all is refused with 401 too.
        assertEquals(401, request(session, "/j_oidc_security_check").getStatus());

        MockHttpServletRequest put = new MockHttpServletRequest(servletContext, "PUT", "/j_oidc_security_check");
        put.setServletPath("/j_oidc_security_check");
        put.addParameter("id_token", token("sub=mallory"));
        // A PUT is refused on its method alone, even though it carries a token.
        response = send(put);
        assertEquals(401, response.getStatus());
        assertTrue(response.getErrorMessage().contains("Authentication method not supported: PUT"));
    }
}
